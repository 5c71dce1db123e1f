/*
 * Relays instant-messaging traffic between the local user and one matched peer, and tracks the
 * like/pass decision for that match. Incoming events arrive as broadcasts whose payload objects
 * sit in a shared application map; the receiver unpacks them and dispatches to onMessage,
 * onMessageReceipt, onKicked or onInvited. Outgoing text is wrapped as JSON and parked in
 * messageMap until a receipt, a success without receipt, a send error or a 30-second timeout
 * settles it, and the result goes to the one registered listener. A 15-minute countdown runs
 * beside the decision flags, and queued unread messages are saved to the database when the service
 * unbinds, is stopped or is destroyed.
 */
package com.drataro.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMConversationQuery;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationQueryCallback;
import com.drataro.HNApplication;
import com.drataro.MyApplication;
import com.drataro.R;
import com.drataro.activities.ChatActivity2;
import com.drataro.activities.ChatActivityActiveListener;
import com.drataro.activities.MainActivity;
import com.drataro.activities.MatchFragment2;
import com.drataro.components.MyLog;
import com.drataro.domain.ChatContent;
import com.drataro.domain.JsonChatContent;
import com.drataro.domain.User;
import com.drataro.network.NetworkUtil;
import com.drataro.result.UserResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Suppresses the lint warning raised by the anonymous Handler subclass assigned to messagePoller.
 */
@SuppressLint("HandlerLeak")
public class ChatMessageService extends Service implements ChatActivityActiveListener, NetworkUtil.NetworkResultListener{

	/**
	 * Returned from onBind, so a bound client can call getService() and use this instance
	 * directly.
	 */
	private IBinder binder = new LocalBinder();
	private final String TAG = "ChatMessageService";
	/**
	 * Current conversation with the peer. It stays null until the query, creation or an invite
	 * fills it, and sendMessage fails each message at once while it is null.
	 */
	private AVIMConversation chat;
	/**
	 * When false, processChat only queues incoming chat text for later instead of showing it.
	 * initialChat (status 2), setTa and likeTa set it true; removeTa and initialChat (status 1)
	 * set it false.
	 */
	private boolean reciveMessage = false;
	private MessageReceiver receiver;

	/**
	 * Values of JsonChatContent.type, switched on by onMessage and onMessageReceipt to route chat
	 * text, like and remove/pass messages.
	 */
	public static final int MESSAGE_TYPE_REMOVE = -1;
	public static final int MESSAGE_TYPE_CHATCONTENT = 1;
	public static final int MESSAGE_TYPE_LIKE = -2;

	private boolean like = false;// 是否发送过like
	private boolean pass = false;// 是否发送过pass
	private boolean taLikeMe = false;//ta是否like我
	private boolean taPassMe = false;//ta是否pass我

	/**
	 * Static, so it outlives any single service instance. Every path that stops it also nulls it,
	 * so a non-null value means a countdown is running.
	 */
	private static MyCounteDownTimer counteDownTimer;//倒计时

	/**
	 * Chooses how delivery is confirmed in status 2: when false, a successful send counts as
	 * delivered; when true, the message waits up to 30 s for a receipt.
	 */
	private boolean isTaAvailable = false;

	/**
	 * True from likeTa until a like receipt arrives or the 30-second timeout reports failure.
	 */
	private boolean isLikeSending = false;
	
	/**
	 * 15 * 60 * 1000 = 900000 ms, which is 15 minutes; startTimeCounter ticks once per second over
	 * this span.
	 */
	private long chatTimeLimit = 15*60*1000;//倒计时尺寸

	private ChatMessageDBService dbService;

	/**
	 * Peer profile loaded by onNetworkResult; null until that request succeeds.
	 */
	private User ta;
	/**
	 * Pending outgoing chat texts, keyed by the createTime string of their JSON content. Each
	 * outcome path calls remove, so only the first outcome for a key reaches the listener; two
	 * messages with the same createTime share one entry, and the later put replaces the earlier.
	 */
	private Map<String, ChatContent> messageMap;

	public ChatMessageService() {

	}

