/*
 * Holds the process-wide LeanCloud session. onCreate initializes the SDK, restores the cached user
 * and installs the IM handlers, which pass events to the rest of the app as broadcasts on
 * com.drataro.broadcast.messagecomming. The Intent carries only an event code in "switch", so each
 * handler first stores the event's objects in the static map under keys such as "onMessage
 * message", and receivers read them from there. Exit state lives in exitFlag and is announced on
 * com.drataro.broadcast.exit. The instance, user, userId and IM client are static, so every caller
 * sees the same values.
 */
package com.drataro;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMConversationEventHandler;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.AVIMMessageHandler;
import com.avos.avoscloud.im.v2.AVIMMessageManager;
import com.drataro.activities.MainActivity;
import com.drataro.components.MyLog;
import com.drataro.service.ExitService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Application-wide setup: LeanCloud initialization and IM message/conversation handlers.
 */
public class HNApplication extends Application {

	/**
	 * Values for exitFlag. setExitFlag broadcasts com.drataro.broadcast.exit only for PASS (extra
	 * "exit" = 0) and EXIT (extra "exit" = 1). It never broadcasts for CANCEL.
	 */
	private static final String TAG = "HNApplication";

	public static final int EXITFLAG_CANCEL=0;
	public static final int EXITFLAG_PASS=1;
	public static final int EXITFLAG_EXIT=2;

	private static HNApplication instance;
	private static AVUser user;
	private static String userId;
	/**
	 * Starts as CANCEL; setExitFlag stores any int, even one outside 0 to 2, and getExitFlag
	 * returns it unchanged.
	 */
	private int exitFlag=EXITFLAG_CANCEL;

    @Override
    public void onCreate() {
    	super.onCreate();
    	// Set first so getInstance already works for anything the rest of onCreate triggers.
    	instance = this;
    	// The map must exist before the handlers are registered below, because the message,
    	// receipt, kicked and invited callbacks all write into it.
    	map = new HashMap<String, Object>();
        //初始化参数依次为 this, AppId, AppKey
    	AVOSCloud.initialize(this,"YOUR_APP_ID","YOUR_APP_KEY");
        // Restores the session cached by the SDK; userId stays null when no one is logged in,
        // which makes getAVUser return null.
        user=AVUser.getCurrentUser();
        if(user!=null){
        	userId=user.getObjectId();
        }
        AVIMMessageManager.registerDefaultMessageHandler(new CustomMessageHandler());
        AVIMMessageManager.setConversationEventHandler(new CustomConversationHandler());
        // Holds messages that arrive while MainActivity.chatMessageService is null; nothing in
        // this class reads or drains it.
        unreadMessages=new ArrayList<AVIMMessage>();
    }
    
    public static HNApplication getInstance(){
    	return instance;
    }
    
    public int getExitFlag(){
    	MyLog.w(TAG, "getExitFlag = "+exitFlag);
    	return exitFlag;
    }
    
    public void setExitFlag(int flag){
    	MyLog.w(TAG, "setExitFlag = "+flag);
    	// The flag is stored before any broadcast is sent, so a receiver that calls getExitFlag
    	// already sees the new value.
    	this.exitFlag=flag;
    	Intent intent;
    	switch(flag){
    	case EXITFLAG_CANCEL:
    		break;
    	case EXITFLAG_PASS:
    		intent=new Intent("com.drataro.broadcast.exit");
    		intent.putExtra("exit", 0);
    		this.sendBroadcast(intent);
    		break;
    	case EXITFLAG_EXIT:
    		intent=new Intent("com.drataro.broadcast.exit");
    		intent.putExtra("exit", 1);
    		this.sendBroadcast(intent);
    		break;
    	}
    }
    
    public void startExitService(){
    	Intent intent=new Intent(getApplicationContext(),ExitService.class);
    	startService(intent);
    }

	public AVUser getAVUser() {
		// Both must be set: for example, after setUser(null) the old userId remains, but user is
		// null, so this still returns null.
		if(this.user==null||this.userId==null){
			return null;
		}
		return user;
	}
	
