/*
 * Binds SystemMessage items to rows of a layout chosen by the caller, showing an HTML-formatted
 * title and content, a formatted time and an image loaded off the main thread. Each bind starts an
 * AsyncImageTask, which fetches the image through ContactMessageService.getImage into the cache
 * directory, then sets it on the row's ImageView back on the main thread.
 */
package com.drataro.adapter;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drataro.R;
import com.drataro.components.MyLog;
import com.drataro.domain.SystemMessage;
import com.drataro.service.ContactMessageService;
import com.drataro.utils.TimeUtil;

import java.io.File;
import java.util.List;

public class MessageListAdapter extends BaseAdapter {
	
	private List<SystemMessage> data;
	private LayoutInflater layoutInflater;
	/**
	 * Layout id inflated for every row; it must contain the four message_list_item views looked up
	 * in getView.
	 */
	private int item_res;
	/**
	 * Directory handed to ContactMessageService.getImage with each image request.
	 */
	private File cache;
	
	public MessageListAdapter(Context context, List<SystemMessage> data, int item_res, File cache) {
		this.data = data;
		this.item_res = item_res;
		this.cache = cache;
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return data.size();
	}
	
	@Override
	public Object getItem(int position) {
		return data.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DataWrapper dataWrapper = null;
		if (convertView == null) {
			convertView = layoutInflater.inflate(item_res, null);
			dataWrapper = new DataWrapper();
			dataWrapper.imageView = (ImageView) convertView.findViewById(R.id.message_list_item_image);
			dataWrapper.nameView = (TextView) convertView.findViewById(R.id.message_list_item_title);
			dataWrapper.contentView = (TextView) convertView.findViewById(R.id.message_list_item_shortcut);
			dataWrapper.timeView = (TextView) convertView.findViewById(R.id.message_list_item_time);
			convertView.setTag(dataWrapper);
		} else {
			dataWrapper = (DataWrapper) convertView.getTag();
			// Logs whether a recycled row came back without its wrapper tag.
			MyLog.e("MessageListAdapter", "is dataWrapper == null ? " + (dataWrapper == null));
		}
		SystemMessage message = data.get(position);
		dataWrapper.nameView.setText(Html.fromHtml(message.title));
		dataWrapper.contentView.setText(Html.fromHtml(message.content));
		// message.time must be a decimal number string, since it is parsed as a long before
		// formatting; other text makes parseLong throw NumberFormatException.
		dataWrapper.timeView.setText(TimeUtil.formatDisplayTime(Long.parseLong(message.time)));
		MyLog.i("getContactMessage", "asyncImageLoad");
		// The image address is the message's imgurl appended to a fixed upload base, and a new
		// task starts on every bind, including rebinds of the same row.
		asyncImageLoad(dataWrapper.imageView, "http://upload-server.example/backcms/php/upload/" + message.imgurl);
		MyLog.i("getContactMessage", "out of asyncImageLoad");
		return convertView;
	}
	
	private void asyncImageLoad(ImageView view, String url) {
		// The view remembers the image it is waiting for, so a task finishing after the row was
		// recycled does not set its image on another message's row.
		view.setTag(url);
		AsyncImageTask task = new AsyncImageTask(view);
		task.execute(url);
	}
	
	private final class AsyncImageTask extends AsyncTask<String, Integer, Uri> {
		private ImageView imageView;
		private String url;
		
		public AsyncImageTask(ImageView view) {
			imageView = view;
		}
		
		@Override
		protected Uri doInBackground(String... params) {
			Uri uri = null;
			try {
				MyLog.i("getContactMessage", "doInbackground");
				// The url is saved so onPostExecute can compare it with the view's tag; AsyncTask
				// makes this background write visible on the main thread.
				url = params[0];
				// Any failure is printed and leaves uri null, so the task still reaches
				// onPostExecute.
				uri = ContactMessageService.getImage(params[0], cache);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return uri;
		}
		
		@Override
		protected void onPostExecute(Uri result) {
			MyLog.i("getContactMessage", "onpostExecute");
			if (result != null && imageView != null) {
				MyLog.i("getContactMessage", "onpostExecute2");
			}
			// String.equals is false once a later bind has put another URL in the tag, so only the
			// newest request sets the image.
			if (url.equals(imageView.getTag()))
				imageView.setImageURI(result);
		}
	}
	
	/**
	 * Row views cached in the row's tag; the ImageView's own tag is used separately for the
	 * pending URL.
	 */
	private final class DataWrapper {
		public ImageView imageView;
		public TextView nameView;
		public TextView contentView;
		public TextView timeView;
	}
	
}