	@Override
	public void onCreate() {
		super.onCreate();
		MyLog.e(TAG, "onCreate");
		// 初始化发消息服务
		MyApplication.getInstance().setChatService(this);
		// The receiver is how IM events reach this class; it stays registered until onDestroy.
		receiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.drataro.broadcast.messagecomming");
		registerReceiver(receiver, filter);
		loginCloud();
		messageMap = new HashMap<String, ChatContent>();
		dbService = new ChatMessageDBService(getApplicationContext());
	}

	/**
	 * 客户端已打开时初始化会话
	 */
	private void loginCloud() {
		
		// If the client is not open yet, chat stays null here and is filled later by setTa or
		// onInvited.
		if(HNApplication.clientOpened){
			initialChat();
		}

	}

	/**
	 * Lets initialChat build a conversation query from the application's client through
	 * super(client).
	 */
	class ConversationQuery extends AVIMConversationQuery{

		protected ConversationQuery(AVIMClient client) {
			super(client);
		}
		
	}
	/**
	 * Status 2 finds a conversation holding both emails and creates one when none exists; status 1
	 * drops the conversation and stops showing messages. Other status values change nothing.
	 */
	private void initialChat(){
		if (MainActivity.getStatus() == 2) {
			ConversationQuery query = new ConversationQuery(HNApplication.getInstance().getClient());
			List<String> peerIds = new ArrayList<String>();
			peerIds.add(MainActivity.email);
			peerIds.add(MainActivity.taEmail);
			// Any conversation containing both ids matches; when several are returned, the first
			// is used.
			query.containsMembers(peerIds);
			query.findInBackground(new AVIMConversationQueryCallback(){

				@Override
				public void done(List<AVIMConversation> list, AVException e) {
					if (e == null) {
						if(list!=null && list.size()>0){
							chat = list.get(0);
							List<String> peerIds = chat.getMembers();
							for(int i=0;i<peerIds.size();i++){
								MyLog.e(TAG, "query conversation success member" + i + "=" + peerIds.get(i));
							}
						}else{
							// Reached only when the query succeeded with no match, so a query
							// error never triggers creation.
							createConversation();
						}
					} else {
						MyLog.e(TAG, "query conversation fail code=" + e.getCode() + " msg=" + e.getMessage());
					}
				}
				
			});
			
			// Set right away rather than in the callback, so incoming messages display even before
			// the async query has assigned chat.
			reciveMessage = true;
			getTa();
		} else if (MainActivity.getStatus() == 1) {
			chat = null;
			reciveMessage = false;
		}
	}
	
	/**
	 * Fires an async profile request for MainActivity.id; the answer arrives in onNetworkResult,
	 * which stores ta.
	 */
	private void getTa() {
		NetworkUtil networkUtil = new NetworkUtil(getApplicationContext(), NetworkUtil.TAPROFILE_READ);
		networkUtil.setNetworkResultListener(this);
		networkUtil.addParamsItem("id", MainActivity.id + "");
		networkUtil.sendMessage();
	}

	public class LocalBinder extends Binder {
		public ChatMessageService getService() {
			return ChatMessageService.this;
		}
	}

	/**
	 * 接收消息的监听回调接口
	 * 
	 */
	public interface ChatMessageCommingListener {
		public void onChatMessageComming(AVIMMessage message);
		/**
		 * status is 1 for delivered and 0 for failed, as passed by the success, receipt and
		 * sendFailed paths.
		 */
		public void onChatMessageReceipted(ChatContent chatContent, int status);
		public void setUser(User ta);
		public void passReceipted(boolean passSuccess);
		public void likeReceipted(boolean likeSuccess);
		public void callTaLikeMe(boolean ta);
		public void callTaPassMe(boolean yes);
		/**
		 * Receives the remaining milliseconds from each countdown tick.
		 */
		public void onCountDown(long millionSeconds);
		public void onCountDownFinish();
	}

	/**
	 * Single listener set by the chat screen; a later call to the setter replaces the earlier one.
	 */
	private ChatMessageCommingListener chatMessageCommingListener;

