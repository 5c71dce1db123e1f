/*
 * Binds a list of ChatContent items to two row layouts: one with a head image and text, and one
 * that also carries a progress bar and a resend button. Each bind reads the item's type to pick
 * the layout, then fills views cached in a DataWrapperChild kept in the row's tag. Delete, resend
 * and head-image taps are passed to the ChatActivity2 given through setChatActivity. Resent items
 * are also queued on MainActivity.chatMessageService, so the setter must be called before the
 * error button can be tapped.
 */
package com.drataro.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drataro.R;
import com.drataro.activities.ChatActivity2;
import com.drataro.activities.MainActivity;
import com.drataro.activities.ProfileListActivity;
import com.drataro.domain.ChatContent;

import java.util.LinkedList;

/**
 * Shows chat items with two row layouts picked by ChatContent type: CHATCONTENT_TYPE_LEFT uses the
 * left layout, CHATCONTENT_TYPE_RIGHT the right one. It also handles clicks on the head images.
 */
public class ChatListAdapter extends BaseAdapter implements View.OnClickListener {
	
	/**
	 * Backing list held by reference and shared with the caller; after the caller changes it,
	 * notifyDataSetChanged must be called for the list to redraw.
	 */
	private LinkedList<ChatContent> list;
	private LayoutInflater layoutInflater;
	private Context context;
	/**
	 * Null until setChatActivity is called; until then head taps do nothing.
	 */
	private ChatActivity2 chatActivity2;
	
	public ChatListAdapter(Context context,LinkedList<ChatContent> list) {
		this.list = list;
		this.context = context;
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getViewTypeCount() {
		// ListView keeps one recycle pool per view type, so getItemViewType must return a value
		// from 0 to 1 for every item.
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		// The item's own type doubles as the view type, matching the two cases in getView.
		return list.get(position).getType();
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return list.size();
	}
	
	@Override
	public Object getItem(int position) {
		return list.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		DataWrapperChild dataWrapperChild = null;
		
		ChatContent chatContent = list.get(position);
		
		int type = getItemViewType(position);
		// A row is inflated only when none is recycled; because pools are split by type, a
		// recycled convertView has the same layout as this item.
		if (convertView == null) {
			switch (type) {
			case ChatContent.CHATCONTENT_TYPE_LEFT:
				convertView = layoutInflater.inflate(R.layout.chat_list_item_left, null);
				dataWrapperChild = new DataWrapperChild();
				dataWrapperChild.headView = (ImageView) convertView.findViewById(R.id.chat_list_item_left_head);
				dataWrapperChild.textView = (TextView) convertView.findViewById(R.id.chat_list_item_left_content);
				break;
			case ChatContent.CHATCONTENT_TYPE_RIGHT:
				convertView = layoutInflater.inflate(R.layout.chat_list_item_right, null);
				dataWrapperChild = new DataWrapperChild();
				dataWrapperChild.headView = (ImageView) convertView.findViewById(R.id.chat_list_item_right_head);
				dataWrapperChild.textView = (TextView) convertView.findViewById(R.id.chat_list_item_right_content);
				dataWrapperChild.loadingBar = (ProgressBar) convertView.findViewById(R.id.chat_list_item_ProgressBar);
				dataWrapperChild.errorButton = (Button) convertView.findViewById(R.id.chat_list_item_errorButton);
				break;
			default:
				break;
			}
			// The wrapper is stored in the tag so later binds of this row skip findViewById.
			convertView.setTag(dataWrapperChild);
		} else {
			dataWrapperChild = (DataWrapperChild) convertView.getTag();
		}
		// Text, bubble background and head image are set on every bind, because a recycled row may
		// last have shown another item.
		dataWrapperChild.textView.setText(chatContent.getContentString());
		dataWrapperChild.textView.setBackgroundResource(chatContent.getBackgroundRes());
		dataWrapperChild.headView.setImageResource(chatContent.getHeadImageRes());
		
		// Only CHATCONTENT_TYPE_RIGHT rows have loadingBar and errorButton; in CHATCONTENT_TYPE_LEFT
		// wrappers those fields stay null.
		if (chatContent.getType()==ChatContent.CHATCONTENT_TYPE_RIGHT) {
			//点击发送失败按钮时
			dataWrapperChild.errorButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// position was captured when this row was bound, so the dialog acts on the
					// item shown at that time.
					new AlertDialog.Builder(chatActivity2).setTitle("选择").setItems(new String[] { "删除", "重发", "取消" }, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// which is the index of the tapped entry: 0 deletes, 1 resends, and 2
							// (cancel) only closes the dialog.
							switch (which) {
							case 0:
								//删除
								chatActivity2.removeContent(position);
								break;
							case 1:
								//重发
								ChatContent chatContent = chatActivity2.removeContent(position);
								// Resend removes the failed item and adds a new one with the same
								// text and type, placed wherever addContent puts it, then queues
								// that new item for sending.
								chatContent = chatActivity2.addContent(chatContent.getContentString(), chatContent.getType());
								MainActivity.chatMessageService.offerMessage(chatContent);
								break;
							default:
								break;
							}
							dialog.dismiss();
						}
					}).show();
				}
			});
			//判断ProgressBar和重发按钮是否显示
			if (chatContent.isLoading() == false) {
				// A finished item hides the spinner and shows the resend button only if sending
				// failed; an item still loading shows the spinner and hides the button. Example:
				// loading false and success false gives spinner gone and button visible.
				dataWrapperChild.loadingBar.setVisibility(View.GONE);
				if(chatContent.isIssuccess()==false){
					dataWrapperChild.errorButton.setVisibility(View.VISIBLE);
				}else{
					dataWrapperChild.errorButton.setVisibility(View.GONE);
				}
			}else{
				dataWrapperChild.loadingBar.setVisibility(View.VISIBLE);
				dataWrapperChild.errorButton.setVisibility(View.GONE);
			}
		}
		// The adapter handles head taps itself; onClick tells left and right heads apart by view
		// id.
		dataWrapperChild.headView.setOnClickListener(this);
		return convertView;
	}
	
	/**
	 * Caches one row's child views so they are looked up only once per inflated row.
	 */
	private final class DataWrapperChild {
		public ImageView headView;
		public TextView textView;
		public ProgressBar loadingBar;
		public Button errorButton;
	}

	@Override
	public void onClick(View v) {
		// The left head asks the activity to show a profile, passing null; the right head opens
		// ProfileListActivity with a slide transition.
		switch (v.getId()) {
		case R.id.chat_list_item_left_head:
			if(chatActivity2!=null){
				chatActivity2.taProfile(null);
			}
			break;
		case R.id.chat_list_item_right_head:
			Intent intent2 = new Intent(context,ProfileListActivity.class);
			if(chatActivity2!=null){
				chatActivity2.startActivity(intent2);
				chatActivity2.overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Must be called after construction for head taps and the resend dialog to reach the activity.
	 */
	public void setChatActivity(ChatActivity2 chatActivity2){
		this.chatActivity2 = chatActivity2;
	}

}
