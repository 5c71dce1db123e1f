/*
 * Keeps a list of public posts in a shared LinkedList that backs a PublicMessageListAdapter on an
 * AutoListView, fills it from the server and caches each received batch through
 * PublicMessageListDBService. Pull-to-refresh and load-more each send a request that carries the
 * id of the first or last row as nid. onNetworkResult splits the reply into one JSON post per line
 * and hands the parsed rows to onFreshNews, which prepends or appends them and ends the list's
 * spinner. The view is inflated in onCreate rather than onCreateView, so it outlives view
 * recreation. The list, the util and the background counters are saved to and restored from the
 * instance state bundle.
 */
package com.drataro.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.google.gson.JsonSyntaxException;
import com.drataro.R;
import com.drataro.adapter.PublicMessageListAdapter;
import com.drataro.components.AutoListView;
import com.drataro.components.MyLog;
import com.drataro.domain.PublicMessage;
import com.drataro.network.NetworkUtil;
import com.drataro.result.Result;
import com.drataro.service.PublicMessageListDBService;
import com.drataro.utils.PublicMessageUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

/**
 * Shows the public message list. Request type NEWS_READNEW fetches newer posts (pull to refresh) and
 * type NEWS_READOLD fetches older ones (load more); both replies arrive in onNetworkResult.
 */
@SuppressLint({ "HandlerLeak", "SimpleDateFormat" })
public class Fragment1 extends Fragment implements NetworkUtil.NetworkResultListener {
	// Page size given to the list; a refresh reply with at least this many rows counts as a whole
	// new page and replaces the list rather than being prepended.
	public static final int LISTVIEW_PAGESIZE = 10;

	// Selectors for getBackgroundNum: pick a random start, step the top counter back, or step the
	// bottom counter forward.
	private static final int BACKGROUND_NUM_RANDOM = 0;
	private static final int BACKGROUND_NUM_TOP = 1;
	private static final int BACKGROUND_NUM_DOWN = 2;
	private AutoListView listView ;
	// Static, so the rows and their adapter are shared by every instance of this fragment and
	// outlive it; onCreate replaces both each time it runs.
	private static LinkedList<PublicMessage> data;
	private static PublicMessageListAdapter adapter;
	private View mMainView;

	// Background indices in 0 to 7 for the newest and oldest rows, kept across recreation through
	// the saved bundle.
	private int backgroundNumTop;
	private int backgroundNumDown;
	private PublicMessageListDBService dbService;
	PublicMessageUtil publicMessageUtil;