	/**
	 * Three outcomes. Not receiving: the message is queued only while the match status is matching
	 * or chat, and otherwise dropped. Receiving with the chat screen on top: vibrate if the screen
	 * is off, then hand the message to the listener. Receiving otherwise: queue it and post a
	 * notification.
	 */
	private void processChat(AVIMMessage msg) {
		if(!reciveMessage){
			if(MatchFragment2.matchStatus==MatchFragment2.MATCHSTATUS_MATCHING
					||MatchFragment2.matchStatus==MatchFragment2.MATCHSTATUS_CHAT){
				HNApplication.getInstance().unreadMessages.add(msg);				
			}
		}else{
		PowerManager pm = (PowerManager) getApplication()
				.getSystemService(Context.POWER_SERVICE);
		boolean screenState = pm.isScreenOn();
		if (isTopActivity()) {
			MyLog.i("service", "check is top");
			if (!screenState) {
				Vibrator v = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
				// Vibrator pattern alternates off and on: start at once, buzz 400 ms, pause 400
				// ms, buzz 400 ms, then 1000 ms off; -1 plays it once.
				long[] pattern = { 0, 400, 400, 400, 1000 };
				v.vibrate(pattern, -1);
			}
			if (chatMessageCommingListener != null) {
				chatMessageCommingListener.onChatMessageComming(msg);
			}
			
		} else {
			JsonChatContent content = JsonChatContent.parse(msg.getContent());
			MyLog.i("service", "not top to make a notification");
			// The message text is used as the ticker text and repeated as the body below.
			Notification notification = new Notification(R.drawable.logo_dog_small, content.content, new Date().getTime());
			Intent intent = new Intent(ChatMessageService.this, ChatActivity2.class);
			// Queued so onChatActivityActive can replay it once the chat screen opens from the
			// notification.
			HNApplication.getInstance().unreadMessages.add(msg);
			PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 100, intent, 0);
			// The title falls back to "ta" while the peer profile is still loading.
			if(ta!=null)
				notification.setLatestEventInfo(getApplicationContext(),ta.getNickname(), content.content, pendingIntent);
			else 
				notification.setLatestEventInfo(getApplicationContext(),"ta", content.content, pendingIntent);
			notification.defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
			// Plain assignment replaces any other flags; auto-cancel removes the notification when
			// tapped.
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Every chat notification uses id 100, so a new one replaces the previous one instead
			// of stacking.
			manager.notify(100, notification);
			
		}
		}
	}

	// 判断聊天界面是否在栈顶
	private boolean isTopActivity() {
		// Compares the full class name of the top activity in the most recent task with the chat
		// activity's class; with no tasks returned, the answer is false.
		boolean isTop = false;
		String packageName = "com.drataro.activities.ChatActivity2";
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Asks for at most one task, the one in front.
		List<ActivityManager.RunningTaskInfo> tasksInfo = activityManager.getRunningTasks(1);
		if (tasksInfo.size() > 0) {
			System.out.println("---------------包名-----------"
					+ tasksInfo.get(0).topActivity.getClassName());
			// 聊天界面位于堆栈的顶层
			if (packageName
					.equals(tasksInfo.get(0).topActivity.getClassName())) {
				isTop = true;
			}
		}
		return isTop;
	}

	/**
	 * 发送message
	 * 
	 * @param msg
	 */
	public void offerMessage(AVIMMessage msg) {
		// Raw messages such as like or pass skip messageMap, so a failed send of one reports
		// nothing to the listener.
		sendMessage(msg);
	}

	/**
	 * 发送message
	 * 
	 * @param chatContent
	 */
	public void offerMessage(ChatContent chatContent){
		// Wraps the text as type-1 JSON and records it in messageMap before sending, so whichever
		// outcome comes first can find it.
		AVIMMessage msg = new AVIMMessage();
		JsonChatContent content = new JsonChatContent();
		content.content = chatContent.getContentString();
		content.type = MESSAGE_TYPE_CHATCONTENT;
		msg.setContent(content.toJson());
		MyLog.w(TAG, "send msg id = " + msg.getMessageId());
		// The key is the same createTime string that sendMessage, sendFailed and the receipt path
		// parse back out of the JSON.
		messageMap.put(""+content.createTime, chatContent);
		sendMessage(msg);
	}
	
	/**
	 * With chat set, the message is sent with a receipt request. On error it is failed; on success
	 * in status 2 with the peer unavailable it is delivered; with the peer available a 30-second
	 * timer fails it unless a receipt removes it first. With chat null it fails at once.
	 */
	private void sendMessage(final AVIMMessage msg) {
		if (chat != null) {
			MyLog.w(TAG, "sendmessage");
			// RECEIPT_MESSAGE_FLAG asks for a delivery receipt, which comes back through
			// onMessageReceipt and onReceiptReceived.
			chat.sendMessage(msg, AVIMConversation.RECEIPT_MESSAGE_FLAG, new AVIMConversationCallback(){

				@Override
				public void done(AVException e) {
					if(e!=null){			
						JsonChatContent content = JsonChatContent.parse(msg.getContent());
						sendFailed(""+content.createTime);
						MyLog.e(TAG, "send error code=" + e.getCode() + " msg=" + e.getMessage());
					}else{
						MyLog.e(TAG, "send no error");
						// No receipt will arrive while the peer is unavailable, so the successful
						// send itself is reported as delivered (status 1).
						if (MainActivity.getStatus() == 2 && !isTaAvailable) {// ta不在线时没有回执，发送成功即算送达
							JsonChatContent content = JsonChatContent.parse(msg.getContent());
							ChatContent chatContent = messageMap.remove(""+content.createTime);
							if (chatContent != null && chatMessageCommingListener != null)
								chatMessageCommingListener.onChatMessageReceipted(chatContent, 1);
						}
					}
				}
				
			});
			if (MainActivity.getStatus() == 2) {
				if (isTaAvailable) {// 判断ta是否在线
					// The initializer block parses the key when the runnable is created. After
					// 30000 ms sendFailed runs and does nothing if a receipt already removed the
					// entry.
					messagePoller.postDelayed(new Runnable() {
						private String msgid;
						JsonChatContent content;
						{
							content = JsonChatContent.parse(msg.getContent());
							msgid = ""+content.createTime;
						}

						@Override
						public void run() {
							sendFailed(msgid);
						}

					}, 30 * 1000);
				}
			}
		}else{
			MyLog.e(TAG, "sendmessage chat is null");
			// Fails the message at once; raw like/pass messages have no map entry, so nothing is
			// reported for them.
			sendFailed(""+JsonChatContent.parse(msg.getContent()).createTime);
		}
	}
	
	/**
	 * Removes the pending entry and reports status 0; an unknown or already settled id is a no-op.
	 */
	private void sendFailed(String msgid){
		ChatContent chatContent = messageMap.remove(msgid);
		if (chatContent != null && chatMessageCommingListener != null){
			MyLog.i(TAG, "sendmessage runnable chatContent id=" + chatContent.getId() + " msgid=" + msgid);
			chatMessageCommingListener.onChatMessageReceipted(chatContent, 0);
		}
	}
	
	private void createConversation(){
		// Guarded so an existing conversation is never replaced; on failure chat stays null.
		if (chat == null) {
			List<String> clientIds = new ArrayList<String>();
			clientIds.add(MainActivity.taEmail);
			clientIds.add(MainActivity.email);
			Map<String,Object> attr = new HashMap<String,Object>();
			// Custom conversation attribute stored with the new conversation: key "type", value 0.
			attr.put("type", 0);
			HNApplication.getInstance().getClient().createConversation(clientIds, attr, new AVIMConversationCreatedCallback() {

				@Override
				public void done(AVIMConversation conversation, AVException e) {
					if(conversation!=null){
						MyLog.w(TAG, "create conversation successfully");
						chat = conversation;
					}else{
						MyLog.w(TAG, "create conversation fail code=" + e.getCode() + " msg=" + e.getMessage());
					}
				}
				
			});
		}
	}

	/**
	 * 匹配到对方，进入聊天状态
	 */
	public void setTa(String ta) {
		// A new match starts with all four decision flags cleared.
		like = false;
		pass = false;
		taLikeMe = false;
		taPassMe = false;
		// Stored before createConversation, which reads taEmail for the member list.
		MainActivity.taEmail = ta;
		if (chat == null) {
			createConversation();
		}
		// Receiving is switched on without waiting for the conversation, and the peer profile is
		// fetched again for the new match.
		reciveMessage = true;		getTa();
		MyLog.i("setTa", "reciveMessage=true");
	}

	/**
	 * 喜欢对方
	 */
	public void likeTa() {
		// Sends a type -2 message through the raw path. If no like receipt clears isLikeSending
		// within 30 s, the listener is told the like failed.
		AVIMMessage msg = new AVIMMessage();
		JsonChatContent content = new JsonChatContent();
		content.content = "like";
		content.type = MESSAGE_TYPE_LIKE;
		msg.setContent(content.toJson());
		offerMessage(msg);
		messagePoller.postDelayed(new Runnable(){
			@Override
			public void run() {
				// The flag is cleared only when a listener is present to be told of the failure.
				if(isLikeSending){
					if(chatMessageCommingListener!=null){
						chatMessageCommingListener.likeReceipted(false);
						isLikeSending = false;
					}
				}
			}
		}, 30000);
		// Set right after posting; the runnable runs on this handler at least 30 s later, so it
		// always sees this value.
		isLikeSending = true;
		reciveMessage = true;
	}

	/**
	 * 对消息发送失败等失败处理进行倒计时
	 */
	private Handler messagePoller = new Handler() {
		// Empty because the handler is used only for postDelayed runnables, which run without
		// passing through handleMessage.
		public void handleMessage(android.os.Message msg) {
		}
	};

	/**
	 * 删除ta,离开conversation
	 */
	public void removeTa() {
		// If the peer already passed, the conversation is just dropped. Otherwise the peer is
		// kicked, and only after a successful kick does this side quit.
		try {
			if(taPassMe){//对方已经pass，直接清空chat
				chat = null;
			}else{
				List<String> friendsList = new ArrayList<String>();
				friendsList.add(MainActivity.taEmail);
				chat.kickMembers(friendsList, new AVIMConversationCallback(){
	
					@Override
					public void done(AVException e) {
						if(e==null){
							chat.quit(new AVIMConversationCallback(){
								@Override
								public void done(AVException e) {
									if(e!=null){
										MyLog.e(TAG, "AVIMConversationCallback quit fail code=" + e.getCode() + " msg=" + e.getMessage());
										
									}
								}
							});
						}else{
							MyLog.e(TAG, "AVIMConversationCallback kickMembers fail code=" + e.getCode() + " msg=" + e.getMessage());
						}
					}
					
				});
			}
		} catch (NullPointerException nul) {
			// Reached when chat is null on the kick path; only a log line follows.
			MyLog.i("packetlistener", "no entity " + MainActivity.taEmail);
		} finally {
			// Runs on every path, so incoming chat text is only queued after removal.
			reciveMessage = false;
		}
	}

	public boolean isLike() {
		return like;
	}

	public void setLike(boolean like) {
		this.like = like;
	}

	public boolean isPass() {
		return pass;
	}

	public void setPass(boolean pass) {
		this.pass = pass;
		// Deciding to pass also stops any running countdown.
		if (counteDownTimer != null) {
			counteDownTimer.cancel();
			counteDownTimer = null;
		}
	}

	public boolean isTaLikeMe() {
		return taLikeMe;
	}

	public void setTaLikeMe(boolean taLikeMe) {
		this.taLikeMe = taLikeMe;
	}

	public boolean isTaPassMe() {
		return taPassMe;
	}

	public void setTaPassMe(boolean taPassMe) {
		this.taPassMe = taPassMe;
	}

	public User getTaUser() {
		return ta;
	}

	/**
	 * With a cached profile and a listener, pushes it at once; with no cached profile, starts a
	 * fetch whose result onNetworkResult delivers; with a profile but no listener, does nothing.
	 */
	public void callGetUser() {
		if (ta != null && chatMessageCommingListener != null) {
			chatMessageCommingListener.setUser(ta);
		} else if (ta == null) {
			NetworkUtil networkUtil = new NetworkUtil(getApplicationContext(),
					NetworkUtil.TAPROFILE_READ);
			networkUtil.setNetworkResultListener(this);
			networkUtil.addParamsItem("id", "" + MainActivity.id);
			networkUtil.sendMessage();
		}
	}

	public void callStop() {
		// Saves the queued unread messages and then stops the service; onDestroy runs the same
		// save on the by then empty queue.
		MyLog.e(TAG, "callstop");
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancelAll();
		Iterator<AVIMMessage> it = HNApplication.getInstance().unreadMessages.iterator();
		while(it.hasNext()){
			AVIMMessage msg = it.next();
			JsonChatContent content = JsonChatContent.parse(msg.getContent());
			// Saved as a left-side message with the peer's gender and the current time, not the
			// time it was sent; only type-1 messages are written.
			ChatContent chatContent = new ChatContent(content.content, ChatContent.CHATCONTENT_TYPE_LEFT, MainActivity.user.getReverseGender());
			chatContent.setTime(new Date().getTime());
			if(dbService!=null&&content.type == MESSAGE_TYPE_CHATCONTENT)
				dbService.save(chatContent);
		}
		HNApplication.getInstance().unreadMessages.clear();
		stopSelf();
	}

	public void setChatMessageCommingListener(
			ChatMessageCommingListener chatMessageCommingListener) {
		this.chatMessageCommingListener = chatMessageCommingListener;
	}

	/**
	 * Restarting replaces any running countdown, so only one timer ticks at a time.
	 */
	public void startTimeCounter() {
		if (counteDownTimer != null) {
			MyLog.e(TAG, "startTimeCounter countDownTime != null");
			counteDownTimer.cancel();
			counteDownTimer = null;
		}
		// 900000 ms in 1000 ms steps gives about 900 onCountDown calls before onFinish.
		counteDownTimer = new MyCounteDownTimer(chatTimeLimit, 1000);
		counteDownTimer.start();
	}

	private class MyCounteDownTimer extends CountDownTimer {

		public MyCounteDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			if (chatMessageCommingListener != null)
				chatMessageCommingListener.onCountDown(millisUntilFinished);
		}

		@Override
		public void onFinish() {
			// Finishing is reported unless both sides liked; a mutual like normally cancels the
			// timer earlier in onMessage.
			if (!like || !taLikeMe) {
				if (chatMessageCommingListener != null)
					chatMessageCommingListener.onCountDownFinish();
			}
		}

	}

	@Override
	public void onNetworkResult(int type, Object response) {
		// The response is expected to be the raw JSON string.
		String result = (String) response;
		switch (type) {
		case NetworkUtil.TAPROFILE_READ:
			UserResult userResult = NetworkUtil.parseByGson(result, UserResult.class);
			// Only a result code of 1 stores the profile and passes it on; any other code leaves
			// ta unchanged.
			if (userResult.getCode() == 1) {
				ta = userResult.getURLDecodedUser();
				if (chatMessageCommingListener != null)
					chatMessageCommingListener.setUser(ta);
				MyLog.i("profiledownload", ta.toString());
			}
			break;
		}

	}

	@Override
	public void onDestroy() {
		MyLog.e(TAG, "onDestroy");
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancelAll();
		// Same save-and-clear of queued unread messages as callStop and onUnbind.
		Iterator<AVIMMessage> it = HNApplication.getInstance().unreadMessages.iterator();
		while(it.hasNext()){
			AVIMMessage msg = it.next();
			JsonChatContent content = JsonChatContent.parse(msg.getContent());
			ChatContent chatContent = new ChatContent(content.content, ChatContent.CHATCONTENT_TYPE_LEFT, MainActivity.user.getReverseGender());
			chatContent.setTime(new Date().getTime());
			if(dbService!=null&&content.type == MESSAGE_TYPE_CHATCONTENT)
				dbService.save(chatContent);
		}
		HNApplication.getInstance().unreadMessages.clear();
		// Nulled after unregistering so a repeated call cannot unregister it twice.
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
		super.onDestroy();

		MyLog.i(TAG, "chat message service is destroyed");
	}

	@Override
	public boolean onUnbind(Intent intent) {
		MyLog.e(TAG, "onUnbind");
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancelAll();
		Iterator<AVIMMessage> it = HNApplication.getInstance().unreadMessages.iterator();
		while(it.hasNext()){
			AVIMMessage msg = it.next();
			JsonChatContent content = JsonChatContent.parse(msg.getContent());
			ChatContent chatContent = new ChatContent(content.content, ChatContent.CHATCONTENT_TYPE_LEFT, MainActivity.user.getReverseGender());
			chatContent.setTime(new Date().getTime());
			if(dbService!=null&&content.type == MESSAGE_TYPE_CHATCONTENT)
				dbService.save(chatContent);
		}
		HNApplication.getInstance().unreadMessages.clear();
		// Unread messages are saved and cleared whenever the last client unbinds.
		return super.onUnbind(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onChatActivityActive() {
		// Replays the queued messages in arrival order, then clears the queue and removes the
		// pending notification.
		for (int i = 0; i < HNApplication.getInstance().unreadMessages.size();i++) {
			AVIMMessage msg = HNApplication.getInstance().unreadMessages.get(i);
			chatMessageCommingListener.onChatMessageComming(msg);
		}
		HNApplication.getInstance().unreadMessages.clear();
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancelAll();
	}

	/**
	 * 发送成功的监听回调接口
	 */
	public void onReceiptReceived(String fromJid, String toJid, String receiptId) {
		MyLog.w(TAG, "DeliveryReceiptManager fromJid=" + fromJid + " toJid=" + toJid + " receiptId=" + receiptId);
		// receiptId is the createTime key; a message already failed by the 30-second timer is
		// gone, so only a log line follows.
		ChatContent chatContent = messageMap.remove(receiptId);
		if (chatContent != null && chatMessageCommingListener != null)
			chatMessageCommingListener.onChatMessageReceipted(chatContent, 1);
		if (chatContent == null) {
			MyLog.w(TAG, "DeliveryReceiptManager chatContent = null");
		}
		if (chatMessageCommingListener == null) {
			MyLog.w(TAG, "DeliveryReceiptManager listener = null");
		}
	}

	/**
	 * Confirms that the pass message reached the peer; any exception from the listener is
	 * swallowed.
	 */
	public void onPassReceiptReceived() {
		try{
		MyLog.w(TAG, "onPassReceiptReceived");
		if (chatMessageCommingListener != null) {
			chatMessageCommingListener.passReceipted(true);
		}
		}
		catch(Exception e){
			
		}
	}

	public void onLikeReceiptReceived() {
		try{
		MyLog.w(TAG, "onLikeReceiptReceived");
		if (chatMessageCommingListener != null) {
			chatMessageCommingListener.likeReceipted(true);
		}
		// Cleared so the 30-second timeout in likeTa will not also report failure.
		isLikeSending = false;
		}
		catch(Exception e){
			
		}

	}
	
	public void onMessage(AVIMMessage message,
			AVIMConversation conversation, AVIMClient client){
		MyLog.w(TAG, "new message comming");
		// A null message is ignored, which covers the receiver finding no entry in the shared map;
		// unknown types are ignored too.
		if(message!=null){
			JsonChatContent content = JsonChatContent.parse(message.getContent());
			switch (content.type) {
				case MESSAGE_TYPE_CHATCONTENT:
					processChat(message);
					break;
				case MESSAGE_TYPE_LIKE:
					// If this side already liked, the like is now mutual and the countdown stops.
					if (like) {// 都like了
						if (counteDownTimer != null) {
							counteDownTimer.cancel();
							counteDownTimer = null;
						}
					}
					if (chatMessageCommingListener != null)
						chatMessageCommingListener.callTaLikeMe(true);
					taLikeMe = true;
					break;
				// The peer passed: the countdown stops and the listener is told.
				case MESSAGE_TYPE_REMOVE:
					if (counteDownTimer != null) {// 停止倒数
						counteDownTimer.cancel();
						counteDownTimer = null;
					}
					if (chatMessageCommingListener!=null) {
						chatMessageCommingListener.callTaPassMe(true);
					}
					taPassMe = true;
					break;
			}
		}
	}
	
	public void onMessageReceipt(AVIMMessage message,
			AVIMConversation conversation, AVIMClient client){
		if(message!=null){
			MyLog.w(TAG, "onMessageReceipt msg=" + message.getContent());
			JsonChatContent content = JsonChatContent.parse(message.getContent());
			switch (content.type) {
			case MESSAGE_TYPE_CHATCONTENT:
				// The createTime string from the returned content matches the key offerMessage
				// stored in messageMap.
				onReceiptReceived(
						message.getFrom(),
						MainActivity.email,
						""+content.createTime);
				break;
			case MESSAGE_TYPE_LIKE:
				onLikeReceiptReceived();
				break;
			case MESSAGE_TYPE_REMOVE:
				onPassReceiptReceived();
				break;
			}
		}
	}
	
	/**
	 * Membership changes need no action here; removal of this side is handled in onKicked.
	 */
	public void onMemberLeft(AVIMClient client,
			AVIMConversation conversation,
			List<String> members,
			String kickedBy){
		
	};
	
	public void onMemberJoined(AVIMClient client,
			AVIMConversation conversation,
			List<String> members,
			String invitedBy){
		
	};
	
	/**
	 * Being kicked is treated exactly like the peer passing: the countdown stops, the listener is
	 * told, and taPassMe is set.
	 */
	public void onKicked(AVIMClient client,
			AVIMConversation conversation,
			String kickedBy){
		MyLog.w(TAG, "conversation kicked");
		//被kick了
		if (counteDownTimer != null) {// 停止倒数
			counteDownTimer.cancel();
			counteDownTimer = null;
		}
		if(chatMessageCommingListener!=null){
			chatMessageCommingListener.callTaPassMe(true);
		}
		taPassMe=true;
	};
	
	public void onInvited(AVIMClient client,
			AVIMConversation conversation,
			String operator){
		MyLog.w(TAG, "conversation invited");
		// Adopts the invited conversation, replacing any current one.
		chat = conversation;
	};

	class MessageReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// The broadcast carries only this code (default -1); the objects for each event are
			// taken from the shared application map by fixed keys.
			int value = intent.getIntExtra("switch", -1);
			switch(value){
			case HNApplication.MSG_ONMESSAGE:
				// remove, not get, consumes each entry so a later broadcast cannot reuse stale
				// objects; a missing entry arrives as null.
				AVIMMessage message = (AVIMMessage) HNApplication.map.remove("onMessage message");
				AVIMConversation conversation = (AVIMConversation) HNApplication.map.remove("onMessage conversation");
				AVIMClient client = (AVIMClient) HNApplication.map.remove("onMessage client");
				onMessage(message, conversation, client);
				break;
			case HNApplication.MSG_ONMESSAGERECEIPT:
				AVIMMessage receiptMessage = (AVIMMessage) HNApplication.map.remove("onMessageReceipt message");
				AVIMConversation receiptConversation = (AVIMConversation) HNApplication.map.remove("onMessageReceipt conversation");
				AVIMClient receiptClient = (AVIMClient) HNApplication.map.remove("onMessageReceipt client");
				onMessageReceipt(receiptMessage, receiptConversation, receiptClient);
				break;
			case HNApplication.MSG_ONKICKED:
				AVIMClient kickClient = (AVIMClient) HNApplication.map.remove("onKicked client");
				AVIMConversation kickConversation = (AVIMConversation) HNApplication.map.remove("onKicked conversation");
				String kickedBy = (String) HNApplication.map.remove("onKicked kickedBy");
				onKicked(kickClient, kickConversation, kickedBy);
				break;
			case HNApplication.MSG_ONINVITED:
				AVIMClient inviteClient = (AVIMClient) HNApplication.map.remove("onInvited client");
				AVIMConversation inviteConversation = (AVIMConversation) HNApplication.map.remove("onInvited conversation");
				String operator = (String) HNApplication.map.remove("onInvited operator");
				onInvited(inviteClient, inviteConversation, operator);
				break;
			}
		}
		
	}
}
