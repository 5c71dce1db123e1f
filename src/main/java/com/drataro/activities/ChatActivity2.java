/*
 * Shows the chat screen with a matched partner. The message list is backed by a local message
 * database, messages are sent through a started and bound chat service, and the like and pass
 * choices are sent to the server as network requests. Once the service connects, this activity
 * becomes its listener for incoming messages, send receipts, countdown ticks and the partner's
 * like or pass. Those callbacks are funnelled through one Handler by message code (2 mutual like,
 * 3 incoming text, 4 loaded history, 5 countdown end, 6 partner passed, 7 refresh, 8 like
 * request). Server replies come back through onNetworkResult, keyed by request type.
 */
package com.drataro.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.im.v2.AVIMMessage;
import com.drataro.MyApplication;
import com.drataro.R;
import com.drataro.adapter.ChatListAdapter;
import com.drataro.components.ChatListView;
import com.drataro.components.MyLog;
import com.drataro.domain.ChatContent;
import com.drataro.domain.JsonChatContent;
import com.drataro.domain.User;
import com.drataro.network.ChatLogUtil;
import com.drataro.network.NetworkUtil;
import com.drataro.result.Result;
import com.drataro.result.UserResult;
import com.drataro.service.ChatMessageDBService;
import com.drataro.service.ChatMessageService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * 聊天Activity
 */
