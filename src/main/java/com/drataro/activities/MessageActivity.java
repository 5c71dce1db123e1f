/*
 * Shows the system messages kept in the local database as a list, and lets the user open or delete
 * them. The list `data` is read once in initialComponents and the adapter is given that same list
 * instance, so deleteMessage can remove a row from it and refresh the view without reloading. A
 * tap opens WebActivity on a detail URL built from the message id. A long press asks for
 * confirmation, then deletes the message from the database and from the list.
 */
package com.drataro.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.drataro.MyApplication;
import com.drataro.R;
import com.drataro.adapter.MessageListAdapter;
import com.drataro.domain.SystemMessage;
import com.drataro.network.DrataRoUrls;
import com.drataro.service.SystemMessageDBService;
import com.drataro.utils.FileUtil;

import java.io.File;
import java.util.List;

@SuppressLint("HandlerLeak")
public class MessageActivity extends Activity {

	private ListView messageListView;
	private List<SystemMessage> data;
	private MessageListAdapter adapter;
	/**
	 * Image cache directory handed to the adapter; onCreate creates it if absent, and it must be
	 * set before initialComponents builds the adapter.
	 */
	File cacheFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		MyApplication.getInstance().addActivity(this);
		cacheFile = FileUtil.getImgCacheDir(this);
		if (!cacheFile.exists()) {
			cacheFile.mkdirs();
		}
		initialComponents();
		setListeners();
	}

	private void initialComponents() {
		SystemMessageDBService systemMessageDBService = new SystemMessageDBService(
				this);
		// This list is shared with the adapter, so every later removal must go through this same
		// instance.
		data = systemMessageDBService.getAllSystemMessage();
		adapter = new MessageListAdapter(getApplicationContext(), data,
				R.layout.message_list_item, cacheFile);
		messageListView = (ListView) findViewById(R.id.messageListView);
		messageListView.setAdapter(adapter);
		((ImageView) findViewById(R.id.otherTitleMenubutton))
				.setVisibility(View.INVISIBLE);
	}

	private void setListeners() {
		messageListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent intent = new Intent(MessageActivity.this,
								WebActivity.class);
						// The id is appended as text to the URL prefix; for example, id 42 gives
						// SYSTEMMSG_DETIAL followed by "42".
						intent.putExtra("url", DrataRoUrls.SYSTEMMSG_DETIAL
								+ MessageActivity.this.data.get(position).id);
						MessageActivity.this.startActivity(intent);
						MessageActivity.this.overridePendingTransition(
								R.anim.right_to_center, R.anim.center_to_left);
					}
				});
		messageListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, final int position, long id) {
						// The position is captured as final so the dialog's positive button
						// deletes that row; the negative button only closes the dialog.
						new AlertDialog.Builder(MessageActivity.this)
								.setTitle("提示")
								.setMessage("您确定要删除吗")
								.setPositiveButton(
										"确定",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												deleteMessage(position);
											}
										}).setNegativeButton("取消", null)
								.show();
						// Returning true consumes the long press, so the item click that opens the
						// detail page is not fired as well.
						return true;
					}
				});
	}
	
	/**
	 * The database row is deleted first, then the same index is removed from the shared list and
	 * the adapter is notified. The position must still point at the message shown in the dialog
	 * when it is confirmed.
	 */
	private void deleteMessage(int position){
		SystemMessage message = data.get(position);
		SystemMessageDBService systemMessageDBService = new SystemMessageDBService(this);
		systemMessageDBService.deleteSystemMessage(message.id);
		data.remove(position);
		adapter.notifyDataSetChanged();
	}

	// 标题栏返回按钮
	public void titleButton(View v) {
		finish();
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is routed through titleButton so leaving uses the same exit animation as the title
		// bar button; the method returns false for every key.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			titleButton(null);
			break;
		}
		return false;
	}

}