	private FragmentActivity mainActivity;

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		@SuppressLint("HandlerLeak")
		public void handleMessage(android.os.Message msg) {
			if (msg.what == -1) {
				Result result = (Result) msg.obj;
				Toast.makeText(getActivity(), result.getInfo(),
						Toast.LENGTH_SHORT).show();
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initialComponents();
		// On recreation the list, counters and util come from the bundle; otherwise the list
		// starts empty and both counters start at the same random index.
		if (savedInstanceState != null) {
			restoreData(savedInstanceState);
		} else {
			data = new LinkedList<>();
			adapter = new PublicMessageListAdapter(getActivity()
					.getApplicationContext(), data);
			adapter.setFragment(this);
			backgroundNumTop = getBackgroundNum(BACKGROUND_NUM_RANDOM);
			backgroundNumDown = backgroundNumTop;
			publicMessageUtil = new PublicMessageUtil();
		}
		// Runs on both paths after an adapter exists, so the list is bound to whichever adapter
		// was just built.
		listView.setAdapter(adapter);
		listView.setPageSize(LISTVIEW_PAGESIZE);
		setListener();
		dbService = new PublicMessageListDBService(getActivity()
				.getApplicationContext());
	}

	private void initialComponents() {
		// The navigation page is passed as parent only for layout params (attach is false);
		// onCreateView returns this same view.
		LayoutInflater inflater = getActivity().getLayoutInflater();
		mMainView = inflater.inflate(R.layout.layout1,
				(ViewGroup) getActivity().findViewById(R.id.navigationpage),
				false);
		listView = (AutoListView) mMainView
				.findViewById(R.id.publicMessage_listView);
	}

	private void setListener() {
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// The header and footer rows hold no post.
				if (position < 1 || position > data.size())
					return false;
				new AlertDialog.Builder(mainActivity).setItems(
						new String[] { "复制文字", "取消" },
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {

								// The first dialog item copies the tapped post's text to the
								// clipboard, with list position 1 mapping to data index 0; the
								// second item only closes the dialog.
								case 0:
									ClipboardManager clip = (ClipboardManager) getActivity()
											.getSystemService(
													Context.CLIPBOARD_SERVICE);
									clip.setText(data.get(position - 1)
											.getContent());

									break;
								}
								dialog.dismiss();
							}
						}).show();
				return true;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				MyLog.i("onclick", "onclick");
			}
		});

		listView.setOnRefreshListener(new AutoListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// With rows present, nid is the id of the first row and fresh is 1, e.g. a top row
				// with id 57 sends nid=57, fresh=1; an empty list sends nid 0 and fresh 2.
				int nid;
				int fresh;
				if (data.size() > 0) {
					nid = data.get(0).getId();
					fresh = 1;
				} else {
					nid = 0;
					fresh = 2;
				}
				NetworkUtil networkUtil = new NetworkUtil(getActivity(), NetworkUtil.NEWS_READNEW);
				networkUtil.setNetworkResultListener(Fragment1.this);
				networkUtil.addParamsItem("id", "" + MainActivity.id);
				networkUtil.addParamsItem("type", "0");
				networkUtil.addParamsItem("fresh", "" + fresh);
				networkUtil.addParamsItem("nid", "" + nid);
				networkUtil.sendMessage();
			}

			public void onLoad() {
				int nid;
				int fresh;
				if (data.size() > 0) {
					nid = data.get(data.size() - 1).getId();
					fresh = 0;
				} else {
					nid = 0;
					fresh = 2;
				}
				NetworkUtil networkUtil = new NetworkUtil(getActivity(), NetworkUtil.NEWS_READOLD);
				networkUtil.setNetworkResultListener(Fragment1.this);
				networkUtil.setBreakWhenEmpty(true);
				networkUtil.addParamsItem("id", "" + MainActivity.id);
				networkUtil.addParamsItem("type", "0");
				networkUtil.addParamsItem("fresh", "" + fresh);
				networkUtil.addParamsItem("nid", "" + nid);
				networkUtil.sendMessage();
			}

		});
		listView.setOnLoadListener(new AutoListView.OnLoadListener() {

			@Override
			public void onLoad() {
				// Same request shape as refresh but built from the last row's id with fresh 0,
				// e.g. a last row with id 12 sends nid=12, fresh=0; an empty list again sends nid
				// 0 and fresh 2.
				int nid;
				int fresh;
				if (data.size() > 0) {
					nid = data.get(data.size() - 1).getId();
					fresh = 0;
				} else {
					nid = 0;
					fresh = 2;
				}
				NetworkUtil networkUtil = new NetworkUtil(getActivity(), NetworkUtil.NEWS_READOLD);
				networkUtil.setNetworkResultListener(Fragment1.this);
				networkUtil.setBreakWhenEmpty(true);
				networkUtil.addParamsItem("id", "" + MainActivity.id);
				networkUtil.addParamsItem("type", "0");
				networkUtil.addParamsItem("fresh", "" + fresh);
				networkUtil.addParamsItem("nid", "" + nid);
				networkUtil.sendMessage();
			}
		});
	}

	public void toTop() {
		// Position 0 is the list header, so selecting 1 shows the first post at the top.
		listView.setSelection(1);
	}

	// Caches the post before putting it at the top of the list; a new service is built for each
	// call instead of using the dbService field.
	private void addData(PublicMessage msg) {
		PublicMessageListDBService dbService = new PublicMessageListDBService(
				getActivity().getApplicationContext());
		dbService.savePublicMessage(msg);
		data.addFirst(msg);
		adapter.notifyDataSetChanged();
	}

	private void addDataList(LinkedList<PublicMessage> list, int where) {
		// An empty batch only shows a toast and changes nothing; a non-empty batch is written to
		// the cache after it is placed in memory.
		if (list.size() < 1) {
			Toast.makeText(getActivity().getApplicationContext(), "没有更多匿名帖子了",
					Toast.LENGTH_SHORT).show();
		} else {
			// BACKGROUND_NUM_TOP prepends (refresh), anything else appends (load more)
			if (where == BACKGROUND_NUM_TOP) {
				data.addAll(0, list);
			} else {
				data.addAll(data.size(), list);
			}
			PublicMessageListDBService dbService = new PublicMessageListDBService(
					getActivity().getApplicationContext());
			dbService.savePublicMessageList(list);
			adapter.notifyDataSetChanged();
		}
	}

	// Top steps backward and bottom steps forward through 0 to 7 with wraparound, e.g. top 0
	// becomes 7 and bottom 7 becomes 0; any other selector returns a random index in 0 to 7
	// without storing it.
	private int getBackgroundNum(int where) {
		if (where == BACKGROUND_NUM_TOP) {
			backgroundNumTop = backgroundNumTop - 1 < 0 ? 7 : backgroundNumTop - 1;
			return backgroundNumTop;
		} else if (where == BACKGROUND_NUM_DOWN) {
			backgroundNumDown = (backgroundNumDown + 1) % 8;
			return backgroundNumDown;
		} else {
			return Math.abs((int) (Math.random() * 8)) % 8;
		}
	}

	// Appends the cached rows chosen by publicMessageUtil to the end of the list and takes the
	// counters from the first and last cached rows; an empty result leaves everything unchanged.
	private void resumeData() {
		dbService = new PublicMessageListDBService(getActivity()
				.getApplicationContext());
		LinkedList<PublicMessage> msgs = dbService
				.findPublicMessageByUtil(publicMessageUtil);
		if (msgs.size() > 0) {
			data.addAll(msgs);
			adapter.notifyDataSetChanged();
			backgroundNumTop = msgs.get(0).getBackgroundNum();
			backgroundNumDown = msgs.get(msgs.size() - 1).getBackgroundNum();
			MyLog.i("com.example.demo6", "size=" + msgs.size());
		}
	}

	// Starts the comment screen with the post's fields and its list position as extras; the result
	// for request code 1 is only logged in onActivityResult.
	public void toComment(int position, PublicMessage msg) {
		Intent intent = new Intent(getActivity().getApplicationContext(),
				PublicMessageCommentActivity.class);
		intent.putExtra("position", position);
		intent.putExtra("backgroundNum", msg.getBackgroundNum());
		intent.putExtra("sex", msg.getSex());
		intent.putExtra("content", msg.getContent());
		intent.putExtra("id", msg.getId());
		intent.putExtra("num_comment", msg.getNum_comment());
		intent.putExtra("intime", msg.getIntime());
		intent.putExtra("num_good", msg.getNum_good());
		intent.putExtra("uid", msg.getUid());
		startActivityForResult(intent, 1);
		/* 切换特效:由右到中间显示，中间隐藏到左边 */
		getActivity().overridePendingTransition(R.anim.right_to_center,
				R.anim.center_to_left);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		MyLog.v("huahua", "fragment1-->onCreateView()");
		// mMainView is created once in onCreate, so when the fragment's view is rebuilt it may
		// still sit in an old container; removeAllViewsInLayout empties that whole container so
		// the view can be attached again.
		ViewGroup p = (ViewGroup) mMainView.getParent();
		if (p != null) {
			p.removeAllViewsInLayout();
			// 移除已存在的View
			MyLog.v("huahua", "fragment1-->移除已存在的View");
		}
		// Only a fresh start triggers the first load; after a restore the rows already came from
		// the bundle.
		if (savedInstanceState == null)
			listView.onLoad();
		return mMainView;
	}

	// Runs inside onCreate before the adapter is bound; it rebuilds data from the bundle and wraps
	// it in a new adapter that uses the activity as its context.
	private void restoreData(Bundle savedInstanceState) {
		publicMessageUtil = new PublicMessageUtil(
				savedInstanceState.getBundle("publicMessageUtil"));
		backgroundNumDown = savedInstanceState.getInt("backgroundNumDown");
		backgroundNumTop = savedInstanceState.getInt("backgroundNumTop");
		data = PublicMessage.getListBySavedBundle(savedInstanceState
				.getBundle("data"));
		if (adapter != null) {
			adapter = null;
		}
		adapter = new PublicMessageListAdapter(getActivity(), data);
		adapter.setFragment(this);
		MyLog.e("Fragment1", "restoreData");
		if (dbService == null) {
			MyLog.w("onNewsItemFresh", "db = null");
			dbService = new PublicMessageListDBService(mainActivity);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MyLog.v("huahua", "fragment1-->onResume()");
	}

	@Override
	public void onPause() {
		super.onPause();
		MyLog.v("huahua", "fragment1-->onPause()");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		MyLog.v("huahua", "fragment1-->onDestroy()");
	}

	public void onPublicMessageChange(PublicMessage msg) {
		addData(msg);
	}

	public void onPublicMessageResume() {
		resumeData();
	}

	// Reloads the row at the given list index from the cache by its id and redraws the list; a
	// negative position does nothing, and a NullPointerException during the reload is caught and
	// printed.
	public void onNewsItemFresh(int position) {
		if (dbService == null) {
			MyLog.w("onNewsItemFresh", "db = null");
			dbService = new PublicMessageListDBService(mainActivity);
		}
		if (position >= 0)
			try {
				MyLog.e("Fragment1",
						"onNewsItemFresh data == null ? " + (data == null));
				MyLog.e("Fragment1",
						"onNewsItemFresh dbService == null ? "
								+ (dbService == null));
				MyLog.e("Fragment1",
						"onNewsItemFresh adapter == null ? "
								+ (adapter == null));
				PublicMessage msg = dbService
						.findPublicMessageById(data.get(position).getId());
				data.set(position, msg);
				adapter.notifyDataSetChanged();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
	}

	// For refresh, e.g. 3 new rows are put in front of the list, while 10 rows clear the list and
	// the cache first; each branch ends its spinner even for an empty result, and only refresh
	// stamps the current time.
	private void onFreshNews(int type, LinkedList<PublicMessage> res) {
		switch (type) {
		case NetworkUtil.NEWS_READNEW: {
			if (res != null && res.size() > 0) {
				// A batch of LISTVIEW_PAGESIZE or more (one full page) clears the list and the cache
				// instead of being put in front of the old rows.
				if (res.size() >= LISTVIEW_PAGESIZE) {
					data.clear();
					dbService.deleteAllPublicMessage();
				}
				addDataList(res, BACKGROUND_NUM_TOP);
			}
			SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
			String date = format.format(new Date());
			listView.onRefreshComplete(date);
			break;
		}
		case NetworkUtil.NEWS_READOLD: {
			if (res != null && res.size() > 0) {
				addDataList(res, BACKGROUND_NUM_DOWN);
				listView.setResultSize(res.size());
			}
			listView.onLoadComplete();
			break;
		}
		}
	}

	@Override
	public void onNetworkResult(int type, Object r) {
		// negative types are network failures
		if (type == NetworkUtil.NETWORK_ERROR_500
				|| type == NetworkUtil.NETWORK_ERROR_NOTLINK
				|| type == NetworkUtil.NETWORK_CONTENTEMPTY || r == null) {
			// Both spinners are ended because the failed request could have been either kind.
			listView.onRefreshComplete();
			listView.onLoadComplete();
			return;
		}
		String result = (String) r;
		// Each line of the reply is parsed as one post; lines that fail to parse or have a code of
		// 0 or less are dropped, and kept posts are URL-decoded.
		String[] results = result.split("\n");
		LinkedList<PublicMessage> reslist = new LinkedList<>();
		for (int i = 0; i < results.length; i++) {
			MyLog.i("aaa" + i, results[i]);
			PublicMessage item = NetworkUtil.parseByGson(results[i],
					PublicMessage.class);
			if (item != null && item.getCode() > 0) {
				MyLog.i("aaa", item.toString());
				item.urlDecoded();
				reslist.add(item);
			}
		}
		try {
			// When no post survived, the whole reply is tried as a Result, and code -1 shows the
			// no-more-posts toast; a JSON syntax error there is printed and ignored.
			if (reslist.size() < 1) {
				Result res = NetworkUtil.parseByGson(result, Result.class);
				if (res != null && res.getCode() == -1)
					Toast.makeText(getActivity(), "没有更多匿名帖子了",
							Toast.LENGTH_SHORT).show();
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}

		// Called even with an empty list so the spinner for this request type still stops.
		onFreshNews(type, reslist);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		MyLog.i("fragment1Result", requestCode + " " + resultCode);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Pairs with restoreData, which reads back the same four keys.
		outState.putBundle("publicMessageUtil",
				publicMessageUtil.getSaveBundle());
		outState.putInt("backgroundNumTop", backgroundNumTop);
		outState.putInt("backgroundNumDown", backgroundNumDown);
		outState.putBundle("data", PublicMessage.getListSaveBundle(data));
		super.onSaveInstanceState(outState);
	}

	// Sets the activity used for the long-click dialog and for the fallback database service;
	// until it is called those get null.
	public void setMainActivity(FragmentActivity mainActivity) {
		this.mainActivity = mainActivity;
	}
}