	public void setUser(AVUser user){
		this.user=user;
		// A null user leaves userId as it was; it is not cleared.
		if(user!=null){
			userId=user.getObjectId();
		}
	}

	public AVIMClient getClient() {
		return imClient;
	}

	public void setClient(AVIMClient client) {
		this.imClient = client;
	}

	/**
	 * Event codes sent as the "switch" extra. MSG_ONMEMBERLEFT and MSG_ONMEMBERJOINED are not sent
	 * by the handlers here, because those callbacks are empty.
	 */
	public static final int MSG_ONMESSAGE=0;
	public static final int MSG_ONMESSAGERECEIPT=1;
	public static final int MSG_ONMEMBERLEFT=2;
	public static final int MSG_ONMEMBERJOINED=3;
	public static final int MSG_ONKICKED=4;
	public static final int MSG_ONINVITED=5;
	public static boolean clientOpened=false;
	/**
	 * Handoff area between the handlers and the broadcast receivers. A new event of the same kind
	 * overwrites the earlier entries under its keys, so the map holds only the latest one.
	 */
	public static Map<String,Object> map;
	public List<AVIMMessage> unreadMessages;

	private static AVIMClient imClient;

	class CustomMessageHandler extends AVIMMessageHandler {
        @Override
        public void onMessage(AVIMMessage message, AVIMConversation conversation, AVIMClient client) {
        	// With no chat service running, the message is only queued and no broadcast goes out;
        	// otherwise it travels through the map and a MSG_ONMESSAGE broadcast.
        	if(MainActivity.chatMessageService==null){
        		MyLog.w(TAG, "new offline message comming");
        		unreadMessages.add(message);
        	}
    		else{
    			MyLog.w(TAG, "new message comming");
    			map.put("onMessage message", message);
				map.put("onMessage conversation", conversation);
				map.put("onMessage client", client);
				Intent intent=new Intent("com.drataro.broadcast.messagecomming");
				intent.putExtra("switch", MSG_ONMESSAGE);
				HNApplication.this.sendBroadcast(intent);
    		}
        }

        @Override
        public void onMessageReceipt(AVIMMessage message, AVIMConversation conversation, AVIMClient client) {
        	// Unlike onMessage, receipts are broadcast whether or not the chat service exists.
        	map.put("onMessageReceipt message", message);
			map.put("onMessageReceipt conversation", conversation);
			map.put("onMessageReceipt client", client);
			Intent intent=new Intent("com.drataro.broadcast.messagecomming");
			intent.putExtra("switch", MSG_ONMESSAGERECEIPT);
			HNApplication.this.sendBroadcast(intent);
        }
    }
	
    class CustomConversationHandler extends AVIMConversationEventHandler {
    	public Context gContext=null;
    	@Override
        public void onMemberLeft(AVIMClient client, AVIMConversation conversation, List<String> members, String kickedBy) {
        }
        @Override
        public void onMemberJoined(AVIMClient client, AVIMConversation conversation, List<String> members, String invitedBy) {
        }

        @Override
        public void onKicked(AVIMClient client, AVIMConversation conversation, String kickedBy) {
        	map.put("onKicked client", client);
			map.put("onKicked conversation", conversation);
			map.put("onKicked kickedBy", kickedBy);
			Intent intent=new Intent("com.drataro.broadcast.messagecomming");
			intent.putExtra("switch", MSG_ONKICKED);
			HNApplication.this.sendBroadcast(intent);
        	MyLog.w(TAG, "conversation kicked");
        }

        @Override
        public void onInvited(AVIMClient client, AVIMConversation conversation, String operator) {
        	MyLog.w(TAG, "conversation invited");
        	map.put("onInvited client", client);
			map.put("onInvited conversation", conversation);
			map.put("onInvited operator", operator);
        	Intent intent=new Intent("com.drataro.broadcast.messagecomming");
			intent.putExtra("switch", MSG_ONINVITED);
			HNApplication.this.sendBroadcast(intent);
        }
    }

}
