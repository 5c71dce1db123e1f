package com.drataro.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.drataro.MyApplication;
import com.drataro.R;
import com.drataro.cache.ComNotifyCacheHandler;
import com.drataro.cache.NewsNotifyCacheHandler;
import com.drataro.components.MyLog;
import com.drataro.domain.PublicMessage;
import com.drataro.domain.TimeCounter;
import com.drataro.domain.User;
import com.drataro.network.LogoutUtil;
import com.drataro.network.NetworkUtil;
import com.drataro.result.ComResultNotify;
import com.drataro.result.ResultNotify;
import com.drataro.result.UserResult;
import com.drataro.service.ChatMessageService;
import com.drataro.service.SystemMessageService;
import com.drataro.service.UserMessageDBService;
import com.viewpagerindicator.TabPageIndicator;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

/**
 * Silences the lint warning for toUpperCase() without a Locale in the page titles.
 */
@SuppressLint("DefaultLocale")
public class MainActivity extends FragmentActivity implements
		View.OnLayoutChangeListener, NetworkUtil.NetworkResultListener {

	public final static String host = "app.example";
	public final static String version = "1.6.1";
	public final static boolean DEBUG = false;
	
	public static User user;
	public static UserMessageDBService userDBService;
	public static boolean isCloudLoged = false;
	public static boolean isCloudLogging = false;
	public static int id;
	private static int status;

	public static ChatMessageService chatMessageService;
	public static String email;
	public static String taEmail;
	public static String passwd;
	public static String poemAddr;
	public static String session, cookie;
	public static TimeCounter timeCounter;
	private static MatchFragment2 matchFragment;
	private static StatusChangeListener statusChangeListener;

	private NewsNotifyReceiver mNewsNotifyReceiver;

	public static boolean statusChange = false;

	public static final int ACTIVITYRESULT_2FRAGMENT2 = 0;
	public static final int ACTIVITYRESULT_PUBLISHNEWS = 1;
	public static final int ACTIVITYRESULT_COMMENTNEWS = 2;

	private static final String[] CONTENT = new String[] { "聊天", "广场" };
	private ViewPager pager;
	private ImageView menuButton, unreadDot;
	private View titleView;
	private boolean toTop = false;

	ArrayList<Fragment> viewList;
	private static Fragment1 layout1;

	private MyServiceConnection messageServiceConnection;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Statics are restored before super.onCreate, which recreates the saved fragments. Those
		// fragments and initialUser below then see the restored id, status and user.
		if (savedInstanceState != null) {
			restoreInstanceState(savedInstanceState);
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		MyApplication.getInstance().addActivity(this);

		userDBService = new UserMessageDBService(getApplicationContext());

		initialUser();

		// 一秒内双击标题栏回到顶部
		titleView = findViewById(R.id.mainTitleLayout);
		// Two clicks within one second scroll layout1 to the top. The first click arms toTop, and
		// a 1000 ms timer disarms it.
		titleView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (toTop) {
					layout1.toTop();
					toTop = false;
				} else {
					toTop = true;
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {

						public void run() {
							toTop = false;
						}
					}, 1000L);
				}
			}
		});

		// 标题菜单按纽
		menuButton = (ImageView) findViewById(R.id.mainTitleMenuButton);
		// Hidden at start because the pager opens on page 0.
		menuButton.setVisibility(View.INVISIBLE);

		// 未读消息点
		unreadDot = (ImageView) findViewById(R.id.unread_dot);

		// 页面选择显示
		UnderlinePageIndicator underlinePageIndicator = (UnderlinePageIndicator) findViewById(R.id.underline);

		// 滑动页面initial
		pager = (ViewPager) findViewById(R.id.navigationpage);
		viewList = new ArrayList<Fragment>();

		// A recreated activity gets back the pager's fragments under the pager's tags, and the pager
		// shows those, so the fields must point at them rather than at new ones.
		Fragment restored = getSupportFragmentManager().findFragmentByTag(
				"android:switcher:" + R.id.navigationpage + ":1");
		layout1 = restored != null ? (Fragment1) restored : new Fragment1();
		layout1.setMainActivity(this);

		restored = getSupportFragmentManager().findFragmentByTag(
				"android:switcher:" + R.id.navigationpage + ":0");
		matchFragment = restored != null ? (MatchFragment2) restored : new MatchFragment2();

		viewList.add(matchFragment);
		viewList.add(layout1);

		FragmentPagerAdapter adapter = new GoogleMusicAdapter(
				getSupportFragmentManager());
		TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);

		pager.setAdapter(adapter);
		indicator.setViewPager(pager);
		underlinePageIndicator.setViewPager(pager);
		underlinePageIndicator.setFades(false);

		// Page changes come from the underline indicator, which takes over the pager's listener in
		// setViewPager and forwards the callbacks to this one.
		underlinePageIndicator
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					public void onPageSelected(int arg0) {
						MyLog.i("onpagechangelistener", "onpageSelected arg0="
								+ arg0);
						// Page 0 is the match fragment and page 1 is layout1. The menu button acts
						// only on page 1, so it is shown only there.
						switch (arg0) {
						case 0:
							menuButton.setVisibility(View.INVISIBLE);
							break;
						case 1:
							menuButton.setVisibility(View.VISIBLE);
							break;

						default:
							break;
						}
					}

					public void onPageScrolled(int arg0, float arg1, int arg2) {

					}

					public void onPageScrollStateChanged(int arg0) {

					}
				});

		initialChat();

		Intent newsService = new Intent(this, SystemMessageService.class);
		startService(newsService);

		statusChangeListener = matchFragment;
	}

	private void initialUser() {
		// id must already hold the current user's id. When the stored record is not legal, a
		// MYPROFILE_READ request fetches the profile, and onNetworkResult stores it.
		user = userDBService.findUserMessage(id);
		if (!user.isLegal()) {
			NetworkUtil networkUtil = new NetworkUtil(getApplicationContext(),
					NetworkUtil.MYPROFILE_READ);
			networkUtil.setNetworkResultListener(this);
			networkUtil.addParamsItemEncoded("id", "" + id);
			networkUtil.addParamsItemEncoded("type", "" + 0);
			networkUtil.sendMessage();
		}

	}

	private void initialChat() {
		MyLog.i("service", "start service");
		Intent intent = new Intent();
		intent.setClass(this, ChatMessageService.class);
		messageServiceConnection = new MyServiceConnection();

		// Starting the service before binding keeps it running after this activity unbinds. A
		// service that is only bound would stop then.
		startService(new Intent(this, ChatMessageService.class));
		this.bindService(intent, messageServiceConnection, Context.BIND_AUTO_CREATE);
	}

	public void titleButton(View v) {
		Intent intent = new Intent(getApplicationContext(),
				SettingActivity.class);
		startActivityForResult(intent, 3);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
	}

	public void menuButton(View v) {
		switch (pager.getCurrentItem()) {

		case 0:
			break;
		case 1:
			Intent intent = new Intent(getApplicationContext(),
					PublishPublicMessageActivity.class);
			startActivityForResult(intent, 3);
			overridePendingTransition(R.anim.right_to_center,
					R.anim.center_to_left);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		MyLog.i("onActivityResult", requestCode + " " + resultCode);
		// Request 0 is ignored. Every other request, including the 3 used by the buttons here, is
		// dispatched by resultCode. RESULT_CANCELED (0) and RESULT_OK (-1) reach the inner default
		// and do nothing.
		switch (requestCode) {
		case ACTIVITYRESULT_2FRAGMENT2:
			break;
		default:
			switch (resultCode) {
			case ACTIVITYRESULT_PUBLISHNEWS:
				PublicMessage publicMessage = new PublicMessage();
				// Result codes 1 and 2 require a non-null data intent.
				publicMessage.setContent(data.getStringExtra("content"));
				publicMessage.setId(data.getIntExtra("id", 0));
				publicMessage.setSex(data.getIntExtra("sex", -1));
				MyLog.i("onActivityResult", data.getIntExtra("sex", -1) + "");
				// The timestamp is the local clock at return, not a value from the result.
				publicMessage.setIntime((new Date()).getTime());
				publicMessage.setUid(id);

				layout1.onPublicMessageChange(publicMessage);
				break;
			case ACTIVITYRESULT_COMMENTNEWS:
				// A missing position arrives as -1 and is passed on unchanged.
				int position = data.getIntExtra("position", -1);
				MyLog.i("onActivityResult", "position=" + position);
				layout1.onNewsItemFresh(position);
				break;

			default:
				break;
			}
			break;
		}

	}

	public void onLayoutChange(View v, int left, int top, int right,
			int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		ViewPager viewpager = (ViewPager) v;
		MyLog.i("onLayoutChange", "" + viewpager.getCurrentItem());
		switch (viewpager.getCurrentItem()) {
		case 0:
			menuButton.setVisibility(View.INVISIBLE);
			break;
		case 1:
			menuButton.setVisibility(View.VISIBLE);

		default:
			break;
		}

	}

	class GoogleMusicAdapter extends FragmentPagerAdapter {
		public GoogleMusicAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Keep the same order as the CONTENT titles: index 0 is matchFragment, 1 is layout1.
			return position == 0 ? matchFragment : layout1;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The modulo keeps any position inside CONTENT. toUpperCase leaves these titles
			// unchanged.
			return CONTENT[position % CONTENT.length].toUpperCase();
		}

		@Override
		public int getCount() {
			return CONTENT.length;
		}
	}

	@SuppressLint("DefaultLocale")
	class MyFragmentPagerAdapter extends FragmentPagerAdapter {
		public MyFragmentPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public Fragment getItem(int arg0) {
			MyLog.i("mynotify", "mynotify");
			return viewList.get(arg0);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return CONTENT[position % CONTENT.length].toUpperCase();
		}

		@Override
		public int getCount() {
			return CONTENT.length;
		}
	}

	private boolean isexiting = false;

	// 一秒内连按两次返回键退出
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		MyLog.w("MainActivity", "onKeyDown start Service");
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			final Handler handler = new Handler();
			final Runnable runnable = new Runnable() {

				public void run() {
					isexiting = false;
				}
			};
			if (isexiting == false) {
				isexiting = true;
				Toast.makeText(getApplicationContext(), "再按一次退出",
						Toast.LENGTH_SHORT).show();
				handler.removeCallbacks(runnable);
				handler.postDelayed(runnable, 1000);
			} else {
				// In this one state the exit waits for a dialog. Confirming sends request PASS_TA with
				// type "2", drops the partner from the chat service and stops the match fragment.
				// Only then does it log out and exit the application.
				if (MainActivity.getStatus() == 1
						&& getMatchFragment().getMatchStatus() == MatchFragment2.MATCHSTATUS_CHAT) {
					final AlertDialog dlg = new AlertDialog.Builder(this)
							.create();
					// The custom layout is set only after show(), because the dialog installs its
					// own content when first shown and would replace one set earlier.
					dlg.show();
					Window window = dlg.getWindow();
					window.setContentView(R.layout.dialog_status1chatting_exit);

					Button confirm = (Button) window
							.findViewById(R.id.dialog_chatting_confirm);
					Button cancel = (Button) window
							.findViewById(R.id.dialog_chatting_cancle);

					confirm.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							NetworkUtil networkUtil = new NetworkUtil(
									getApplicationContext(),
									NetworkUtil.PASS_TA);
							networkUtil
									.setNetworkResultListener(MainActivity.this);
							networkUtil.addParamsItem("id", id + "");
							networkUtil.addParamsItem("type", "2");
							networkUtil.sendMessage();

							chatMessageService.removeTa();

							dlg.dismiss();
							handler.removeCallbacks(runnable);

							matchFragment.callOnStop();
							LogoutUtil.logout(MainActivity.this);
							MyApplication.getInstance().exit();
						}
					});

					cancel.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							dlg.dismiss();
						}
					});
					return true;
				} else {
					handler.removeCallbacks(runnable);

					matchFragment.callOnStop();
					LogoutUtil.logout(this);

				}
				return super.onKeyDown(keyCode, event);
			}
		}
		// The first back press and all other keys return here without calling super, so no default
		// handling runs for them.
		return false;
	}

	@Override
	public void finish() {
		super.finish();
		MyLog.e("MainActivity", "finish");
		// Both finish() and onDestroy() unbind. The second call throws IllegalArgumentException
		// for a connection that is no longer registered, and it is caught.
		try {
			this.unbindService(messageServiceConnection);
		} catch (IllegalArgumentException e) {

			e.printStackTrace();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		MyLog.w("onRestoreInstanceState", "onRestoreInstanceState");
		restoreInstanceState(savedInstanceState);
		MyLog.w("onRestoreInstanceState", "status=" + status);
		MyLog
				.w("onRestoreInstanceState", "save="
						+ savedInstanceState.getInt("save"));
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void restoreInstanceState(Bundle savedInstanceState) {
		// Keys must match those written in onSaveInstanceState. "isSmackLoged" is the stored key
		// for isCloudLoged.
		isCloudLoged = savedInstanceState.getBoolean("isSmackLoged");
		id = savedInstanceState.getInt("id");
		// Going through setStatus also raises statusChange on every restore.
		setStatus(savedInstanceState.getInt("status"));
		email = savedInstanceState.getString("email");
		passwd = savedInstanceState.getString("passwd");
		taEmail = savedInstanceState.getString("taEmail");
		poemAddr = savedInstanceState.getString("poemAddr");
		session = savedInstanceState.getString("session");
		cookie = savedInstanceState.getString("cookie");

		// After process death timeCounter is null, so it is created before being filled. resetMark
		// runs after all its fields are set.
		if (MainActivity.timeCounter == null) {
			MainActivity.timeCounter = new TimeCounter();
		}
		timeCounter.setMode(savedInstanceState.getInt("timecounter_mode"));
		timeCounter.setSystemCalendar(savedInstanceState
				.getLong("timecounter_systemtime"));
		timeCounter.setFinalTimeListByArray(savedInstanceState
				.getLongArray("timecounter_finaltimelist"));
		timeCounter.resetMark();

		user = new User(savedInstanceState.getBundle("user"));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		MyLog.w("onSaveInstanceState", "onSaveInstanceState");
		outState.putBoolean("isSmackLoged", isCloudLoged);
		outState.putInt("id", id);
		outState.putInt("status", status);
		outState.putString("email", email);
		outState.putString("passwd", passwd);
		outState.putString("taEmail", taEmail);
		outState.putString("poemAddr", poemAddr);
		outState.putString("session", session);
		outState.putString("cookie", cookie);
		// timeCounter and user must be non-null when state is saved.
		outState.putInt("timecounter_mode", timeCounter.getMode());
		outState.putLong("timecounter_systemtime", timeCounter
				.getSystemcCalendar().getTimeInMillis());
		outState.putLongArray("timecounter_finaltimelist", timeCounter
				.getFinalTimeListToArray());
		outState.putBundle("user", user.getSaveBundle());
		MyLog.w("onSaveInstanceState", "status=" + status);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Registered once, on the first resume; onDestroy unregisters it.
		if (mNewsNotifyReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.drataro.broadcast.newsnotify");
			mNewsNotifyReceiver = new NewsNotifyReceiver();
			registerReceiver(mNewsNotifyReceiver, intentFilter);
		}

		// Notices cached while paused light the dot on resume. Both caches are checked, and the
		// dot is hidden when both are empty.
		notifyNewsComming();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MyLog.e("MainActivity", "onDestroy");
		try {
			this.unbindService(messageServiceConnection);
		} catch (IllegalArgumentException e) {

		}
		unregisterReceiver(mNewsNotifyReceiver);
	}

	private class NewsNotifyReceiver extends BroadcastReceiver {
		public NewsNotifyReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// The broadcast's content is not read. Both caches are checked again, and the dot is
			// hidden when both are empty.
			notifyNewsComming();
		}
	}

	public static interface StatusChangeListener {
		public void onStatusChange(int status);
	}

	public static int getStatus() {
		return status;
	}

	/**
	 * Only flags the change. Listeners are notified through callStatusChanged.
	 */
	public static void setStatus(int status) {
		MainActivity.status = status;
		MainActivity.statusChange = true;
	}

	public static void callStatusChanged() {
		// Does nothing until onCreate has set the listener.
		if (statusChangeListener != null) {
			MyLog.i("MainActivity", "callStatusChanged");
			statusChangeListener.onStatusChange(status);
		}
	}

	public static MatchFragment2 getMatchFragment() {
		return matchFragment;
	}

	@Override
	public void onNetworkResult(int type, Object res) {
		// Every network result is treated as a String. Only MYPROFILE_READ is acted on.
		String result = (String) res;
		switch (type) {
		case NetworkUtil.MYPROFILE_READ:
			UserResult res0 = NetworkUtil.parseByGson(result,
					UserResult.class);
			// Only code 1 replaces the user. The local id is put on the downloaded user before it
			// overwrites the static user and the database row.
			if (res0.getCode() == 1) {
				User user = res0.getURLDecodedUser();
				user.setId(id);
				MainActivity.user = user;
				MyLog.i("profiledownload", MainActivity.user.toString());
				MainActivity.userDBService.updateUserMessage(MainActivity.user);
			}
		}
	}

	private void notifyNewsComming() {
		LinkedList<ResultNotify> list0 = NewsNotifyCacheHandler
				.getNotifyCache(getApplicationContext());
		LinkedList<ComResultNotify> list1 = ComNotifyCacheHandler
				.getNotifyCache(getApplicationContext());
		if (list0 != null && list0.size() > 0) {
			unreadDot.setVisibility(View.VISIBLE);
		} else if (list1 != null && list1.size() > 0) {
			unreadDot.setVisibility(View.VISIBLE);
		} else
			notifyNewsCommingUndo();
	}

	private void notifyNewsCommingUndo() {
		unreadDot.setVisibility(View.INVISIBLE);
	}

	private class MyServiceConnection implements ServiceConnection {
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Works only with the service's in-process LocalBinder.
			MainActivity.chatMessageService = ((ChatMessageService.LocalBinder) service)
					.getService();
			MyLog.e("ImageViewActivity", "onServiceConnected()");
		}

		public void onServiceDisconnected(ComponentName name) {
			// Callers of chatMessageService must allow for null after a disconnect.
			MainActivity.chatMessageService = null;
			MyLog.e("info", "Service Connection Filed");
		}

	}
}
