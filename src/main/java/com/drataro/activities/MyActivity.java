/*
 * Shows the user's messages as two paged lists on a ViewFlipper, the ones they published and the
 * ones they took part in, and the menu button flips between them. Each page is requested through
 * NetworkUtil with a "type" of 0 or 1 and a per-list counter sent as "time". The reply comes back
 * in onNetworkResult, which parses it line by line into PublicMessage items and appends them.
 * After each load, on resume and on a broadcast, notifyNewsComming reads the cached notifications,
 * marks matching messages and writes the rest back. menubool records which page is showing and
 * decides which list, adapter and unread dot later calls touch. Lists, counters and notifications
 * go into the saved-state Bundle so they survive recreation.
 */
package com.drataro.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.gson.JsonSyntaxException;
import com.drataro.MyApplication;
import com.drataro.R;
import com.drataro.adapter.PublicMessageListAdapter;
import com.drataro.cache.ComNotifyCacheHandler;
import com.drataro.cache.NewsNotifyCacheHandler;
import com.drataro.components.AutoListView;
import com.drataro.components.MyLog;
import com.drataro.domain.PublicMessage;
import com.drataro.network.NetworkUtil;
import com.drataro.result.Result;
import com.drataro.result.ResultNotify;

import java.util.LinkedList;

/**
 * 发布 | 参与
 * 用户
 */
public class MyActivity extends Activity implements NetworkUtil.NetworkResultListener {
	/**
	 * Page size for both list views, and the upper limit in notifyNewsComming for clearing the
	 * cache before it is rewritten.
	 */
	private static final int PAGESIZE = 10;
	
	/**
	 * Type codes for notifyNewsComming: JUST_TITLE falls to the default case and only updates the
	 * unread dots, MY and PARTAKE match one list, and ALL matches both.
	 */
	private static final int JUST_TITLE = -1;
	
	private static final int MY = 0;

	private static final int PARTAKE = 1;

	private static final int ALL = 2;


	/**
	 * True while the published list (the flipper's first child) is showing, false while the
	 * partake list is showing.
	 */
	private boolean menubool = true;

	private ViewFlipper flipper;

	private ImageView menuButton;

	private PublicMessageListAdapter adapter1;

	private PublicMessageListAdapter adapter2;

	private AutoListView listView1;

	private AutoListView listView2;

	private ProgressBar loadingBar;


	private NewsNotifyReceiver mNewsNotifyReceiver;

	/**
	 * Marks unread news for the published page; it is only set visible while the partake page
	 * shows and is hidden when the user flips back.
	 */
	private ImageView unread_dot0;

	/**
	 * Marks unread notifications for the partake page; it is shown while the published page is up
	 * and hidden when the user flips to partake.
	 */
	private ImageView unread_dot1;
	
	private LinkedList<PublicMessage> data1;

	private LinkedList<PublicMessage> data2;

	/**
	 * Sent as "time" with each published-list request and incremented right after, so the first
	 * request sends 0, the next 1, and so on; it is kept across recreation.
	 */
	private int time1=0;
	
	private int time2=0;
	
	/**
	 * Notification lists matched against data1 (news) and data2 (comments); notifyNewsComming
	 * reloads both from the caches.
	 */
	private LinkedList<ResultNotify> newsNotifyList;

