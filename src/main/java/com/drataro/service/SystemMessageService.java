/*
 * Background service that polls the server through one Handler: system messages every 240 s, news
 * and com notifications 30 s after each reply, and a single update check shortly after creation.
 * Each system-message reply is split into JSON lines, and accepted messages are saved through
 * SystemMessageDBService and announced with a status-bar notification. Notification replies are
 * cached and announced by broadcast. A callnewsnotify broadcast restarts both notification polls
 * after 1 s, and onDestroy and callStop remove every pending runnable; the destroyed flag stops
 * replies that arrive later from rescheduling.
 */
package com.drataro.service;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.drataro.MyApplication;
import com.drataro.R;
import com.drataro.activities.MainActivity;
import com.drataro.activities.MessageActivity;
import com.drataro.cache.ComNotifyCacheHandler;
import com.drataro.cache.NewsNotifyCacheHandler;
import com.drataro.components.MyLog;
import com.drataro.domain.SystemMessage;
import com.drataro.network.NetworkUtil;
import com.drataro.network.UpdateUtil;
import com.drataro.result.CheckNew;

import java.util.Date;

public class SystemMessageService extends Service implements NetworkUtil.NetworkResultListener{
	
	/**
	 * Read from the database at the start of each poll and sent as sysidtop; stays 0 until the
	 * first poll runs.
	 */
	private int sysid;
	private SystemMessageDBService dbService;
	private MyUpdateUtil updateUtil;
	/**
	 * Every runnable is posted here, so they run one at a time on this handler's thread, and
	 * removeCallbacks on it cancels any of them.
	 */
	final Handler handler = new Handler();  
	private Runnable sysMsgRunnable = new Runnable(){
		@Override
		public void run() {
			MyLog.i("systemmessage", "systemmessage on run");
			// Re-read on every run so that messages saved since the previous poll raise the value
			// sent.
			sysid = dbService.getLatedMessageId();
			NetworkUtil networkUtil = new NetworkUtil(getApplicationContext(),NetworkUtil.REQUEST_SM);
			networkUtil.setNetworkResultListener(SystemMessageService.this);
			networkUtil.addParamsItem("id",""+MainActivity.id);
			networkUtil.setShowToast(false);
			networkUtil.addParamsItem("sysidtop",""+sysid);
			networkUtil.sendMessage();
			// Reposts itself before any reply arrives, so this poll repeats every 240000 ms (4
			// minutes) whether or not a request succeeds.
			handler.postDelayed(this, 240000);
			MyLog.i("systemmessage", "systemmessage on run end");
		}
	};
	private Runnable updateRunnable = new Runnable(){
		@Override
		public void run() {
			MyLog.i("systemmessageservice", "updateRunnable on run");
			// Posted only once from onCreate and never reposted, so the update check runs a single
			// time per service start.
			updateUtil = new MyUpdateUtil(getApplicationContext());
			updateUtil.checkNew();
			MyLog.i("systemmessage", "systemmessage on run end");
		}
	};
	private Runnable newsNotfiyRunnable = new Runnable(){
		@Override
		public void run() {
				NetworkUtil networkUtil = new NetworkUtil(getApplicationContext(), NetworkUtil.NEWSNOTIFY);
				// A separate listener, not the service, takes this reply, so the REQUEST_SM
				// handling in onNetworkResult never sees it.
				networkUtil.setNetworkResultListener(new NetworkUtil.NetworkResultListener() {
					
					@Override
					public void onNetworkResult(int type, Object res) {
						if (type == NetworkUtil.NEWSNOTIFY) {
							String str = (String)res;
							// An empty reply means nothing new: neither the cache nor the
							// broadcast is touched.
							if (str.length() > 0) {
								Intent i = new Intent("com.drataro.broadcast.newsnotify");
						        i.putExtra("notify", "notifies receipted.");
						        NewsNotifyCacheHandler.setNotifyCache(getApplicationContext(), str);
						        sendBroadcast(i);
							}
						}
						// Rescheduled after every reply, empty or not; the next poll starts only
						// after a callback, so a request that never calls back ends this chain.
						requestNotify(30000L);
					}
				});
				networkUtil.setShowToast(false);
				networkUtil.addParamsItem("id",""+MainActivity.id);
				networkUtil.sendMessage();
		}
	};
	private Runnable comNotfiyRunnable = new Runnable(){
		@Override
		public void run() {
				NetworkUtil networkUtil = new NetworkUtil(getApplicationContext(), NetworkUtil.COMNOTIFY);
				networkUtil.setNetworkResultListener(new NetworkUtil.NetworkResultListener() {
					
					@Override
					public void onNetworkResult(int type, Object res) {
						if (type == NetworkUtil.COMNOTIFY) {
							String str = (String)res;
							if (str.length() > 0) {
								// Same action and extra as the news poll, so a receiver learns
								// only that one of the two caches changed, not which.
								Intent i = new Intent("com.drataro.broadcast.newsnotify");
						        i.putExtra("notify", "notifies receipted.");
						        ComNotifyCacheHandler.setNotifyCache(getApplicationContext(), str);
						        sendBroadcast(i);
							}
						}
						requestComNotify(30000L);
					}
				});
				networkUtil.setShowToast(false);
				networkUtil.addParamsItem("id",""+MainActivity.id);
				networkUtil.sendMessage();
		}
	};
	private CallNewsNotifyReceiver receiver;
	private boolean destroyed = false;// 销毁后在途请求的回复不再重新排程
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	  @Override
	  public void onCreate() {
	    super.onCreate();
	    // Registers the instance with the application so other code can reach callStop.
	    MyApplication.getInstance().setSysService(this);
	    MyLog.e("systemmessage", "systemmessage on create");
	    receiver = new CallNewsNotifyReceiver();
	    IntentFilter filter = new IntentFilter("com.drataro.broadcast.callnewsnotify");
	    registerReceiver(receiver, filter);
	    dbService = new SystemMessageDBService(getApplicationContext());
	    // Math.random() is in [0, 1), so the first message poll waits 10000 to just under 20000
	    // ms; for example 0.37 gives 3700 + 10000 = 13700 ms.
	    long delay = (long)(Math.random()*10000.0)+10000L;

        MyLog.i("systemmessage", "systemmessage on sysid="+sysid);
        requestMessage(delay);
        // Update check and both notification polls start after 1 s, well before the first message
        // poll.
        update(1000);
        requestNotify(1000);
        requestComNotify(1000);
        MyLog.i("systemmessage", "systemmessage on create end");
	  }  

