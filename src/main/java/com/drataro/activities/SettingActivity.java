package com.drataro.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.drataro.MyApplication;
import com.drataro.R;
import com.drataro.cache.NotifyCacheHandler;
import com.drataro.components.MyLog;
import com.drataro.network.NetworkUtil;
import com.drataro.result.ResultNotify;
import com.drataro.service.PreferencesService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Settings screen with two lists. list1 opens profile pages and shows an unread badge on its first
 * row; list2 holds the password, about and feedback entries.
 */
public class SettingActivity extends Activity implements NetworkUtil.NetworkResultListener {
	private ListView listView1;
	private ListView listView2;
	private List<HashMap<String, Object>> data1;
	private List<HashMap<String, Object>> data2;
	private ListAdapter adapter1;
	private SimpleAdapter adapter2;
	private int unreadNum = 0;
	private NewsNotifyReceiver mNewsNotifyReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		MyApplication.getInstance().addActivity(this);
		
		initialComponents();
		initialList();
		setOnClickListener();
	}

	private void initialList() {
		data1 = initialData(R.array.list1);
		adapter1 = new ListAdapter();
		listView1.setAdapter(adapter1);

		data2 = initialData(R.array.list2);
		adapter2 = new SimpleAdapter(this, data2, R.layout.layout3_list_item, new String[] { "title", "icon" },
				new int[] { R.id.layout3_item_text, R.id.layout3_item_icon });
		listView2.setAdapter(adapter2);
		
		((ImageView)findViewById(R.id.otherTitleMenubutton)).setVisibility(View.INVISIBLE);
	}

	private void initialComponents() {
		((TextView) findViewById(R.id.otherTitleText)).setText("设置");

		listView1 = (ListView) findViewById(R.id.myProfile_listView1);
		listView2 = (ListView) findViewById(R.id.myProfile_listView2);
	}

	private void setOnClickListener() {
		listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions follow the add order in initialData(R.array.list1). Reordering either
				// one changes which screen opens.
				switch (position) {
				case 0:
					Intent intent0 = new Intent(SettingActivity.this, MyActivity.class);
					startActivity(intent0);
					break;

				case 1:
					Intent intent1 = new Intent(SettingActivity.this, ProfileListActivity.class);
					startActivity(intent1);
					break;

				case 2:
					Intent intent2 = new Intent(SettingActivity.this, MessageActivity.class);
					startActivity(intent2);
					break;

				default:
					// do nothing
					break;
				}
				// Runs for every click, including positions with no target.
				overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
			}
		});

		listView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions follow the add order in initialData(R.array.list2).
				switch (position) {
				case 0:
					Intent intent0 = new Intent(SettingActivity.this, SetPasswdActivity.class);
					startActivity(intent0);
					overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
					break;

				case 1:
					Intent intent = new Intent(SettingActivity.this, AboutDrataroListActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
					break;

				case 2:
					Intent intent2 = new Intent(SettingActivity.this, FeedbackActivity.class);
					startActivity(intent2);
					overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
					break;
				case 3:
					android.os.Process.killProcess(android.os.Process.myPid());
					break;
				default:
					// do nothing
					break;
				}

			}
		});

		Button exitButton = (Button) findViewById(R.id.exit_button);
		exitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The direct-login flag is cleared before the hand-over to ExitLoadingActivity, so
				// it is already false whatever that screen does next.
				PreferencesService preferencesService = new PreferencesService(getApplicationContext());
				preferencesService.setDirectLogin(false);
				Intent intent = new Intent(SettingActivity.this, ExitLoadingActivity.class);
				intent.putExtra("loadingtext", "注销中");
				startActivity(intent);
			}
		});
	}

	/**
	 * The string array must hold at least 3 entries for list1 and 4 for list2, or the index reads
	 * throw. Any other resource gives an empty list. Rows in both lists are keyed by "title" and
	 * "icon".
	 */
	private List<HashMap<String, Object>> initialData(int res) {
		List<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		String[] itemsName = this.getResources().getStringArray(res);
		if (res == R.array.list1) {
			HashMap<String, Object> item0 = new HashMap<String, Object>();
			item0.put("icon", R.drawable.icon_myhuanian);
			item0.put("title", itemsName[0]);
			HashMap<String, Object> item1 = new HashMap<String, Object>();
			item1.put("icon", R.drawable.icon_myprofile);
			item1.put("title", itemsName[1]);
			HashMap<String, Object> item2 = new HashMap<String, Object>();
			item2.put("icon", R.drawable.icon_systmessage);
			item2.put("title", itemsName[2]);
			data.add(item0);
			data.add(item1);
			data.add(item2);
		} else if (res == R.array.list2) {
			HashMap<String, Object> item0 = new HashMap<String, Object>();
			item0.put("title", itemsName[0]);
			item0.put("icon", R.drawable.icon_setting);
			HashMap<String, Object> item1 = new HashMap<String, Object>();
			item1.put("title", itemsName[1]);
			item1.put("icon", R.drawable.icon_abouthuanian);
			HashMap<String, Object> item2 = new HashMap<String, Object>();
			item2.put("title", itemsName[2]);
			item2.put("icon", R.drawable.icon_feedback);
			HashMap<String, Object> item3 = new HashMap<String, Object>();
			item3.put("title", itemsName[3]);
			data.add(item0);
			data.add(item1);
			data.add(item2);
		}
		return data;
	}

	public void titleButton(View view) {
		finish();
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			titleButton(null);
		}
		return false;
	}

	/**
	 * Any reply, whatever its messageType, ends in MyApplication exit().
	 */
	@Override
	public void onNetworkResult(int messageType, Object result) {
		MyApplication.getInstance().exit();
	}

	private class ListAdapter extends BaseAdapter {
		private LayoutInflater layoutInflater;

		private class Holder {
			public ImageView imageView;
			public TextView content;
			public TextView unreadDot;
		}

		public ListAdapter() {
			layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return data1.size();
		}

		@Override
		public Object getItem(int position) {

			return data1.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			// Rows are recycled. The Holder is stored as the view's tag, so a reused row skips the
			// findViewById lookups.
			if (convertView == null) {
				holder = new Holder();
				convertView = layoutInflater.inflate(R.layout.layout3_list_item, null);
				holder.imageView = (ImageView) convertView.findViewById(R.id.layout3_item_icon);
				holder.content = (TextView) convertView.findViewById(R.id.layout3_item_text);
				holder.unreadDot = (TextView) convertView.findViewById(R.id.unread_dot);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			// Only the first row carries the badge. It stays hidden when unreadNum is 0 and shows
			// the count when it is positive.
			if (position == 0) {
				// set the unread count badge
				if (unreadNum == 0) {
					holder.unreadDot.setVisibility(View.INVISIBLE);
					holder.unreadDot.setText("");
				} else if (unreadNum > 0) {
					holder.unreadDot.setVisibility(View.VISIBLE);
					holder.unreadDot.setText(unreadNum + "");
				}
			}

			HashMap<String, Object> item = data1.get(position);
			holder.imageView.setImageResource((Integer) item.get("icon"));
			holder.content.setText((String) item.get("title"));

			return convertView;
		}
	}

	private class NewsNotifyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			notifyNewsComming();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new receiver is made on every resume and dropped in onPause; the two calls must stay
		// paired or unregisterReceiver throws. It is registered before the broadcast below, so a
		// newsnotify sent in answer to that broadcast is caught.
		IntentFilter intentFilter = new IntentFilter("com.drataro.broadcast.newsnotify");
		mNewsNotifyReceiver = new NewsNotifyReceiver();
		registerReceiver(mNewsNotifyReceiver, intentFilter);

		LinkedList<ResultNotify> linkedList = NotifyCacheHandler.getNotifyCache(getApplicationContext());
		// A non-empty cache shows its size at once. Otherwise the callnewsnotify broadcast asks
		// for notifies, and the badge is reset to 0 until one arrives.
		if (linkedList != null && linkedList.size() > 0) {
			notifyNewsComming();
		} else {
			// no notify receipted, then call for notify receipted!
			Intent intent1 = new Intent("com.drataro.broadcast.callnewsnotify");
			intent1.putExtra("notify", "notifies receipted.");
			sendBroadcast(intent1);
			notifyNewsCommingUndo();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		MyLog.e("SettingActivity", "onDestroy");
	}

	@Override
	protected void onPause() {
		super.onPause();

		MyLog.e("SettingActivity", "onPause");
		unregisterReceiver(mNewsNotifyReceiver);
	}

	private void notifyNewsComming() {
		LinkedList<ResultNotify> linkedList = NotifyCacheHandler.getNotifyCache(getApplicationContext());
		// An empty list gives 0 through size(), the same result as a null cache.
		if (linkedList != null) {
			// set the unread number
			unreadNum = linkedList.size();
			adapter1.notifyDataSetChanged();
		} else {
			notifyNewsCommingUndo();
		}
	}

	private void notifyNewsCommingUndo() {
		unreadNum = 0;
		adapter1.notifyDataSetChanged();
	}
}
