/*
 * Shows a public message as a head row followed by its comments, using two row layouts. Row 0 is
 * drawn from the message the activity returns from getMsg. Rows from 1 on come from the
 * PublicMessageComment at the same index, with a floor label worked out from earlier comments.
 * setNewsCommentActivity must be called before the first bind, because the head row reads the
 * message, hands its comment button to the activity and routes like taps and the copy dialog
 * through it.
 */
package com.drataro.adapter;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.drataro.R;
import com.drataro.activities.PublicMessageCommentActivity;
import com.drataro.components.MyLog;
import com.drataro.domain.PublicMessageComment;
import com.drataro.utils.TimeUtil;

import java.util.LinkedList;

public class PublicMessageCommentAdapter extends BaseAdapter {
	
	/**
	 * View type ids: 0 for the head row at position 0, and 1 for every comment row.
	 */
	private static int HEAD = 0;
	private static int COMMENT = 1;
	
	/**
	 * The first entry is counted by getCount but never read, since row 0 is drawn from the
	 * activity's message.
	 */
	private LinkedList<PublicMessageComment> data;
	private LayoutInflater layoutInflater;
	private PublicMessageCommentActivity activity;
	
	public PublicMessageCommentAdapter(Context context, LinkedList<PublicMessageComment> data) {
		this.data = data;
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		return position > 0 ? COMMENT : HEAD;
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		MyLog.w("getView", position+"");
		if (position == 0) {// 第一个位置  头部布局
			DataWrapper0 dataWrapper0 = null;
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.publicmessage_list_item, null);
				dataWrapper0 = new DataWrapper0();
				dataWrapper0.commentButton = (Button) convertView.findViewById(R.id.publicmessage_list_itemComment);
				dataWrapper0.contentView = (TextView) convertView.findViewById(R.id.publicmessage_list_itemContent);
				dataWrapper0.goodButton = (Button) convertView.findViewById(R.id.publicmessage_list_itemGood);
				dataWrapper0.headImage = (ImageView) convertView.findViewById(R.id.publicmessage_list_headimage);
				dataWrapper0.timeView = (TextView) convertView.findViewById(R.id.publicmessage_list_itemtime);
				dataWrapper0.divider = (ImageView) convertView.findViewById(R.id.publicmessage_list_divider);
				convertView.setTag(dataWrapper0);
			} else {
				dataWrapper0 = (DataWrapper0) convertView.getTag();
			}
			// Counts are turned into strings first, because setText with an int would be read as a
			// string resource id.
			dataWrapper0.commentButton.setText(activity.getMsg().getNum_comment()+"");
			dataWrapper0.contentView.setText(activity.getMsg().getContent());
			dataWrapper0.goodButton.setText(activity.getMsg().getNum_good()+"");
			dataWrapper0.divider.setVisibility(View.VISIBLE);
			// Sex 1 shows the boy head, 0 the girl head and any other value the default logo;
			// comment rows use the same rule.
			if(activity.getMsg().getSex()==1){
				dataWrapper0.headImage.setImageResource(R.drawable.icon_boyhead);
			}else if(activity.getMsg().getSex()==0){
				dataWrapper0.headImage.setImageResource(R.drawable.icon_girlhead);
			}else{
				dataWrapper0.headImage.setImageResource(R.drawable.logo_dog_small);
			}
			dataWrapper0.timeView.setText(TimeUtil.formatDisplayTime(activity.getMsg().getIntime()));
			// Passed on every bind, so the activity holds the comment button of the head row
			// currently shown.
			activity.setCommentButton(dataWrapper0.commentButton);
			
			// A long press on the head row offers to copy the message text to the clipboard;
			// returning true consumes the press.
			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					new AlertDialog.Builder(activity).setItems(new String[] { "复制文字", "取消" }, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:// 复制文字
								ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE); // 剪切板管理
								clip.setText(activity.getMsg().getContent()); // 复制
								break;
							default:
								break;
							}
							dialog.dismiss();
						}
					}).show();
					return true;
				}
			});
			
			dataWrapper0.goodButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The activity handles the like tap and receives the pressed button.
					activity.onLike(v);
				}
			});
			
		} else {
			DataWrapper dataWrapper = null;
			ImageView headimage;
			TextView comment;
			TextView level;
			TextView time;
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.publicmessage_comment_item, null);
				headimage = (ImageView) convertView.findViewById(R.id.publicmessage_comment_headimage);
				comment = (TextView) convertView.findViewById(R.id.publicmessage_comment_content);
				level = (TextView) convertView.findViewById(R.id.publicmessage_comment_level);
				time = (TextView) convertView.findViewById(R.id.publicmessage_comment_time);
				// The wrapper keeps the four looked-up views so recycled comment rows reuse them.
				dataWrapper = new DataWrapper(null, comment, level, headimage, time);
				convertView.setTag(dataWrapper);
			} else {
				dataWrapper = (DataWrapper) convertView.getTag();
				headimage = dataWrapper.headimage;
				comment = dataWrapper.comment;
				level = dataWrapper.level;
				time = dataWrapper.time;
			}
			PublicMessageComment msg = data.get(position);
			comment.setText(msg.getContent());
			// A non-empty label from the comment replaces the floor text; otherwise host comments
			// show 楼主 and the others a floor number.
			if(msg.getLabel() != null && msg.getLabel().length() > 0) {
				level.setText(msg.getLabel());
			}else if(!msg.isHost()){
				// A level of 0 or less means not yet computed. Start at 1, walk back to the
				// nearest earlier non-host comment (stopping before row 0), take its level plus 1
				// and store it so later binds reuse it. Example: row 1 non-host with level 1, row
				// 2 host, row 3 unset gives 2; if that earlier level is still unset, the result is
				// 1.
				if (msg.getLevel() <= 0) {
					msg.setLevel(1);
					for (int i = position-1; i >0; i--) {
						if (!data.get(i).isHost()) {
							msg.setLevel(data.get(i).getLevel() + 1);
							break;
						}
					}
				}
				// Shown with the 楼 suffix, for example 2楼.
				level.setText(msg.getLevel()+"楼");
			}else{
				level.setText("楼主");
			}

			if(msg.getSex()==1){
				headimage.setImageResource(R.drawable.icon_boyhead);
			}else if(msg.getSex()==0){
				headimage.setImageResource(R.drawable.icon_girlhead);
			}else{
				headimage.setImageResource(R.drawable.logo_dog_small);
			}
			time.setText(TimeUtil.formatDisplayTime(msg.getTime()));
		}
		return convertView;
	}
	
	
	/**
	 * Must be called before the adapter is first bound, since drawing position 0 uses activity
	 * without a null check.
	 */
	public void setNewsCommentActivity(PublicMessageCommentActivity activity){
		this.activity = activity;
	}
	
	/**
	 * Comment-row views cached in the row's tag.
	 */
	private final class DataWrapper {
		public ImageView headimage;
		public TextView comment;
		public TextView level;
		public TextView time;
		
		public DataWrapper(TextView headlevel, TextView comment, TextView level, ImageView headimage, TextView time) {
			this.comment = comment;
			this.level = level;
			this.headimage = headimage;
			this.time = time;
		}
	}
	
	/**
	 * Head-row views cached in the row's tag.
	 */
	private final class DataWrapper0 {
		public ImageView headImage;
		public TextView contentView;
		public Button goodButton;
		public Button commentButton;
		public TextView timeView;
		public ImageView divider;
	}
	
}