	  private void requestMessage(long delay){
		  // Unlike the notification helpers this has no destroyed check, because only the
		  // notification chains reschedule from network callbacks.
		  handler.postDelayed(sysMsgRunnable,delay);
	  }
	  private void requestNotify(long delay){
		  // After onDestroy a late reply reaches this check and schedules nothing.
		  if(!destroyed)
		  handler.postDelayed(newsNotfiyRunnable,delay);
	  }
	  private void requestComNotify(long delay){
		  if(!destroyed)
		  handler.postDelayed(comNotfiyRunnable,delay);
	  }
	  private void update(long delay){
		  handler.postDelayed(updateRunnable,delay);
	  }

	@Override
	public void onNetworkResult(int type, Object res) {
		if(type == NetworkUtil.REQUEST_SM){
			String results = (String)res;
			// 每行一条JSON格式的系统消息
			String[] resultArray = results.split("\n");
			Gson gson = new Gson();
			SystemMessage sm;
			for(int i=0;i<resultArray.length;i++){
				try {
					sm = gson.fromJson(resultArray[i], SystemMessage.class);
					// Gson returns null for a blank line, which the null check skips; only
					// messages whose code is 1 are stored and announced.
					if(sm != null && sm.code == 1){
						// msgDecode runs before the save, so whatever it changes on sm is what
						// gets stored.
						sm.msgDecode();
						dbService.saveSystemMessage(sm);
						Notification n = new Notification(R.drawable.logo_dog_small,"系统消息",new Date().getTime());
						Intent intent = new Intent(this,MessageActivity.class); 
						// Request code and notification id are both the fixed 101, so each new
						// message replaces the previous notification instead of adding another.
						PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(),101 , intent, 0);
						n.setLatestEventInfo(getApplicationContext(), "系统消息", "", contentIntent);
						n.defaults = Notification.DEFAULT_LIGHTS;
						// FLAG_AUTO_CANCEL removes the notification once it is tapped and
						// MessageActivity opens.
						n.flags = Notification.FLAG_AUTO_CANCEL; 
						NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
						nm.notify(101, n);
					}
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	  @Override
	  public void onDestroy() {
		 MyLog.e("SystemMessageService", "onDestroy");
		 NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		 // Clears this service's notifications before the pending polls are removed.
		 nm.cancelAll();
		 handler.removeCallbacks(updateRunnable);
		 handler.removeCallbacks(newsNotfiyRunnable);
		 handler.removeCallbacks(comNotfiyRunnable);
		 handler.removeCallbacks(sysMsgRunnable);
		 // Matches the registerReceiver call in onCreate.
		 unregisterReceiver(receiver);
		 // Set after the callbacks are removed, so a reply still in flight calls requestNotify or
		 // requestComNotify and nothing is scheduled.
		 destroyed = true;
	    super.onDestroy();
	  }
	  
	  @Override
	  public boolean stopService(Intent name) {
	    return super.stopService(name);
	  }
	  
	  
	  /**
	   * Removes pending polls at once, then leaves unregistering the receiver and setting
	   * destroyed to onDestroy, which runs once the service stops.
	   */
	  public void callStop(){
		  MyLog.e("SystemMessageService", "callstop");
		  NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		  nm.cancelAll();
		  handler.removeCallbacks(updateRunnable);
		  handler.removeCallbacks(newsNotfiyRunnable);
		  handler.removeCallbacks(comNotfiyRunnable);
		  handler.removeCallbacks(sysMsgRunnable);
		  SystemMessageService.this.stopSelf();
	  }
	  
	  private class MyUpdateUtil extends UpdateUtil{
			public MyUpdateUtil(Context context) {
				super(context);
			}

			@Override
			public void needToUpdate(final CheckNew checkNew) {
				// Built on the application context because a service has no activity window to
				// host the dialog.
				final AlertDialog dlg = new AlertDialog.Builder(getApplicationContext()).create();
				// 从服务中弹出对话框需要系统级窗口类型
				dlg.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
				// AlertDialog installs its own layout when first shown, so setContentView after
				// show replaces it with dialog_update and the views below can be found.
				dlg.show();
				Window window = dlg.getWindow();
				window.setContentView(R.layout.dialog_update);
				TextView tv = (TextView) window.findViewById(R.id.dialog_update_content);
				tv.setText(checkNew.getDecodedNews());
				Button button = (Button)window.findViewById(R.id.dialog_update);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						UpdateUtil updateUtil = new MyUpdateUtil(getApplicationContext());
						// The version goes into both the query and the file name; version 12 saves
						// as drataro_12.apk.
						updateUtil.download("http://updates.example/apps/index.php?version="+checkNew.version, "drataro_"+checkNew.version+".apk");
						dlg.dismiss();
					}
				});
				button = (Button)window.findViewById(R.id.dialog_update_cancle);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dlg.dismiss();
					}
				});
			}

			@Override
			public void noNeedToUpdate() {
			}
			@Override
			public void requestFailed() {
			}
			
		}
	  
	  private class CallNewsNotifyReceiver extends BroadcastReceiver {

	        /**
	         * 收到广播后立即重新请求通知
	         */
	        @Override
	        public void onReceive(Context context, Intent intent) {
	        	// Pending runs are removed before reposting, so each chain keeps at most one
	        	// queued run instead of gaining a second.
	        	handler.removeCallbacks(newsNotfiyRunnable);
	        	handler.removeCallbacks(comNotfiyRunnable);
	        	requestNotify(1000);
	        	requestComNotify(1000);
	        }
	    }
}
