/*
 * Runs as a background Service that logs the user out, either when it receives an exit broadcast
 * or by polling the application's exit flag. onCreate registers a receiver that requires a
 * permission and schedules the polling Runnable on the handler. Each poll either reposts itself or
 * hands off to passExit or exit. passExit tells the server the user is leaving, clears cached chat
 * messages when that succeeds, and then calls exit. exit closes the cloud messaging client and
 * sends a logout request, and the service stops when the logout reply arrives or after repeated
 * cancel polls.
 */
package com.drataro.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.drataro.HNApplication;
import com.drataro.activities.MainActivity;
import com.drataro.components.MyLog;
import com.drataro.network.NetworkUtil;
import com.drataro.result.Result;

public class ExitService extends Service {
	private static final String TAG = "ExitService";
	private ExitBroadCast exitBroadCast;
	HNApplication application;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		MyLog.w(TAG, "ExitService onCreate");

		IntentFilter filter = new IntentFilter("com.drataro.broadcast.exit");
		exitBroadCast = new ExitBroadCast();
		// 只接收持有本应用签名权限的发送者（即本应用）的退出广播
		this.registerReceiver(exitBroadCast, filter, "com.drataro.permission.EXIT", null);

		// 延时检查应用的退出标志位。
		handler.postDelayed(runnable, 1000);
		// The Runnable reads application when it runs, not when it is posted. It runs on the same
		// main looper only after onCreate returns, so assigning the field after the post still
		// works.
		application= (HNApplication) getApplication();
	}

	@Override
	public void onDestroy() {

		MyLog.w(TAG, "onDestroy");
		super.onDestroy();
	}

	/**
	 * Built with the no-argument constructor, so it is bound to the looper of the thread that
	 * creates the service. It runs the polling Runnable and also receives the stop message.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// -1 表示停止本服务
			switch (msg.what) {
			case -1:
				stopSelf();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Counts the polls that saw EXITFLAG_CANCEL; the shown code only ever increments it.
	 */
	int cancelCounter = 0;
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			// EXITFLAG_CANCEL: 取消, EXITFLAG_PASS: 离开, EXITFLAG_EXIT: 退出
			switch (application.getExitFlag()) {
			case HNApplication.EXITFLAG_CANCEL:
				MyLog.w(TAG, "EXITFLAG_CANCEL + cancelCounter=" + cancelCounter);
				// The first poll runs at 1 s and later polls every 3 s, so the counter reads 0, 1,
				// 2 and 3 at about 1, 4, 7 and 10 s. The stop message is first sent on the fourth
				// cancel poll, about 10 s after creation.
				if (cancelCounter > 2) {
					handler.sendEmptyMessage(-1);
				}
				handler.postDelayed(runnable, 3000);
				cancelCounter++;
				break;
			// The PASS and EXIT branches do not repost the Runnable, so polling ends once either
			// is handled; any other flag value also ends polling.
			case HNApplication.EXITFLAG_PASS:
				MyLog.w(TAG, "EXITFLAG_PASS");
				passExit();
				break;
			case HNApplication.EXITFLAG_EXIT:
				MyLog.w(TAG, "EXITFLAG_EXIT");
				exit();
				break;
			}
		}
	};

	/**
	 * 网络退出方法：通知服务器离开，成功后清空聊天缓存，然后完全退出。
	 * 
	 */
	public void passExit() {
		MyLog.w(TAG, "passExit");
		NetworkUtil networkUtil = new NetworkUtil(getApplicationContext(),
				NetworkUtil.PASS_TA);
		networkUtil
				.setNetworkResultListener(new NetworkUtil.NetworkResultListener() {

					@Override
					public void onNetworkResult(int interfaceType, Object result) {
						if (result != null
								&& interfaceType == NetworkUtil.PASS_TA) {
							String result_json = (String) result;
							// The JSON reply is mapped onto Result, and only a code of 1 triggers
							// clearing the chat cache.
							Result result_obj = NetworkUtil.parseByGson(
									result_json, Result.class);
							if (result_obj.getCode() == 1) {
								MyLog.w(TAG, "pass success");

								// 删除在线dbhandler缓存数据
								ChatMessageDBService dbService = new ChatMessageDBService(
										getApplicationContext());
								dbService.deleteAll();
							}
						}
					}
				});
		networkUtil.addParamsItem("id", "" + MainActivity.id);
		networkUtil.addParamsItem("type", "" + 2);
		networkUtil.setShowToast(false);
		// exit() is called straight after sending, with no check of the leave result, so the
		// logout is attempted whether or not the leave request succeeds.
		networkUtil.sendMessage();
		
		// 退出chatmessageservice
		MainActivity.chatMessageService.removeTa();
		// 完全退出。
		exit();
	}

	/**
	 * 完全退出时调用的方法 退出云通信，并向服务器注销
	 */
	public void exit() {
		MyLog.w(TAG, "exit");
		// 云通信服务
		AVIMClient client = AVIMClient.getInstance(MainActivity.email);
		// Closing reports through a callback. isCloudLoged is cleared only when the close
		// succeeds, and the logout request below is sent without waiting for it.
		client.close(new AVIMClientCallback() {

			@Override
			public void done(AVIMClient imClient, AVException e) {
				if (e == null) {
					MainActivity.isCloudLoged = false;
				}
			}
		});

		// 向服务器注销本登录
		NetworkUtil networkUtil = new NetworkUtil(getApplicationContext(),
				NetworkUtil.LOGOUT);
		networkUtil
				.setNetworkResultListener(new NetworkUtil.NetworkResultListener() {

					@Override
					public void onNetworkResult(int interfaceType, Object result) {
						if (result != null
								&& interfaceType == NetworkUtil.LOGOUT) {
							MyLog.w(TAG, "logout successful");
							// The service stops only after a non-null logout reply; if no reply
							// comes, it keeps running.
							stopSelf();
						}
					}
				});
		networkUtil.addParamsItem("id", "" + MainActivity.id);
		networkUtil.addParamsItem("email", MainActivity.email);
		networkUtil.addParamsItem("sex", "" + MainActivity.user.getGender());
		
		
		networkUtil.sendMessage();

	}

	private class ExitBroadCast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra defaults to 1, so a bare exit broadcast does a full exit. A value of
			// 0 leaves first, and other values are ignored.
			int exitFlag = intent.getIntExtra("exit", 1);
			switch (exitFlag) {
			case 0:
				passExit();
				break;
			case 1:
				exit();
				break;
			default:
				break;
			}
		}
	}
}
