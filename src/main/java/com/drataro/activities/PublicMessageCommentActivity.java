/*
 * Shows one post and its comments, pages the comments in from the server, and lets the user add a
 * comment with emoji and @-mentions, like the post or report it. onCreate builds the post (msg)
 * from intent extras or saved state and makes data, whose index 0 is a blank item for the post
 * itself. The list view's load callback calls initialComments. Replies to comment pages, profile
 * reads and likes come back through onNetworkResult, while sending a comment uses its own
 * listener. Both reply paths end by writing msg to PublicMessageListDBService and hiding the
 * loading bar. Own identity and gender come from the static MainActivity.id and MainActivity.user.
 */
package com.drataro.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.drataro.MyApplication;
import com.drataro.R;
import com.drataro.adapter.PublicMessageCommentAdapter;
import com.drataro.cache.NewsCacheHandler;
import com.drataro.components.AutoListView;
import com.drataro.components.AutoListView.OnLoadListener;
import com.drataro.components.MyLog;
import com.drataro.domain.AtUser;
import com.drataro.domain.PublicMessage;
import com.drataro.domain.PublicMessageComment;
import com.drataro.domain.User;
import com.drataro.network.NetworkUtil;
import com.drataro.network.NetworkUtil.NetworkResultListener;
import com.drataro.result.Result;
import com.drataro.result.UserResult;
import com.drataro.service.PublicMessageListDBService;
import com.drataro.service.UserMessageDBService;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * The activity is itself the NetworkResultListener for comment pages, profile reads and likes;
 * onNetworkResult switches on the request id to tell them apart.
 */
@SuppressLint("HandlerLeak")
public class PublicMessageCommentActivity extends Activity implements NetworkUtil.NetworkResultListener { // 动态详情

	@SuppressWarnings("unused")
	private static final String TAG = "PublicMessageCommentActivity";
	protected static final int HANDLER_WHAT_SUCCESS = 0;
	protected static final int HANDLER_WHAT_ERROR = 1;
	private EditText commentEditText;
	private Button sendButton;
	private ProgressBar loadingBar;
	private GridView gridView;
	private ImageView menuButton;
	private AutoListView commentListView;
	private PopupWindow popupWindow;
	/**
	 * The post on show; replies update its like and comment counts, and titleButton hands them
	 * back to the caller.
	 */
	private PublicMessage msg;
	/**
	 * Index 0 always holds a blank item standing for the post, so loaded comments start at index
	 * 1; getLabel counts comments as data.size() - 1 for that reason.
	 */
	private LinkedList<PublicMessageComment> data;
	private PublicMessageCommentAdapter adapter;
	/**
	 * Own user id, copied from MainActivity.id in onCreate or restored from saved state; compared
	 * with comment uids to skip self-mentions and find own comments.
	 */
	private int id = -1;// 自己的id号
	private int time = 0;// 加载评论的页数参数
	/**
	 * Grid position maps one-to-one to an index here, so a tapped cell appends emojis[position].
	 */
	private String[] emojis;
	/**
	 * Last text sent; the NEWS_COMMENT reply builds the local comment item from it.
	 */
	private String content;
	/**
	 * Own display name under this post; set by getLabel, from the server's reply info after a
	 * send, or from saved state.
	 */
	private String label;
	/**
	 * Comment state sent with each new comment: "1" has commented, "0" or "-1" not, as set by
	 * getLabel.
	 */
	private String status;
	/**
	 * Users that can be @-mentioned. It stays null until at() first builds it and is not saved, so
	 * after a restore it is rebuilt from the restored data.
	 */
	private LinkedList<AtUser> atUsers;
	private int position;// 点击的item的位置
	/**
	 * Becomes true after an own comment is accepted; from then on each new page is sorted and
	 * deduplicated instead of just appended.
	 */
	private boolean commented = false;

	/**
	 * Supplied through setCommentButton; after a successful send its text becomes the new comment
	 * count.
	 */
	private Button commentButton;
	/**
	 * Set in onLike to the button that was tapped, so the like reply can show the new count on it.
	 */
	private Button goodButton;

	/**
	 * Page size told to the list view, which also receives each page's real count through
	 * setResultSize.
	 */
	private static final int PAGESIZE = 15;