	private LinkedList<ResultNotify> comNotifyList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_my);
		MyApplication.getInstance().addActivity(this);
		
		// Views must exist first, because restoring calls notifyNewsComming, which touches the
		// unread dots and adapters.
		initialComponents();
		if(savedInstanceState!=null){
			restoreSavedInstanceState(savedInstanceState);

			//处理恢复首页后按钮初次显示问题
			if(!menubool){
				flipper.showNext();
				menuButton.setImageResource(R.drawable.button_myhuanian_partake);
			}
		} else{
			// On a fresh start only the published list is fetched here; the partake list waits
			// until the user first flips to it.
			newsNotifyList = new LinkedList<ResultNotify>();
			comNotifyList = new LinkedList<ResultNotify>();
			
			data1 = new LinkedList<PublicMessage>();
			adapter1 = new PublicMessageListAdapter(this,data1);
			
			data2 = new LinkedList<PublicMessage>();
			adapter2 = new PublicMessageListAdapter(this,data2);
			NetworkUtil networkUtil1 = new NetworkUtil(MyActivity.this, NetworkUtil.MYHUANIAN_PUBLISHED);
			networkUtil1.setNetworkResultListener(MyActivity.this);
			networkUtil1.setBreakWhenEmpty(true);
			networkUtil1.addParamsItem("id", MainActivity.id+"");
			networkUtil1.addParamsItem("type", "0");
			networkUtil1.addParamsItem("time", time1+"");
			time1++;
			networkUtil1.sendMessage();
			loadingBar.setVisibility(View.VISIBLE);
		}
		
		// Both branches above create the adapters, so they are bound here in either case.
		listView1.setAdapter(adapter1);
		listView2.setAdapter(adapter2);

		adapter1.setActivity(this);
		adapter2.setActivity(this);
		
	}
	
	/**
	 * Click handler that flips pages. It sets the button image and slide direction, loads the
	 * target list if it is still empty, and hides that page's unread dot.
	 */
	public void menuButton(View v){
		if(menubool){
			menuButton.setImageResource(R.drawable.button_myhuanian_partake);
			flipper.setInAnimation(getApplicationContext(), R.anim.right_to_center);
			flipper.setOutAnimation(getApplicationContext(), R.anim.center_to_left);	
			flipper.showNext();
			if(data2.size()<1) listView2.onLoad();//初次加载
			if(unread_dot1.getVisibility()==View.VISIBLE){
				unread_dot1.setVisibility(View.INVISIBLE);
			}
		} else {
			menuButton.setImageResource(R.drawable.button_myhuanian_published);
			flipper.setInAnimation(getApplicationContext(), R.anim.left_to_center);
			flipper.setOutAnimation(getApplicationContext(), R.anim.center_to_right);	
			flipper.showPrevious();
			if(data1.size()<1) listView1.onLoad();//初次加载
			if(unread_dot0.getVisibility()==View.VISIBLE){
				unread_dot0.setVisibility(View.INVISIBLE);
			}
		}
		// The flag is flipped last, so the branch above still sees which page was showing before
		// the click.
		menubool = menubool?false:true;	//取反
	}
	
	public void titleButton(View v){
		finish();
		// Plays a slide-out transition for the finishing screen; onKeyDown routes Back here as
		// well.
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}
	
	private void initialComponents(){
		flipper = (ViewFlipper) findViewById(R.id.myhuanian_viewflipper);
		loadingBar = (ProgressBar) findViewById(R.id.title_loadingProgressBar);
		menuButton = (ImageView) findViewById(R.id.otherTitleMenubutton);
		menuButton.setImageResource(R.drawable.button_myhuanian_published);
		listView1 = (AutoListView) findViewById(R.id.my_listView1);
		listView1.setNoDateText("您还什么都没有留下");
		// Builds the same published-list request as onCreate; each further page advances time1 by
		// one.
		listView1.setOnLoadListener(new AutoListView.OnLoadListener() {
			@Override
			public void onLoad() {
				NetworkUtil networkUtil1 = new NetworkUtil(MyActivity.this, NetworkUtil.MYHUANIAN_PUBLISHED);
				networkUtil1.setNetworkResultListener(MyActivity.this);
				networkUtil1.setBreakWhenEmpty(true);
				networkUtil1.addParamsItem("id", MainActivity.id+"");
				networkUtil1.addParamsItem("type", "0");
				networkUtil1.addParamsItem("time", time1+"");
				time1++;
				networkUtil1.sendMessage();
				loadingBar.setVisibility(View.VISIBLE);
			}
		});
		// Long press offers copy, delete or cancel. The row position minus one is the index into
		// data1, so row 1 maps to data1.get(0).
		listView1.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				new AlertDialog.Builder(MyActivity.this)
						.setItems(new String[]{"复制文字", "删除", "取消"}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// which is 0 for copy and 1 for delete; 2 (cancel) matches no case
								// and only dismisses the dialog.
								switch (which) {
									case 0:
										ClipboardManager clip = (ClipboardManager) getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
										clip.setText(data1.get(position - 1).getContent());
										break;
									case 1:
										deleteMyPublish(position - 1);
										break;
								}
								dialog.dismiss();
							}
						}).show();
				return true;
			}
		});
		listView2 = (AutoListView) findViewById(R.id.my_listView2);
		listView2.setNoDateText("您还什么都没有留下");
		// Partake pages use type "1" and their own counter time2, separate from the published
		// list.
		listView2.setOnLoadListener(new AutoListView.OnLoadListener() {
			@Override
			public void onLoad() {
				NetworkUtil networkUtil2 = new NetworkUtil(MyActivity.this, NetworkUtil.MYHUANIAN_PARTAKE);
				networkUtil2.setNetworkResultListener(MyActivity.this);
				networkUtil2.setBreakWhenEmpty(true);
				networkUtil2.addParamsItem("id", MainActivity.id + "");
				networkUtil2.addParamsItem("type", "1");
				networkUtil2.addParamsItem("time", time2 + "");
				time2++;
				networkUtil2.sendMessage();
				loadingBar.setVisibility(View.VISIBLE);
			}
		});
		listView2.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				new AlertDialog.Builder(MyActivity.this)
						.setItems(new String[]{"复制文字", "取消"}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case 0:
										ClipboardManager clip = (ClipboardManager) getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
										clip.setText(data2.get(position - 1).getContent());
										break;
								}
								dialog.dismiss();
							}
						}).show();
				return true;
			}
		});
		
		listView1.setPageSize(PAGESIZE);
		listView2.setPageSize(PAGESIZE);
		// Pull-to-refresh is off on both lists, so new pages come only through the load listeners.
		listView1.setRefreshEnable(false);
		listView2.setRefreshEnable(false);

		unread_dot0 = (ImageView) findViewById(R.id.unread_dot0);
		unread_dot1 = (ImageView) findViewById(R.id.unread_dot1);
	}


	/**
	 * Sends a delete request with type "2" and the message id as "nid". The item is captured
	 * before sending, and on a reply code of 1 it is removed from data1 by object rather than by
	 * index.
	 */
	private void deleteMyPublish(final int position) {
		final PublicMessage msg = data1.get(position);
		NetworkUtil networkUtil = new NetworkUtil(this.getApplicationContext(), NetworkUtil.MYHUANIAN_PUBLISHED);
		// This request has its own listener, so its MYHUANIAN_PUBLISHED reply never reaches
		// onNetworkResult and is not parsed as a page of messages.
		networkUtil.setNetworkResultListener(new NetworkUtil.NetworkResultListener() {
			@Override
			public void onNetworkResult(int type, Object obj) {
				loadingBar.setVisibility(View.INVISIBLE);
				switch (type) {
					case NetworkUtil.MYHUANIAN_PUBLISHED:
						String res = (String) obj;
						Result result = null;
						try {
							result = NetworkUtil.parseByGson(res, Result.class);
						} catch (JsonSyntaxException e) {// 回复不是JSON，按失败处理
							e.printStackTrace();
						}
						// A reply code of 1 counts as success; a null result from bad JSON or any
						// other code shows the failure toast.
						if (result != null && result.getCode() == 1) {
							// Removes the message that was deleted, wherever it is in the list now.
							data1.remove(msg);
							adapter1.notifyDataSetChanged();
							Toast.makeText(MyActivity.this.getApplicationContext(), "删除成功", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(MyActivity.this.getApplicationContext(), "操作失败", Toast.LENGTH_SHORT).show();
						}
						break;
				}
			}
		});
		networkUtil.addParamsItem("id", MainActivity.id + "");
		networkUtil.addParamsItem("nid", msg.getId() + "");
		networkUtil.addParamsItem("type", "2");
		networkUtil.sendMessage();
		loadingBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Clears the message's notify mark in whichever list menubool selects, then opens the comment
	 * screen with request code 1. position travels in the Intent so onActivityResult can find the
	 * same row again.
	 */
	public void toComment(int position,PublicMessage msg){
		if(menubool) {
			msg.setShowNotify(false);
			data1.set(position, msg);
			adapter1.notifyDataSetChanged();
		} else {
			msg.setShowNotify(false);
			data2.set(position, msg);
			adapter2.notifyDataSetChanged();
		}
		Intent intent = new Intent(this,PublicMessageCommentActivity.class);
		intent.putExtra("position", position);
		intent.putExtra("backgroundNum", msg.getBackgroundNum());
		intent.putExtra("content",msg.getContent());
		intent.putExtra("id",msg.getId());
		intent.putExtra("sex",msg.getSex());
		intent.putExtra("num_comment", msg.getNum_comment());
		intent.putExtra("num_good",msg.getNum_good());
		intent.putExtra("uid",msg.getUid());

        startActivityForResult(intent,1);
		overridePendingTransition(R.anim.right_to_center,R.anim.center_to_left);
	}

	/**
	 * Back runs titleButton, so the exit animation plays. false is returned for every key, Back
	 * included.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if(keyCode == KeyEvent.KEYCODE_BACK){
			titleButton(null);
		}
		return false;
	}

	@Override
	public void onNetworkResult(int type, Object res) {
		loadingBar.setVisibility(View.GONE);
		switch(type){
			case NetworkUtil.MYHUANIAN_PUBLISHED:{
				String result = (String) res;

				// Each line of the reply is parsed as its own JSON object, and only non-null items
				// with a code above 0 are kept. For example, three lines where one has code 0 add
				// two messages and report a result size of 2.
				String[] results = result.split("\n");
				LinkedList<PublicMessage> reses = new LinkedList<PublicMessage>();
				for(int i=0 ; i<results.length ; i++){
					MyLog.i("aaa"+i, results[i]);
					PublicMessage item = NetworkUtil.parseByGson(results[i], PublicMessage.class);
					if(item!=null && item.getCode()>0){
						MyLog.i("aaa", item.toString());
						item.urlDecoded();
						reses.add(item);
					}
				}
				data1.addAll(reses);
				adapter1.notifyDataSetChanged();
				listView1.onLoadComplete();
				listView1.setResultSize(reses.size());
				// Runs right after the append so that notifications matching the new messages are
				// attached at once.
				notifyNewsComming(MY);
				break;
			}
			case NetworkUtil.MYHUANIAN_PARTAKE:{
				String result = (String) res;

				String[] results = result.split("\n");
				LinkedList<PublicMessage> reses = new LinkedList<PublicMessage>();
				for(int i=0 ; i<results.length ; i++){
					MyLog.i("aaa"+i, results[i]);
					PublicMessage item = NetworkUtil.parseByGson(results[i], PublicMessage.class);
					if(item!=null && item.getCode()>0){
						MyLog.i("aaa", item.toString());
						item.urlDecoded();
						reses.add(item);
					}
				}
				data2.addAll(reses);
				adapter2.notifyDataSetChanged();
				listView2.onLoadComplete();
				MyLog.e("MyActivity","partake get size = "+reses.size());
				listView2.setResultSize(reses.size());
				notifyNewsComming(PARTAKE);
				break;
			}
			// Unlike NETWORK_ERROR_NOTLINK and NETWORK_ERROR_500, this also sets a result size of 0 on
			// both lists.
			case NetworkUtil.NETWORK_CONTENTEMPTY: {
				listView1.onLoadComplete();
				listView1.setResultSize(0);
				listView2.onLoadComplete();
				listView2.setResultSize(0);
				break;
			}
			// On network errors both lists end their loading state, since the reply does not say
			// which list sent the request.
			case NetworkUtil.NETWORK_ERROR_NOTLINK:
			case NetworkUtil.NETWORK_ERROR_500: {
				listView1.onLoadComplete();
				listView2.onLoadComplete();
				break;
			}
			default:
				break;
		}
	}


	@Override
	protected void onResume() {
		// The JUST_TITLE call only refreshes the unread dots. The receiver is registered here and
		// unregistered in onPause, so broadcasts are handled only while the screen is in front.
		super.onResume();
		notifyNewsComming(JUST_TITLE);
		mNewsNotifyReceiver = new NewsNotifyReceiver();
		IntentFilter intentFilter = new IntentFilter("com.drataro.broadcast.newsnotify");
		registerReceiver(mNewsNotifyReceiver, intentFilter);
	}

	@Override
	protected void onPause(){
		super.onPause();
		unregisterReceiver(mNewsNotifyReceiver);
	}
	
	private class NewsNotifyReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			notifyNewsComming(ALL);
		}
	}
	
	/**
	 * Reloads both notification lists from their caches on every call, replacing the fields. It
	 * shows the dot for the hidden page if that page has pending notifications, then, by type,
	 * attaches notifications to messages, writes the unmatched rest back and refreshes the
	 * adapter.
	 */
	public void notifyNewsComming(int type){
		newsNotifyList = NewsNotifyCacheHandler.getNotifyCache(getApplicationContext());
		comNotifyList = ComNotifyCacheHandler.countComNotify(ComNotifyCacheHandler.getNotifyCache(getApplicationContext()));

		if(menubool){
			if(comNotifyList!=null&&comNotifyList.size()>0){
				unread_dot1.setVisibility(View.VISIBLE);
			}

		} else {
			if(newsNotifyList!=null&&newsNotifyList.size()>0){
				unread_dot0.setVisibility(View.VISIBLE);
			}

		}
		switch(type){
			case MY:
				notifyList(type,data1,newsNotifyList,adapter1);
				// With 1 to PAGESIZE messages loaded, the cache is cleared and then rewritten at once
				// with the notifications left over after matching.
				if(data1!=null&&data1.size()<=PAGESIZE&&data1.size()!=0) NewsNotifyCacheHandler.setNotifyCache(getApplicationContext(),"");
				NewsNotifyCacheHandler.setNotifyCache(getApplicationContext(), newsNotifyList);
				adapter1.notifyDataSetChanged();
				break;
			case PARTAKE:
				notifyList(type,data2,comNotifyList,adapter2);
				if(data2!=null&&data2.size()<=PAGESIZE&&data2.size()!=0) ComNotifyCacheHandler.setNotifyCache(getApplicationContext(),"");
				// comNotifyList was read through countComNotify, so it is passed through
				// deCountComNotify before being written back.
				ComNotifyCacheHandler.setNotifyCache(getApplicationContext(), ComNotifyCacheHandler.deCountComNotify(comNotifyList));
				adapter2.notifyDataSetChanged();
				break;
			// ALL matches both lists and writes both caches back, without the clearing step used
			// by MY and PARTAKE.
			case ALL:
				notifyList(type,data1,newsNotifyList,adapter1);
				NewsNotifyCacheHandler.setNotifyCache(getApplicationContext(), newsNotifyList);
				adapter1.notifyDataSetChanged();

				notifyList(type,data2,comNotifyList,adapter2);
				ComNotifyCacheHandler.setNotifyCache(getApplicationContext(), ComNotifyCacheHandler.deCountComNotify(comNotifyList));
				adapter2.notifyDataSetChanged();
				break;
			default:
				break;
		}
	}
	
	// Attaches pending notifications to matching messages and drops them from the notify list
	private void notifyList(int type,final LinkedList<PublicMessage> data,final LinkedList<ResultNotify> resultNotifies,PublicMessageListAdapter adapter){
		try {
			for (int i = 0; i < resultNotifies.size(); i++) {
				for (int j = 0; j < data.size(); j++) {
					if (resultNotifies.get(i).nid == data.get(j).getId()) {
						PublicMessage msg = data.get(j);
						msg.setShowNotify(true);
						msg.setNotify(resultNotifies.get(i));
						data.set(j, msg);
						resultNotifies.remove(i--);
						break;
					}
				}
			}
		} catch (IndexOutOfBoundsException e){

		}	catch (NullPointerException e){

		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(data!=null){
			PublicMessage msg = new PublicMessage();
			msg.setContent(data.getStringExtra("content"));
			msg.setId(data.getIntExtra("id", 0));
			msg.setSex(data.getIntExtra("sex", 1));
			msg.setIntime(data.getLongExtra("intime", 0));
			msg.setNum_comment(data.getIntExtra("num_comment", 0));
			msg.setNum_good(data.getIntExtra("num_good", 0));
			msg.setUid(data.getIntExtra("uid", 0));

			int pos = data.getIntExtra("position", -1);
			if(pos>=0) {
				if(menubool) {
					PublicMessage msg2 = data1.get(pos);
					msg2.setNum_comment(msg.getNum_comment());
					msg2.setNum_good(msg.getNum_good());
					data1.set(pos, msg2);
					adapter1.notifyDataSetChanged();
				} else {
					PublicMessage msg2 = data2.get(pos);
					msg2.setNum_comment(msg.getNum_comment());
					msg2.setNum_good(msg.getNum_good());
					data2.set(pos, msg2);
					adapter2.notifyDataSetChanged();
				}
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// Notification lists are stored only when non-empty, so their keys may be absent when
		// state is restored.
		savedInstanceState.putInt("time1", time1);
		savedInstanceState.putInt("time2", time2);
		savedInstanceState.putBoolean("menubool", menubool);

		//存储列表信息
		Bundle data1Bundle = PublicMessage.getListSaveBundle(data1);
		Bundle data2Bundle = PublicMessage.getListSaveBundle(data2);
		savedInstanceState.putBundle("data1", data1Bundle);
		savedInstanceState.putBundle("data2", data2Bundle);
		if(newsNotifyList!=null&&newsNotifyList.size()>0){
			Bundle notifyBundle = ResultNotify.getListSaveBundle(newsNotifyList);
			savedInstanceState.putBundle("notifies", notifyBundle);
		}
		if(comNotifyList!=null&&comNotifyList.size()>0){
			Bundle comNotifyBundle = ResultNotify.getListSaveBundle(comNotifyList);
			savedInstanceState.putBundle("comNotifies", comNotifyBundle);
		}

		super.onSaveInstanceState(savedInstanceState);
	}
	
	/**
	 * Runs after initialComponents. It rebuilds the lists and adapters from the Bundle and ends
	 * with notifyNewsComming(ALL), which reloads both notification lists from the caches and
	 * re-marks messages.
	 */
	private void restoreSavedInstanceState(Bundle savedInstanceState){
		time1 = savedInstanceState.getInt("time1");
		time2 = savedInstanceState.getInt("time2");

		data1 = PublicMessage.getListBySavedBundle(savedInstanceState.getBundle("data1"));
		data2 = PublicMessage.getListBySavedBundle(savedInstanceState.getBundle("data2"));

		adapter1 = new PublicMessageListAdapter(getApplicationContext(),data1);
		adapter2 = new PublicMessageListAdapter(getApplicationContext(),data2);
		newsNotifyList = ResultNotify.getListBySavedBundle(savedInstanceState.getBundle("notifies"));
		comNotifyList = ResultNotify.getListBySavedBundle(savedInstanceState.getBundle("comNotifies"));
		menubool = savedInstanceState.getBoolean("menubool");
		notifyNewsComming(ALL);
	}

}