@SuppressLint({ "HandlerLeak", "SimpleDateFormat" })
public class ChatActivity2 extends Activity implements ChatMessageService.ChatMessageCommingListener,
		NetworkUtil.NetworkResultListener {

	private final static String TAG = "ChatActivity";

	// The direction values are also stored as the ChatContent type. A resend reads getType() back
	// as a direction, and addContent returns null for any other value.
	private final static int CONTENT_DIRECTION_LEFT = 0;
	private final static int CONTENT_DIRECTION_RIGHT = 1;
	// Page size for each history load from dbService.findByNum. It is also the count sent by the
	// first load triggered in onCreate.
	private final static int LOADSIZE = 10;

	// This holds the bound service once onServiceConnected runs and is null before that, so
	// onResume checks it before calling.
	private ChatActivityActiveListener chatActivityActiveListener;// 监听onResume以停止未读消息通知的显示

	// Backs the adapter. addContent appends, handler case 4 prepends older pages and removeContent
	// deletes. The list is either new or rebuilt from the saved bundle in onCreate, before the
	// adapter is given it.
	private LinkedList<ChatContent> data;
	private MyServiceConnection serviceConnection;
	// Null until onServiceConnected and again after onServiceDisconnected. like(), handler case 2
	// and onNetworkResult call it directly, so they depend on the connection having been made
	// first.
	private ChatMessageService chatMessageService;
	private ChatListView chatListView;
	private TextView titleNameView, titleUniversityView, timeTextView;
	private EditText contentText;
	private Button likeButton, passButton;
	private ChatMessageDBService dbService;

	private ChatListAdapter adapter;
	private View chatChooseView;
	private String[] emojis;
	private GridView gridView;
	// Ensures ChatLogUtil.log runs at most once per chat session. It is carried across recreation
	// through onSaveInstanceState.
	private boolean alreadyLogged = false;
	private ProgressBar loadingBar;

	// Built by the default constructor while the activity is created on the main thread, so every
	// case below runs on the main thread even when the message was sent from a service or worker
	// thread.
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// This runs only if this side has also liked. It moves MainActivity to status 2, shows
			// the double-like dialog, and 3000 ms later dismisses it and fades the like/pass bar
			// out.
			case 2: // 双方互相like：更新状态并隐藏like栏
				if (chatMessageService.isLike()) {
					MainActivity.setStatus(2);
					MainActivity.callStatusChanged();
					final AlertDialog dlg = new AlertDialog.Builder(
							ChatActivity2.this).create();
					dlg.show();
					dlg.getWindow().setContentView(
							R.layout.dialog_chat_doublelike);
					handler.postDelayed(new Runnable() {
						public void run() {
							dlg.dismiss();
							Animation animation = AnimationUtils.loadAnimation(
									getApplicationContext(),
									R.anim.dismiss);
							// Fill-after keeps the faded frame visible until onAnimationEnd hides
							// the bar with GONE, so the bar does not flash back at the end of the
							// animation.
							animation.setFillAfter(true);
							animation
									.setAnimationListener(new Animation.AnimationListener() {

										public void onAnimationStart(
												Animation animation) {
										}

										public void onAnimationRepeat(
												Animation animation) {
										}

										public void onAnimationEnd(
												Animation animation) {
											chatChooseView
													.setVisibility(View.GONE);
										}
									});
							chatChooseView.startAnimation(animation);
						}
					}, 3000);
				}
				break;
			case 3: // 接受新消息
				// Incoming text goes through the same addContent path as sent text. It is saved to
				// the database and shown on the left side.
				addContent((String) msg.obj, CONTENT_DIRECTION_LEFT);
				break;
			case 4: // 加载旧消息记录
				// A null object means there were no records, so loading stops with 0. With 10
				// records, for example, they are inserted at index 0 above the current ones,
				// setResultSize gets 10 and onLoadComplete gets 11.
				if (msg.obj != null) {
					List<ChatContent> records = (List<ChatContent>) msg.obj;
					data.addAll(0, records);
					adapter.notifyDataSetChanged();
					chatListView.setResultSize(records.size());
					chatListView.onLoadComplete(records.size() + 1);
				} else {
					chatListView.onLoadComplete(0);
				}
				break;
			case 5:
				// The countdown has ended. The same PASS_TA request that pass() sends (id plus
				// type 2) is made here, and its reply is handled in onNetworkResult.
				MyLog.i("handleMessage", "pass");
				/*
				 * 若计时结束，自动跳过TA
				 */
				Toast.makeText(getApplicationContext(), "您没有在限定时间内like对方，等待下次吧", Toast.LENGTH_SHORT).show();

			{
				NetworkUtil networkUtil = new NetworkUtil(
						getApplicationContext(), NetworkUtil.PASS_TA);
				networkUtil.setNetworkResultListener(ChatActivity2.this);
				networkUtil.addParamsItem("id", "" + MainActivity.id);
				networkUtil.addParamsItem("type", "2");
				networkUtil.sendMessage();
				loadingBar.setVisibility(View.VISIBLE);
			}
				break;
			case 6: // TA pass了自己
			{
				// The partner has passed. The dialog is shown inside a try block because show()
				// throws BadTokenException when the activity window is no longer valid. The
				// content view is set only after show().
				final AlertDialog dlg = new AlertDialog.Builder(
						ChatActivity2.this).create();
				try {
				dlg.show();
				//注意此处要放在show之后 否则会报异常
				dlg.getWindow().setContentView(
							R.layout.dialog_chat_pass);
				} catch(WindowManager.BadTokenException e) {
					e.printStackTrace();
				}
				// A mutual like (status 2) drops back to status 1 before this side also sends its
				// own pass.
				if (MainActivity.getStatus() == 2) {
					MainActivity.setStatus(1);
					MainActivity.callStatusChanged();
				}
				handler.postDelayed(new Runnable() {
					public void run() {
						try {
							// dismiss() can throw IllegalArgumentException when the dialog window
							// has already been detached. Catching it lets the PASS_TA request
							// below still go out.
							dlg.dismiss();
						} catch(IllegalArgumentException e) {
							e.printStackTrace();
						}
						NetworkUtil networkUtil = new NetworkUtil(
								getApplicationContext(),
								NetworkUtil.PASS_TA);
						networkUtil.setNetworkResultListener(ChatActivity2.this);
						networkUtil.addParamsItem("id", "" + MainActivity.id);
						networkUtil.addParamsItem("type", "2");
						networkUtil.sendMessage();
						loadingBar.setVisibility(View.VISIBLE);

					}
				}, 3000);
			}
				break;
			case 7:
				// Refresh-only message, used by removeContent and by receipts so that list redraws
				// happen on the handler thread.
				adapter.notifyDataSetChanged();
				break;
			case 8:
			{
				// Sent after a successful like receipt. The reply is handled under case LIKE_TA in
				// onNetworkResult.
				NetworkUtil networkUtil = new NetworkUtil(
						getApplicationContext(), NetworkUtil.LIKE_TA);
				networkUtil.setNetworkResultListener(ChatActivity2.this);
				networkUtil.addParamsItem("id", "" + MainActivity.id);
				networkUtil.addParamsItem("type", "3");
				networkUtil.sendMessage();
				break;
			}
			default:
				break;
			}

		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		// The order of the steps in onCreate matters. Views are found before listeners and emojis
		// are set up, and data must exist before the adapter is built around it.
		MyApplication.getInstance().addActivity(this);
		MyLog.i("chatactivity", "oncreate");
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		/*
		 * 绑定服务
		 */
		Intent intent = new Intent();
		intent.setClass(this, ChatMessageService.class);
		serviceConnection = new MyServiceConnection();
		// Starting the service as well as binding it keeps it running after unbindService in
		// onDestroy.
		startService(new Intent(this, ChatMessageService.class));
		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		// Creating the database helper here, before restoreInstanceState, means the null check in
		// that method normally finds it already set.
		dbService = new ChatMessageDBService(this);

		/*
		 * 初始化界面组件
		 */
		initialComponent();
		/*
		 * 设置监听器
		 */
		setListener();
		/*
		 * 解析emoji表情
		 */
		initialEmojis();

		if (savedInstanceState != null) {
			/*
			 * 如果是从内存恢复，则由序列化的bundle恢复数据
			 */
			restoreInstanceState(savedInstanceState);
		} else {
			data = new LinkedList<ChatContent>();
		}
		adapter = new ChatListAdapter(this, data);
		adapter.setChatActivity(this);
		chatListView.setAdapter(adapter);// 设置adapter
		// This triggers the OnLoadListener registered in setListener, which reads the newest page
		// of history.
		chatListView.onLoad();// 加载数据库消息记录

		setListAnimation();
	}

	private void setListener() {
		contentText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the input field closes the emoji grid so it does not sit under the
				// keyboard.
				if (gridView.getVisibility() == View.VISIBLE)
					gridView.setVisibility(View.GONE);
			}
		});

		likeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				like();
			}
		});

		passButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pass();
			}
		});

		chatListView.setOnLoadListener(new ChatListView.OnLoadListener() {

			@Override
			public void onLoad() {
				// The database query runs on a worker thread. Its result is handed to handler case
				// 4 so that the list itself is changed on the main thread.
				new Thread(new Runnable() {

					@Override
					public void run() {
						MyLog.i("onloadlistener", "onload");
						List<ChatContent> records;

						// When the oldest loaded entry has a positive id, that id is the anchor
						// for the next page. Otherwise -1 is passed, for an empty list or an entry
						// without an id.
						if (data.size() > 0 && data.get(0).getId() > 0)
							records = dbService.findByNum(
									data.get(0).getId(), LOADSIZE);
						else
							records = dbService.findByNum(
									-1, LOADSIZE);
						MyLog.i("onloadlistener", "records size="
								+ records.size());
						handler.sendMessage(handler.obtainMessage(4, records));
					}
				}).start();
			}
		});

		chatListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, final int position, long id) {

						// List positions are one ahead of indexes in data, so every action below
						// uses position - 1.
						new AlertDialog.Builder(ChatActivity2.this)
								.setItems(new String[] { "复制", "删除", "重发", "取消" },
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												switch (which) {
												case 0:
													ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
													clip.setText(data.get(
															position - 1)
															.getContentString());
													break;
												case 1:
													removeContent(position - 1);
													break;
												// A resend appends a fresh copy with a new id and
												// time and offers that copy to the service. The
												// original entry stays in the list.
												case 2:
													ChatContent chatContent = data
															.get(position - 1);
													chatContent = addContent(
															chatContent
																	.getContentString(),
															chatContent
																	.getType());
													MainActivity.chatMessageService
															.offerMessage(chatContent);
													break;
												case 3:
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
	}

	// Does nothing once this side has already liked. On confirm, the button and the service like
	// flag are set before any reply comes back.
	private void like() {
		if (!chatMessageService.isLike()) {
			final AlertDialog dlg = new AlertDialog.Builder(
					ChatActivity2.this).create();
			dlg.show();
			Window window = dlg.getWindow();
			window.setContentView(R.layout.dialog_chat);
			TextView dialogTextView = (TextView) window
					.findViewById(R.id.dialog_chat_alerttext);
			Button confirm = (Button) window
					.findViewById(R.id.dialog_chat_confirm);
			Button cancle = (Button) window
					.findViewById(R.id.dialog_chat_cancle);
			dialogTextView.setText("您确定与TA一直聊天？");

			confirm.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					likeButton.setSelected(true);
					// The outcome arrives in likeReceipted. Failure there clears the button and
					// the like flag, and success leads to handler message 8.
					chatMessageService.likeTa();
					chatMessageService.setLike(true);
					loadingBar.setVisibility(View.VISIBLE);

					dlg.dismiss();
				}
			});
			cancle.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dlg.dismiss();
				}
			});
		}
	}

	// Asks for confirmation, then sends PASS_TA with type 2. The progress bar stays up until
	// onNetworkResult hides it.
	private void pass() {
		final AlertDialog dlg = new AlertDialog.Builder(ChatActivity2.this).create();
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(R.layout.dialog_chat);
		TextView dialogTextView = (TextView) window
				.findViewById(R.id.dialog_chat_alerttext);
		Button confirm = (Button) window.findViewById(R.id.dialog_chat_confirm);
		Button cancle = (Button) window.findViewById(R.id.dialog_chat_cancle);
		dialogTextView.setText("停止与TA聊天？");
		confirm.setText("是");
		cancle.setText("否");

		confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				NetworkUtil networkUtil = new NetworkUtil(
						getApplicationContext(), NetworkUtil.PASS_TA);
				networkUtil.setNetworkResultListener(ChatActivity2.this);
				networkUtil.addParamsItem("id", "" + MainActivity.id);
				networkUtil.addParamsItem("type", "2");
				networkUtil.sendMessage();
				loadingBar.setVisibility(View.VISIBLE);
				dlg.dismiss();
			}
		});
		cancle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
	}

	/**
	 * 初始化组件
	 */
	private void initialComponent() {
		contentText = (EditText) findViewById(R.id.chat_editText);
		chatListView = (ChatListView) findViewById(R.id.chat_listView);
		gridView = (GridView) findViewById(R.id.chat_girdview_emojis);

		titleNameView = (TextView) findViewById(R.id.otherTitleText);
		titleUniversityView = (TextView) findViewById(R.id.otherTitleUniversity);

		chatChooseView = findViewById(R.id.chat_choose_column);
		likeButton = (Button) findViewById(R.id.chat_button_like);
		passButton = (Button) findViewById(R.id.chat_button_pass);
		timeTextView = (TextView) findViewById(R.id.chat_clock_text);

		// The like/pass bar is made visible only for status 1; otherwise its layout visibility is
		// left as it is.
		if (MainActivity.getStatus() == 1) {
			chatChooseView.setVisibility(View.VISIBLE);
		}

		loadingBar = (ProgressBar) findViewById(R.id.title_loadingProgressBar);

		gridView.setVisibility(View.GONE);
	}

	private void setListAnimation() {
		Animation animation = AnimationUtils.loadAnimation(
				ChatActivity2.this, R.anim.chat_list_itemshow);
		LayoutAnimationController lac = new LayoutAnimationController(
				animation);
		lac.setOrder(LayoutAnimationController.ORDER_NORMAL);
		// Each row starts half an animation duration after the previous one, since the delay is a
		// fraction of that duration.
		lac.setDelay(0.5f);
		chatListView.setLayoutAnimation(lac);
	}

	// Each string in the emojis array becomes a grid cell under the key "emoji". Tapping cell n
	// appends emojis[n] to the input. The local list named data is separate from the message list
	// field.
	private void initialEmojis() {
		List<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		emojis = getResources().getStringArray(R.array.emojis);

		for (int i = 0; i < emojis.length; i++) {
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("emoji", emojis[i]);
			data.add(item);
		}
		SimpleAdapter adapter = new SimpleAdapter(this, data,
				R.layout.chat_gridview_item, new String[] { "emoji" },
				new int[] { R.id.chat_gridview_text });
		gridView.setAdapter(adapter);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				contentText.append(emojis[position]);
			}
		});
	}

	/**
	 * 发送消息
	 * 
	 * @param view
	 */
	public void send(View view) {
		// 设置发送按钮的点击事件
		String contentString = contentText.getText().toString();
		// getText().toString() gives a string, so the length check is what blocks empty sends. For
		// "hi", the message is saved and shown on the right, offered to the service, and then the
		// input is cleared.
		if (contentString != null && contentString.length() != 0) {
			ChatContent chatContent = addContent(contentString,
					CONTENT_DIRECTION_RIGHT);
			MyLog.i(TAG, "send chatContent id=" + chatContent.getId());
			/*
			 * 发送消息
			 */
			MainActivity.chatMessageService.offerMessage(chatContent);
			contentText.setText("");// 清空输入框
			if (gridView.getVisibility() == View.VISIBLE)
				gridView.setVisibility(View.GONE);
			// Only the first send in this session reaches ChatLogUtil.log; later sends just write
			// a log line.
			if (alreadyLogged == false) {
				MyLog.w(TAG, "chatLog");
				ChatLogUtil util = new ChatLogUtil(getApplicationContext());
				util.log();
				alreadyLogged = true;
			} else {
				MyLog.w(TAG, "chatLogged");
			}
		}
	}

	/**
	 * 增加一条消息
	 * 
	 * @param content
	 * @param direction
	 *            CONTENT_DIRECTION_LEFT or CONTENT_DIRECTION_RIGHT
	 */
	public ChatContent addContent(String content, int direction) {
		ChatContent chatContent = null;
		// The two branches differ only in direction and gender: the partner's messages use the
		// reverse of the user's gender. The database id comes from save(), so a row is stored
		// before it is shown, and it stays loading and unsuccessful until a receipt arrives.
		if (direction == CONTENT_DIRECTION_LEFT) {
			chatContent = new ChatContent(content, CONTENT_DIRECTION_LEFT,
					MainActivity.user.getReverseGender());
			chatContent.setTime(new Date().getTime());
			chatContent.setId(dbService.save(chatContent));
			chatContent.setIssuccess(false);
			chatContent.setLoading(true);
			data.add(chatContent);
		} else if (direction == CONTENT_DIRECTION_RIGHT) {
			chatContent = new ChatContent(content, CONTENT_DIRECTION_RIGHT,
					MainActivity.user.getGender());
			chatContent.setTime(new Date().getTime());
			chatContent.setId(dbService.save(chatContent));
			chatContent.setIssuccess(false);
			chatContent.setLoading(true);
			data.add(chatContent);
		}
		adapter.notifyDataSetChanged();
		return chatContent;
	}

	/**
	 * 移除列表中的数据
	 * 
	 * @param position
	 *            列表中的位置
	 * @return 被移除的数据
	 */
	public ChatContent removeContent(int position) {
		// Removes the entry from both the list and the database. A bad position makes
		// LinkedList.remove throw before anything is deleted.
		ChatContent chatContent = data.remove(position);
		dbService.deleteById(chatContent.getId());
		handler.sendEmptyMessage(7);
		return chatContent;
	}

	/**
	 * 点击表情按钮时的响应函数
	 * 
	 * @param view
	 */
	public void addEmoji(View view) {
		// Toggles the emoji grid and always hides the soft keyboard, using the clicked view's
		// window token.
		if (gridView.getVisibility() == View.GONE) {
			gridView.setVisibility(View.VISIBLE);
		} else if (gridView.getVisibility() == View.VISIBLE) {
			gridView.setVisibility(View.GONE);
		}

		// 隐藏输入法
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0); // 强制隐藏键盘
	}

	/**
	 * 点击详细资料相应函数
	 * 
	 * @param view
	 */
	public void taProfile(View view) {
		Intent intent = new Intent(ChatActivity2.this,
				TaProfileListActivity.class);
		// Request code 1 is checked in onActivityResult.
		startActivityForResult(intent, 1);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
	}

	/**
	 * 标题栏按钮响应函数
	 * 
	 * @param view
	 */
	public void titleButton(View view) {
		// Going back starts MainActivity instead of finishing this activity. The back key is also
		// routed here.
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			titleButton(null);
		}
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		MyLog.i("chatActivity", "onResume");
		// The like button is synced from the service only while status is 1. Before the service
		// connects it is shown as not selected.
		if (MainActivity.getStatus() == 1) {
			if (chatMessageService != null && chatMessageService.isLike()) {
				likeButton.setSelected(true);
			} else {
				likeButton.setSelected(false);
			}
		}
		// Tells the service the chat screen is in front. Before the connection exists,
		// onServiceConnected makes the same call instead.
		if (chatActivityActiveListener != null) {
			chatActivityActiveListener.onChatActivityActive();
		}
	}

	@Override
	public void onChatMessageComming(AVIMMessage msg) {
		JsonChatContent jsonChatContent = JsonChatContent
				.parse(msg.getContent());
		// Only the parsed content text is passed on, as message 3, so the list is updated on the
		// handler thread.
		handler.sendMessage(handler.obtainMessage(3, jsonChatContent.content));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the profile screen opened in taProfile.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			// On an OK result from the profile screen, this clears the whole local history and
			// closes the chat.
			dbService.deleteAll();
			finish();
			overridePendingTransition(R.anim.left_to_center,
					R.anim.center_to_right);
		}
	}

	private class MyServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder service) {
			// After the service is obtained, this activity is registered for its callbacks and
			// marked active. callGetUser then asks for the partner, whose details come back
			// through setUser.
			chatMessageService = ((ChatMessageService.LocalBinder) service)
					.getService();
			MyLog.e("ChatActivity2", "onServiceConnected()");
			chatMessageService.setChatMessageCommingListener(ChatActivity2.this);
			chatActivityActiveListener = chatMessageService;
			chatActivityActiveListener.onChatActivityActive();
			chatMessageService.callGetUser();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			chatMessageService = null;
			MyLog.e("info", "Service Connection Filed");
		}

	}

	@Override
	public void onNetworkResult(int type, Object res) {
		// The progress bar is hidden for every reply, whatever the request type or result code.
		loadingBar.setVisibility(View.INVISIBLE);
		// The reply is parsed as a Result before the switch, for every request type including
		// TAPROFILE_READ.
		Result result = NetworkUtil.parseByGson((String) res, Result.class);
		switch (type) {
		case NetworkUtil.PASS_TA:
			// Code 1 means the pass was accepted. The partner is removed, the match screen is
			// told, history is cleared, the service is marked passed and the app returns to the
			// main screen.
			if (result.getCode() == 1) {
				MyLog.i("NetworkResult", "pass");
				chatMessageService.removeTa();
				MainActivity.getMatchFragment().onPass();
				dbService.deleteAll();
				chatMessageService.setPass(true);
				titleButton(null);
			}
			break;
		case NetworkUtil.LIKE_TA:
			if (result.getCode() == 1) {
				// A successful like becomes a mutual like only if the partner already liked.
				// Otherwise callTaLikeMe sends message 2 later.
				if (chatMessageService.isTaLikeMe())
					handler.sendEmptyMessage(2);
			} else {
				likeButton.setSelected(false);
			}
			break;
		case NetworkUtil.TAPROFILE_READ:
			String userResultStr = (String) res;
			// The same reply is parsed again as a UserResult, and code 1 fills the title with the
			// partner's name and university.
			UserResult res0 = NetworkUtil.parseByGson(userResultStr,
					UserResult.class);
			if (res0.getCode() == 1) {
				User user = res0.getURLDecodedUser();
				titleNameView.setText(user.getNickname());
				titleUniversityView.setText(user
						.getUniversityToStr(getApplicationContext()));
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void callTaLikeMe(boolean like) {
		MyLog.i("setTaLikeMe", "like");
		// The flag passed in is not read; handler case 2 checks this side's own like instead.
		handler.sendEmptyMessage(2);//发送like命令
	}

	@Override
	public void callTaPassMe(boolean pass) {
		handler.sendEmptyMessage(6);
	}

	@Override
	protected void onStop() {
		MyLog.i(TAG, "onStop");
		super.onStop();
	}

	@Override
	protected void onPause() {
		MyLog.i(TAG, "onPause");
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		MyLog.i(TAG, "onDestory");
		// Unbinding here pairs with the bind in onCreate. The service keeps running because it was
		// also started.
		unbindService(serviceConnection);
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		MyLog.w(TAG, "onRestoreInstanceState");
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void restoreInstanceState(Bundle savedInstanceState) {
		// Restores the log flag and the message list written by onSaveInstanceState under the same
		// keys.
		alreadyLogged = savedInstanceState.getBoolean("alreadyLogged");
		data = ChatContent.getListBySavedBundle(savedInstanceState
				.getBundle("chatContentList"));
		if (dbService == null)
			dbService = new ChatMessageDBService(getApplicationContext());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		MyLog.i(TAG, "onSaveInstanceState");
		// The keys chatContentList and alreadyLogged must match the ones read in
		// restoreInstanceState.
		outState.putBundle("chatContentList",
				ChatContent.getListSaveBundle(data));
		outState.putBoolean("alreadyLogged", alreadyLogged);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void setUser(User user) {
		titleNameView.setText(user.getNickname());
		titleUniversityView
				.setText(user
				.getUniversityToStr(getApplicationContext()));
	}

	@Override
	public void onCountDown(long millisUntilFinished) {
		// Formats the time as hours, minutes and seconds. For 3,725,000 ms: 3725000/3600000 = 1
		// hour, 125000/60000 = 2 minutes, 3725 % 60 = 5 seconds, giving "01:02:05".
		String timeString = String.format("%02d:%02d:%02d",
				millisUntilFinished / (1000 * 3600), millisUntilFinished
						% (1000 * 3600) / (1000 * 60), millisUntilFinished
						/ (1000) % 60);

		timeTextView.setText(timeString);
	}

	@Override
	public void onCountDownFinish() {
		// Countdown expiry is handled as message 5, which passes automatically.
		handler.sendEmptyMessage(5);
	}

	@Override
	public void onChatMessageReceipted(final ChatContent chatContent,
			final int type) {
		// Receipts are applied on the handler thread, where the list is also added to, loaded and
		// deleted from. The list refresh is posted as message 7.
		handler.post(new Runnable() {
			@Override
			public void run() {
				MyLog.w(TAG, "onChatMessageReceipted chatContent id="
						+ chatContent.getId() + " type=" + type);
				int index = getItem(chatContent);// 利用二分查找得到需要修改的元素的索引
				if (index < 0)
					return;// 该消息已被删除或不在已加载的记录中
				ChatContent chatContent2 = data.get(index);
				MyLog.w(TAG, "onChatMessageReceipted chatContent id="
						+ chatContent2.getId() + " index=" + index);
				// Type 0 marks the send as failed and type 1 as succeeded. Any other type leaves
				// the flags as they were, but the row is still written back and the list
				// refreshed.
				if (type == 0) {
					chatContent2.setLoading(false);
					chatContent2.setIssuccess(false);
				} else if (type == 1) {
					chatContent2.setLoading(false);
					chatContent2.setIssuccess(true);
				}
				data.set(index, chatContent2);// 修改对应的元素
				MyLog.w(TAG, "onChatMessageReceipted after set chatContent id="
						+ data.get(index).getId() + " issuccess="
						+ data.get(index).isIssuccess());
				dbService.updateById(chatContent2);// 修改数据库中对应的内容
				handler.sendEmptyMessage(7);// 发送刷新消息
			}

			// Finds the index of the entry whose id matches the receipt by a binary search, or -1. It
			// relies on data being ordered by ascending id, as addContent appends rows with ids from
			// dbService.save and loads prepend older rows.
			private int getItem(ChatContent chatContent) {
				int low = 0, high = data.size() - 1;
				while (low <= high) {
					// Example with ids [3,5,8,9] and a target of 8: index 1 holds 5, giving -3, so
					// low becomes 2; index 2 holds 8, so 2 is returned.
					int index = (low + high) / 2;
					ChatContent chatContent2 = data.get(index);
					int minus = chatContent2.getId() - chatContent.getId();
					if (minus == 0) {
						return index;
					} else if (minus > 0) {
						// The id here is too large: the entry lies below this index.
						high = index - 1;
					} else if (minus < 0) {
						// The id here is too small: the entry lies above this index.
						low = index + 1;
					}
				}
				return -1;
			}
		});

	}

	@Override
	public void likeReceipted(boolean isSuccess) {
		// Failure undoes the optimistic state set in like(); success continues with request LIKE_TA via
		// message 8.
		if (isSuccess) {
			/*
			 * 向服务器发送要求双向Like的请求
			 */
			handler.sendEmptyMessage(8);
		} else {
			// Resets the button, the service like flag and the progress bar, so the user can like
			// again.
			likeButton.setSelected(false);
			MainActivity.chatMessageService.setLike(false);
			loadingBar.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void passReceipted(boolean isSuccess) {
	}
}