	public ProgressBar getLoadingBar() {
		return loadingBar;
	}

	public void setLoadingBar(ProgressBar loadingBar) {
		this.loadingBar = loadingBar;
	}

	/**
	 * The views must be found first, because setListeners and initialEmojis dereference the fields
	 * that initialComponents fills.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_comment_publicmessage);
		MyApplication.getInstance().addActivity(this);

		// Keeps the keyboard closed on entry, so the emoji grid and the list are usable at once.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		initialComponents();
		setListeners();
		initialEmojis();
		// With saved state, msg, data, adapter and the page counter come back from the Bundle;
		// otherwise they are built fresh from the intent.
		if (savedInstanceState != null)
			restoreSavedInstanceState(savedInstanceState);
		else {
			id = MainActivity.id;
			// 得到Intent传递的值
			Intent intent = getIntent();
			// -1 when the caller sent no position; the value is only echoed back in titleButton.
			position = intent.getIntExtra("position", -1);
			msg = new PublicMessage();
			msg.setContent(intent.getStringExtra("content"));
			msg.setId(intent.getIntExtra("id", 0));
			// Sex defaults to 1 when the extra is absent, and the other numeric extras default to
			// 0.
			msg.setSex(intent.getIntExtra("sex", 1));
			msg.setIntime(intent.getLongExtra("intime", 0));
			msg.setNum_comment(intent.getIntExtra("num_comment", 0));
			msg.setNum_good(intent.getIntExtra("num_good", 0));
			msg.setUid(intent.getIntExtra("uid", 0));
			data = new LinkedList<PublicMessageComment>();
			data.add(new PublicMessageComment());// 第一项是我的说说
			adapter = new PublicMessageCommentAdapter(this, data);

		}
		// Both branches leave adapter set, so it is wired to this activity and the list here in
		// one place.
		adapter.setNewsCommentActivity(this);
		commentListView.setAdapter(adapter);
		// Starts loading comments; after a restore the restored time value asks for the page after
		// those already held.
		commentListView.onLoad();
		// Gender is a required parameter for commenting and liking, so it is fetched now when
		// unknown.
		if (MainActivity.user == null || MainActivity.user.getGender() < 0)
			requestSex();

	}

	/**
	 * Asks the server for page time of this post's comments, sending own id and the post id as
	 * nid; the reply is handled in case REQUEST_COMMENT.
	 */
	private void initialComments() {
		NetworkUtil nu = new NetworkUtil(getApplicationContext(), NetworkUtil.REQUEST_COMMENT);
		nu.setNetworkResultListener(this);
		// 这里需要request_action comment的参数 id
		nu.addParamsItem("id", "" + MainActivity.id);
		nu.addParamsItem("nid", "" + msg.getId());
		nu.addParamsItem("time", "" + time);
		// Page counter: the request just built asks for page "time"; once its reply arrives (case
		// REQUEST_COMMENT) the next load asks for the following page, so a failed page is asked
		// again. It is saved and restored with the instance state.
		nu.sendMessage();

		loadingBar.setVisibility(View.VISIBLE);

	}

	/**
	 * Tries the local database before the network; only a stored gender below 0 triggers a
	 * MYPROFILE_READ request, whose reply fills MainActivity.user in onNetworkResult.
	 */
	private void requestSex() {
		// 请求性别
		// 需要用到user request_self
		UserMessageDBService umDBService = new UserMessageDBService(
				getApplicationContext());

		User tempUser = umDBService.findUserMessage(id);
		// A negative gender in the stored record means no usable profile; a record with a matching
		// id is taken as the current user without any request.
		if (tempUser.getGender() < 0) {
			// 若数据库无记录
			NetworkUtil nu = new NetworkUtil(getApplicationContext(), NetworkUtil.MYPROFILE_READ);
			nu.setNetworkResultListener(this);
			nu.addParamsItemEncoded("id", "" + id);
			nu.addParamsItemEncoded("type", "0");
			nu.sendMessage();
			loadingBar.setVisibility(View.VISIBLE);
		} else if (tempUser.getId() == id) {
			// 若数据库已经有记录
			MainActivity.user = tempUser;
		}

	}

	/**
	 * Pull-to-refresh is turned off, so the list only grows by loading further pages at the
	 * bottom.
	 */
	private void initialComponents() {

		TextView title = (TextView) findViewById(R.id.otherTitleText);
		title.setText(getResources().getString(R.string.commentnews_title));
		loadingBar = (ProgressBar) findViewById(R.id.otherTitle_loadingProgressBar);
		gridView = (GridView) findViewById(R.id.comment_girdview_emojis);
		menuButton = (ImageView) findViewById(R.id.otherTitleMenubutton);
		menuButton.setImageResource(R.drawable.button_menu);

		commentEditText = (EditText) findViewById(R.id.publicmessage_comment_editview);
		commentListView = (AutoListView) findViewById(R.id.publicmessage_list_comments);
		commentListView.setRefreshEnable(false);
		commentListView.setPageSize(PAGESIZE);
		sendButton = (Button) findViewById(R.id.publicmessage_comment_sendbutton);

	}

	/**
	 * Each emoji string becomes one grid row keyed "emoji", shown in the chat_gridview_text view.
	 */
	private void initialEmojis() {
		List<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		emojis = getResources().getStringArray(R.array.emojis);
		for (int i = 0; i < emojis.length; i++) {
			HashMap<String, Object> c1 = new HashMap<String, Object>();
			c1.put("emoji", emojis[i]);
			data.add(c1);
		}

		SimpleAdapter sadapter = new SimpleAdapter(this, data,
				R.layout.chat_gridview_item, new String[] { "emoji" },
				new int[] { R.id.chat_gridview_text });
		gridView.setAdapter(sadapter);
		gridView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				commentEditText.append(emojis[position]);
			}
		});
		// The grid hides itself once it loses focus, so it does not stay open over the list.
		gridView.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					gridView.setVisibility(View.GONE);
				}
			}
		});

	}

	/**
	 * Tapping the text field closes the emoji grid, so the grid and the keyboard are not shown
	 * together.
	 */
	private void setListeners() {
		commentEditText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (gridView.getVisibility() == View.VISIBLE) {
					gridView.setVisibility(View.GONE);
				}
			}
		});
		commentEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				MyLog.e(TAG, "onTextChanged s=" + s + " start=" + start
						+ " before=" + before + " count=" + count);

				// count > 0 means characters were inserted, so the picker opens only when an "@"
				// is typed or appended at the end, not when deleting back to one.
				if (s.toString().endsWith("@") && count > 0) {
					at(-1);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				MyLog.e(TAG, "beforeTextChanged s=" + s + " start="
						+ start + " after=" + after + " count=" + count);

			}

			@Override
			public void afterTextChanged(Editable s) {
				MyLog.e(TAG, "afterTextChanged s=" + s);
			}
		});
		commentListView.setOnLoadListener(new OnLoadListener() {

			@Override
			public void onLoad() {
				initialComments();
			}
		});
		commentListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				MyLog.w(TAG, "position=" + position);
				// List positions run one ahead of data indexes, so position 1 is the post item at
				// data index 0 and is skipped, as are position 0 and the last row. Example:
				// tapping position 3 mentions the author of data.get(2).
				if (position > 1
						&& position < (commentListView.getCount() - 1)) {
					at(position - 1);
				}
			}
		});
	}

	/**
	 * position below 0 opens the mention picker; otherwise position is a data index and that
	 * comment's author is inserted directly.
	 */
	private void at(int position) {

		if (atUsers == null) {
			// Built once, from data index 1 up to the end, skipping the post item. Later pages are
			// appended in the case REQUEST_COMMENT branch only after this list exists.
			atUsers = AtUser.getAtUsersByComments(data, id, 1, data.size());
		}
		if (position < 0) {
			// The picker starts with request code 1 and gets the list as a Bundle; its choice
			// comes back through onActivityResult.
			if (atUsers != null) {
				Intent intent = new Intent(this, AtActivity.class);
				intent.putExtra("atUsers", AtUser.getListSaveBundle(atUsers));
				startActivityForResult(intent, 1);
			}
		} else {
			// Only label and uid are copied from the comment, which is all addAtter reads.
			AtUser atUserTemp = new AtUser();
			atUserTemp.setLabel(data.get(position).getLabel());
			atUserTemp.setUid(data.get(position).getUid());
			MyLog.w(TAG, atUserTemp.toString());
			addAtter(atUserTemp);
		}

	}

	/**
	 * Runs for any request code; when the picker returns no intent the NullPointerException is
	 * caught and the text stays unchanged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		MyLog.w(TAG, "onActivityResult requestCode=" + requestCode
				+ " resultCode=" + resultCode);
		try {
			Bundle bundle = data.getBundleExtra("atUser");
			AtUser atUser = new AtUser(bundle);
			addAtter(atUser);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

	}

	private void addAtter(AtUser atUser) {
		if (atUser.getUid() == msg.getUid()) {
			MyLog.w(TAG, "是楼主");
		} else if (atUser.getUid() == id) {
			MyLog.w(TAG, "是自己");
		} else {
			String content = commentEditText.getText().toString();
			if (!content.contains("@" + atUser.getLabel().trim() + " ")) {
				if (content.endsWith("@"))
					commentEditText
							.append(atUser.getLabel().trim() + " ");
				else
					commentEditText
							.append("@" + atUser.getLabel().trim() + " ");

			}

		}

	}

	private void deleteAtter() {
		// 删除@用户，尚未实现

	}

	private void addAtParamsItem(NetworkUtil nu, String content) {
		if (atUsers != null && atUsers.size() >= 1) {
			for (int i = 0; i < atUsers.size(); i++) {
				String atString = "@" + atUsers.get(i).getLabel().trim() + " ";
				if (content.contains(atString)) {
					nu.addParamsItem("atid", "" + atUsers.get(i).getUid());
				}
			}
		} else {
			MyLog.e(TAG, "atUsers is empty");
		}

	}

	/**
	 * Appending "@" fires the TextWatcher, so this button also opens the mention picker.
	 */
	public void atButton(View v) {
		commentEditText.append("@");
	}

	/**
	 * Toggles the emoji grid and closes the keyboard, so the grid takes its place on screen.
	 */
	public void addEmoji(View v) {
		if (gridView.getVisibility() == View.GONE) {
			gridView.setVisibility(View.VISIBLE);
		} else if (gridView.getVisibility() == View.VISIBLE) {
			gridView.setVisibility(View.GONE);
		}
		// 隐藏软键盘
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	public void sendPublicMessage(View v) {
		// No user or a negative gender means the profile is not loaded yet, and the request needs
		// the sex parameter.
		if (MainActivity.user == null || MainActivity.user.getGender() < 0) {// 若数据库无记录 需要重新请求
			Toast.makeText(getApplicationContext(), "网络不给力，请稍后重试",
					Toast.LENGTH_SHORT).show();

		} else {
			// Trimmed before the check, so text made only of spaces counts as empty.
			content = commentEditText.getText().toString().trim();

			if (content == null || content.trim().length() < 1) {
				Toast.makeText(getApplicationContext(), "请输入内容",
						Toast.LENGTH_SHORT).show();
			} else {

				NetworkUtil networkUtil = new NetworkUtil(
						getApplicationContext(), NetworkUtil.NEWS_COMMENT);
				networkUtil
						.setNetworkResultListener(new NetworkResultListener() {

							@Override
							public void onNetworkResult(int id, Object obj) {

								String result = (String) obj;
								PublicMessageListDBService pDbService = new PublicMessageListDBService(
										PublicMessageCommentActivity.this);
								switch (id) {
								// These are failure codes from NetworkUtil; the NEWS_COMMENT case
								// is the server's answer.
								case NetworkUtil.NETWORK_CONTENTEMPTY:
								case NetworkUtil.NETWORK_ERROR_500:
								case NetworkUtil.NETWORK_ERROR_NOTLINK:
									// 请求失败，恢复发送按钮
									if (!sendButton.isEnabled()) {
										// On these failure codes the button disabled at send
										// time is enabled again, so the user can resend.
										sendButton.setEnabled(true);
									}
									break;
								case NetworkUtil.NEWS_COMMENT: {
									Result res = NetworkUtil
											.parseByGson(result, Result.class);

									// Re-enabled on any server answer, whether the comment was
									// accepted or refused.
									sendButton.setEnabled(true);

									// A positive code is the new comment's id; -1 and other values
									// mean refusal.
									if (res.getCode() > 0) {

										Toast.makeText(
												getApplicationContext(),
												"评论成功", Toast.LENGTH_SHORT)
												.show();
										commented = true;
										PublicMessageComment item = new PublicMessageComment();
										item.setId(res.getCode());// 获取评论ID
										item.setContent(content.trim());
										// 判断是不是楼主
										if (msg.getUid() == MainActivity.id)
											item.setHost(true);
										else
											item.setHost(false);
										MyLog.e(TAG,
												"news_comment result label == null? = "
														+ (label == null));

										// The reply's info holds the URL-encoded label the server
										// gave the user for this post, so later sends reuse it
										// through getLabel.
										label = URLDecoder.decode(
												res.getInfo()).trim();
										item.setLabel(label);
										item.setTime(new Date().getTime());
										item.setUid(MainActivity.id);
										item.setSex(MainActivity.user
												.getGender());
										item.setNid(msg.getId());

										// The new comment is added locally. A later page may
										// deliver it again, which is why commented makes case
										// REQUEST_COMMENT sort and drop duplicates.
										data.addLast(item);

										adapter.notifyDataSetChanged();
										commentEditText.setText("");// reset
										// editText
										msg.setNum_comment(msg
												.getNum_comment() + 1);
										commentButton.setText(""
												+ msg.getNum_comment());
										// 把新的评论写入缓存，用于刷新时的说说状态、label判断
										NewsCacheHandler.addCommentedNews(
												getApplicationContext(), item);

									}
									else if(res.getCode() == -1){
										Toast.makeText(getApplicationContext(), "请激活账号，再使用此功能", Toast.LENGTH_LONG).show();
									}
									else {
										Toast.makeText(getApplicationContext(),
												"操作失败", Toast.LENGTH_SHORT)
												.show();
									}
									break;
								}
								default:
									break;
								}

								// 完成后加入数据库
								pDbService.updatePublicMessage(msg);
								loadingBar.setVisibility(View.GONE);

							}
						});

				networkUtil.addParamsItem("id", "" + MainActivity.id);
				networkUtil.addParamsItem("nid", "" + msg.getId());
				MyLog.e("PublicMessageComment", "nid=" + msg.getId());

				// Type 2 marks a comment; onLike sends type 3 for a like.
				networkUtil.addParamsItem("type", "" + 2);
				networkUtil.addParamsItemEncoded("content", content.trim());
				networkUtil.addParamsItem("sex", "" + MainActivity.user.getGender());
				// "self" is "1" when commenting on one's own post, else "0".
				networkUtil.addParamsItem("self", msg.getUid() == MainActivity.id ? "1"
						: "0");
				MyLog.e("PublicMessageComment", "label=" + label);
				// getLabel also sets status as a side effect, so it must run before the status
				// parameter on the next line is read.
				networkUtil.addParamsItemEncoded("label", getLabel());
				networkUtil.addParamsItem("status", status);

				// Uses the untrimmed field text so the trailing space of a final "@label " is
				// still found.
				addAtParamsItem(networkUtil, commentEditText.getText()
						.toString());

				MyLog.i("sendmessage", "" + MainActivity.user.getGender());
				networkUtil.sendMessage();
				// Disabled until the reply arrives, so one tap sends one comment.
				sendButton.setEnabled(false);
				loadingBar.setVisibility(View.VISIBLE);
				if (gridView.getVisibility() == View.VISIBLE) {
					gridView.setVisibility(View.GONE);
				}
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}

		}
	}

	/**
	 * Also called with a null view from onKeyDown; v is not used.
	 */
	public void titleButton(View v) {

		// 保持修改后值
		Intent data = new Intent();

		// These extras mirror the ones read in onCreate, so the caller can update its row at
		// position with the new counts. The caller receives result code ACTIVITYRESULT_COMMENTNEWS.
		data.putExtra("position", position);
		data.putExtra("backgroundNum", msg.getBackgroundNum());
		data.putExtra("content", msg.getContent());
		data.putExtra("id", msg.getId());
		data.putExtra("sex", msg.getSex());
		data.putExtra("num_comment", msg.getNum_comment());
		data.putExtra("num_good", msg.getNum_good());
		data.putExtra("uid", msg.getUid());
		setResult(MainActivity.ACTIVITYRESULT_COMMENTNEWS, data);

		// The slide animation is applied right after finish so the screen leaves to the right.
		finish();// 从左边走
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);

	}

	/**
	 * Shows a popup with one report button, which opens ReportActivity with type 0 and this post's
	 * id.
	 */
	public void menuButton(View v) {
		View view = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.popmenu_report, null);
		Button reportButton = (Button) view
				.findViewById(R.id.popmenu_reportButton);
		reportButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PublicMessageCommentActivity.this,
						ReportActivity.class);
				intent.putExtra("type", 0);
				intent.putExtra("nid", msg.getId());
				startActivity(intent);
				overridePendingTransition(R.anim.right_to_center,
						R.anim.center_to_left);
			}
		});

		popupWindow = new PopupWindow(view,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		// 获取焦点，否则PopupWind无法触发touch事件
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.update();
		// 点击窗口外部时popwindow消失
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// 显示popwindiw
		popupWindow.showAsDropDown(v, 10, 10);

	}

	/**
	 * Back goes through titleButton so the caller still receives the updated counts.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			titleButton(null);
		}
		return false;
	}

	// 刷新回调
	public void onFreshComment(LinkedList<PublicMessageComment> res) {
		data.addAll(0, res);
		adapter.notifyDataSetChanged();
	}

	/**
	 * On a positive code appends an own comment built from content, marked as host, with level set
	 * to data.size() before the add. Example: placeholder plus 4 comments gives level 5.
	 */
	public void onComment(Result res) {
		if (res.getCode() > 0) {
			Toast.makeText(getApplicationContext(), "评论成功", Toast.LENGTH_SHORT)
					.show();// Your
			// comment
			// was
			// successful

			PublicMessageComment item = new PublicMessageComment();
			item.setContent(content);
			item.setHost(true);
			item.setLevel(data.size());
			item.setTime(new Date().getTime());
			item.setUid(MainActivity.id);

			data.addLast(item);
			adapter.notifyDataSetChanged();

			commentEditText.setText("");// reset editText

		} else {
			Toast.makeText(getApplicationContext(),
					"操作失败 code=" + res.getCode() + "info=" + res.getInfo(),
					Toast.LENGTH_SHORT).show();

		}

	}

	public void onLike(Object obj) {
		// The request needs the sex parameter, as in sendPublicMessage.
		if (MainActivity.user == null) {
			Toast.makeText(getApplicationContext(), "网络不给力，请稍后重试",
					Toast.LENGTH_SHORT).show();
			return;
		}

		// Kept so the case NEWS_LIKE branch can update this button's count when the reply arrives.
		goodButton = (Button) obj;
		// The reply returns to onNetworkResult under case NEWS_LIKE.
		NetworkUtil nu = new NetworkUtil(PublicMessageCommentActivity.this,
				NetworkUtil.NEWS_LIKE);
		nu.setNetworkResultListener(this);
		nu.addParamsItem("id", "" + MainActivity.id);
		nu.addParamsItem("nid", "" + msg.getId());

		nu.addParamsItem("type", "" + 3);// type = 3点赞
		nu.addParamsItem("sex", "" + MainActivity.user.getGender());
		nu.addParamsItem("self", msg.getUid() == MainActivity.id ? "1" : "0");
		{
			nu.sendMessage();

		}
		loadingBar.setVisibility(View.VISIBLE);

	}

	public PublicMessage getMsg() {
		return msg;
	}

	@SuppressLint("unused")
	public void setMsg(PublicMessage msg) {
		this.msg = msg;
	}

	@Override
	public void onNetworkResult(int id, Object obj) {

		String result = (String) obj;

		PublicMessageListDBService pDbService = new PublicMessageListDBService(
				PublicMessageCommentActivity.this);
		switch (id) {
		case NetworkUtil.NETWORK_ERROR_500:
		case NetworkUtil.NETWORK_ERROR_NOTLINK:
			// A failed request ends the page load, so the list can ask for that page again.
			commentListView.onLoadComplete();
			break;
		// Code 1 gives the own profile; its id is forced to MainActivity.id, it becomes the static
		// user, and it is written to the local database for requestSex to find next time.
		case NetworkUtil.MYPROFILE_READ: {
			// request_self

			UserResult res = NetworkUtil.parseByGson(result,
					UserResult.class);

			if (res.getCode() == 1) {
				User user = res.getURLDecodedUser();
				user.setId((MainActivity.id));
				MainActivity.user = user;
				MyLog.i("profiledownload", MainActivity.user.toString());
				// insert or update MainActivity.user into DataBase
				UserMessageDBService umDBService = new UserMessageDBService(
						getApplicationContext());
				umDBService.updateUserMessage(user);

			}

			break;
		}
		case NetworkUtil.NEWS_LIKE: {
			// 点赞
			Result res = NetworkUtil.parseByGson(result, Result.class);

			// Code 1 adds one like locally; -1 means this user already liked the post.
			if (res.getCode() == 1) {
				Toast.makeText(PublicMessageCommentActivity.this, "赞成功",
						Toast.LENGTH_SHORT).show();
				msg.setNum_good(msg.getNum_good() + 1);
				goodButton.setText("" + msg.getNum_good());

			} else if (res.getCode() == -1) {
				Toast.makeText(getApplicationContext(), "你只可以赞一次",
						Toast.LENGTH_SHORT).show();

			} else {
				Toast.makeText(getApplicationContext(), "失败", Toast.LENGTH_SHORT)
						.show();
			}

			break;
		}
		// The reply holds one JSON comment per line, and the last line is a Result whose info
		// carries the like and comment counts.
		case NetworkUtil.REQUEST_COMMENT: {
			// request_comment
			time++;// 下次刷下一个list

			// 每行一条评论，最后一行是点赞数和评论数
			String[] results = result.split("\n");

			LinkedList<PublicMessageComment> reslist = new LinkedList<PublicMessageComment>();
			if (msg != null)
				MyLog.i("request_comment", msg.toString());

			// Stops before the last line, which holds the counts, not a comment; lines that fail
			// to parse are skipped.
			for (int i = 0; i < results.length - 1; i++) {

				MyLog.i("request_comment" + i, results[i]);

				PublicMessageComment item = NetworkUtil.parseByGson(
						results[i], PublicMessageComment.class);

				if (item != null) {
					item.urlDecoded();

					// Comments by the post owner are marked host and shown with the host label
					// instead of their own.
					if (item.getUid() == msg.getUid()) {
						item.setHost(true);
						item.setLabel("楼主");
					} else {
						item.setHost(false);
					}

					item.setNid(msg.getId());
					reslist.add(item);

				}

			}

			// Info is "likes comments" separated by a space. Example: "12 7" sets num_good 12 and
			// num_comment 7; a malformed pair leaves both counts unchanged.
			Result likesResult = NetworkUtil.parseByGson(
					results[results.length - 1], Result.class);
			if (likesResult != null && likesResult.getCode() == 1) {
				try {
					String[] nums = likesResult.getInfo().split(" ");
					msg.setNum_good(Integer.parseInt(nums[0]));
					msg.setNum_comment(Integer.parseInt(nums[1]));

				} catch (NumberFormatException | IndexOutOfBoundsException e) {
				}
			}

			// append new comments into atUsers
			if (data != null && data.size() > 1) {
				if (atUsers != null) {
					AtUser.appendAtUsersByComments(atUsers, reslist, this.id,0,
							reslist.size());
				}
			}
			data.addAll(reslist);

			if (commented)
				sortAndNotify();
			else
				adapter.notifyDataSetChanged();

			// Reporting the page's real size lets the list view know whether more pages may
			// follow.
			commentListView.setResultSize(reslist.size());
			commentListView.onLoadComplete();

			break;
		}
		// There is no break here, so it falls into default, which only breaks.
		case NetworkUtil.REPORT: {
			Result res = NetworkUtil.parseByGson(result, Result.class);
			if (res.getCode() == 1)
				Toast.makeText(getApplicationContext(), "举报成功",
						Toast.LENGTH_SHORT).show();
		}

		default:
			break;
		}

		// Every reply path persists msg and hides the loading bar after the switch.
		MyLog.i("onNetworkResult", msg.toString());
		pDbService.updatePublicMessage(msg);
		loadingBar.setVisibility(View.GONE);

	}

	public Button getCommentButton() {
		return commentButton;
	}

	public void setCommentButton(Button commentButton) {
		this.commentButton = commentButton;
	}

	/**
	 * Returns the label to send and sets status. Own post gives the host label with "1"; a known
	 * label gives "1"; own comment among loaded ones gives its label, "1", and is cached;
	 * otherwise the cache is tried while comments remain unloaded. Example: data size 8 and
	 * num_comment 7 means all 7 are loaded, so status "0" and "".
	 */
	private String getLabel() {

		if (msg.getUid() == id) {
			// 是楼主
			label = "楼主";
			status = "1";
		} else if (label != null && label.length() > 0) {
			// 不是楼主但已评论过
			status = "1";
			return label;
		} else {
			MyLog.e("PublicMessageComment", "id = " + id);
			// Looks at data[i + 1] so the post item at index 0 is never checked.
			for (int i = 0; i < data.size() - 1; i++) {
				// 在已加载的评论中查找自己的评论
				if (data.get(i + 1).getUid() == id) {
					MyLog.e("PublicMessageComment", "datalabel = " + data.get(i + 1).getLabel());
					label = data.get(i + 1).getLabel();
					status = "1";// 已评论
					NewsCacheHandler.addCommentedNews(getApplicationContext(),
							data.get(i + 1));
					return label;
				}
			}

			// "-1" stays when not all comments are loaded and the cache has no label, or when more
			// items are held than num_comment counts.
			status = "-1"; // 未评论
			// 评论已全部加载，且其中没有自己的评论
			if (data.size() - 1 == msg.getNum_comment()) {
				status = "0"; // 未评论
				return "";
			}
			if (data.size() - 1 < msg.getNum_comment()) {
				// 从缓存中查找自己在该动态下的label
				label = NewsCacheHandler.getLabel(
						getApplicationContext(), msg.getId());
				if (label != null) {
					MyLog.e("PublicMessageComment", "from db datalabel = " + label);
					status = "1";// 已评论
					return label;
				}

			}
			return "";

		}
		return label;
	}

	// 横竖屏切换时的状态保存
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("status", status);
		outState.putString("label", label);
		outState.putString("content", content);
		outState.putInt("id", id);
		outState.putInt("time", time);
		outState.putInt("position", position);
		outState.putBoolean("commented", commented);
		outState.putBundle("PublicMessage", msg.getSaveBundle());
		outState.putBundle("PublicMessageComment",
				PublicMessageComment.getListSaveBundle(data));
		super.onSaveInstanceState(outState);
	}

	/**
	 * The adapter is rebuilt from the restored list; onCreate then wires it to this activity and
	 * the list view.
	 */
	private void restoreSavedInstanceState(Bundle savedInstanceState) {
		status = savedInstanceState.getString("status");
		label = savedInstanceState.getString("label");
		content = savedInstanceState.getString("content");
		id = savedInstanceState.getInt("id");
		time = savedInstanceState.getInt("time");
		position = savedInstanceState.getInt("position");
		commented = savedInstanceState.getBoolean("commented");
		msg = new PublicMessage(savedInstanceState.getBundle("PublicMessage"));
		Bundle b = savedInstanceState.getBundle("PublicMessageComment");
		data = PublicMessageComment.getListBySavedBundle(b);
		adapter = new PublicMessageCommentAdapter(getApplicationContext(), data);

	}

	// 评论后按时间排序并去掉重复的评论
	private void sortAndNotify() {
		// Orders data by time, oldest first, so an own comment added locally and the same comment
		// from a later page end up side by side.
		Collections.sort(data, new Comparator<PublicMessageComment>() {
			@Override
			public int compare(PublicMessageComment cm1, PublicMessageComment cm2) {
				return cm1.getTime() > cm2.getTime() ? 1 : (cm1.getTime() < cm2
						.getTime() ? -1 : 0);
			}
		});
		// Removes the second of each adjacent pair with equal ids, and i-- checks the same
		// position again. Example: ids 5, 5, 5, 8 become 5, 8.
		for (int i = 0; i < data.size() - 1; i++) {
			PublicMessageComment msg1 = data.get(i);
			PublicMessageComment msg2 = data.get(i + 1);
			MyLog.e("PublicMessageComment", "i = " + i + " msg1.id=" + msg1.getId() + " msg2.id="
					+ msg2.getId());
			if (msg1.getId() == msg2.getId()) {
				data.remove(msg2);
				i--;// 重新判断下一个
			}
		}
		adapter.notifyDataSetChanged();
	}

}
