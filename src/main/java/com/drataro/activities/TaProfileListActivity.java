/*
 * Shows the chat partner's profile. It first fills the header views and a two-column list from the
 * User held by the chat message service, then asks the server for a fresh copy and redraws the
 * screen when that copy arrives. One shared NetworkUtil sends the profile read and reports both
 * text replies and file downloads back to this activity. The voice button later switches that same
 * object to the audio-read type, and the three-part reply decides whether the cached voice file is
 * reused or a new one is downloaded before playback. The pass button sends its own request; when
 * that request succeeds, the match state in MainActivity is reset and the screen closes.
 */
package com.drataro.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.os.MessageQueue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.drataro.MyApplication;
import com.drataro.R;
import com.drataro.components.MyLog;
import com.drataro.domain.User;
import com.drataro.network.DrataRoUrls;
import com.drataro.network.NetworkUtil;
import com.drataro.result.Result;
import com.drataro.result.UserResult;
import com.drataro.service.PreferencesService;
import com.drataro.utils.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TaProfileListActivity extends Activity implements NetworkUtil.FileDownloadListener,
		NetworkUtil.NetworkResultListener
{

	/**
	 * These are the list rows. Each map gets "title" from the resource array and later gets
	 * "content" from refreshViews. The adapter reads this same list, so edits show after
	 * notifyDataSetChanged.
	 */
	private List<HashMap<String, Object>> data;
	private ListView listView;
	private SimpleAdapter adapter;
	private TextView titleView;
	private ImageView genderImage;
	private TextView nicknameView;
	private TextView ageView;
	private TextView constellationView;
	private TextView monologueView;
	private TextView hobbyView;
	private Button reportButton, passButton;
	private MediaPlayer mediaPlayer;
	/**
	 * This is replaced each time the voice dialog opens, and the playback callbacks use the latest
	 * one.
	 */
	private ImageView playvoice_icon;
	private AnimationDrawable playingDrawable;// 播放语音的动画效果
	private ProgressBar loadingBar;

	/**
	 * It starts as the chat service's copy and is replaced by the decoded user from the
	 * profile-read reply.
	 */
	private User taUser;
	/**
	 * The profile read and the voice request share this object. After downLoadVoice changes its
	 * type, any later sendMessage on it goes out as an audio read.
	 */
	private NetworkUtil networkUtil;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_taprofilelist);
		MyApplication.getInstance().addActivity(this);
		// Both listeners are attached before upDateProfile sends, so the reply and any download
		// reach this activity.
		networkUtil = new NetworkUtil(this, NetworkUtil.TAPROFILE_READ);
		networkUtil.setNetworkResultListener(this);
		networkUtil.setFileDownLoadListener(this);
		initialComponents();
		setListeners();
		// The order matters: views must exist before refreshViews. Cached data is shown first, and
		// only then is the server copy requested.
		taUser = MainActivity.chatMessageService.getTaUser();
		refreshViews();
		upDateProfile();
	}

	private void initialComponents()
	{
		((ImageView) findViewById(R.id.otherTitleMenubutton)).setVisibility(View.INVISIBLE);
		loadingBar = (ProgressBar) findViewById(R.id.otherTitle_loadingProgressBar);
		titleView = (TextView) findViewById(R.id.otherTitleText);
		titleView.setText("Ta的资料");
		ageView = (TextView) findViewById(R.id.taprofile_age_text);
		constellationView = (TextView) findViewById(R.id.taprofile_constellation_text);
		nicknameView = (TextView) findViewById(R.id.taprofile_nickname_text);
		monologueView = (TextView) findViewById(R.id.taprofile_list_monologue);
		hobbyView = (TextView) findViewById(R.id.taprofile_list_hobby);
		genderImage = (ImageView) findViewById(R.id.taprofile_gender_icon);
		listView = (ListView) findViewById(R.id.profileLayout_taProfile_listView);
		reportButton = (Button) findViewById(R.id.taprofile_reportButton);
		passButton = (Button) findViewById(R.id.taprofile_passButton);
		// refreshViews fills content by index from a four-element array, so this resource array
		// should have no more than four entries.
		data = initialData(R.array.profile_list);
		// The "title" key goes to the item name view and the "content" key goes to the content
		// view of each row.
		adapter = new SimpleAdapter(this, data, R.layout.myprofile_list_item, new String[]
		{ "title", "content" }, new int[]
		{ R.id.myProfile_list_itemName, R.id.myProfile_list_itemContent });
		listView.setAdapter(adapter);
		// One player serves every playback and is released in onDestroy.
		mediaPlayer = new MediaPlayer();
	}

	private void setListeners()
	{
		reportButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(TaProfileListActivity.this, ReportActivity.class);
				// The report screen gets type 1 and the partner's email.
				intent.putExtra("type", 1);
				intent.putExtra("email", MainActivity.taEmail);
				startActivity(intent);
				overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
			}
		});
		// This opens a yes/no dialog, and only "yes" sends the pass request.
		passButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				final AlertDialog dlg = new AlertDialog.Builder(TaProfileListActivity.this).create();
				dlg.show();
				Window window = dlg.getWindow();
				window.setContentView(R.layout.dialog_chat);
				TextView dialogTextView = (TextView) window.findViewById(R.id.dialog_chat_alerttext);
				Button confirm = (Button) window.findViewById(R.id.dialog_chat_confirm);
				Button cancle = (Button) window.findViewById(R.id.dialog_chat_cancle);
				dialogTextView.setText("停止与TA聊天？");
				confirm.setText("是");
				cancle.setText("否");
				confirm.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						// A separate NetworkUtil leaves the shared one's type and params as they
						// are. Its reply still arrives in onNetworkResult as PASS_TA.
						NetworkUtil networkUtil = new NetworkUtil(getApplicationContext(), NetworkUtil.PASS_TA);
						networkUtil.setNetworkResultListener(TaProfileListActivity.this);
						networkUtil.addParamsItem("id", MainActivity.id + "");
						networkUtil.addParamsItem("type", "2");
						networkUtil.sendMessage();
						loadingBar.setVisibility(View.VISIBLE);
						dlg.dismiss();
					}
				});
				cancle.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						dlg.dismiss();
					}
				});
			}
		});
	}

	/**
	 * Builds one map per string in the array. Each map holds only "title" until refreshViews adds
	 * "content".
	 */
	private List<HashMap<String, Object>> initialData(int res)
	{
		List<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		String[] itemsName = getResources().getStringArray(res);
		for (int i = 0; i < itemsName.length; i++)
		{
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("title", itemsName[i]);
			data.add(item);
		}
		return data;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	private void refreshViews()
	{
		ageView.setText(taUser.getAgeToString());
		constellationView.setText(taUser.getConstellation());
		nicknameView.setText(taUser.getNickname());
		titleView.setText(taUser.getNickname() + "的资料");
		nicknameView.setVisibility(View.VISIBLE);
		monologueView.setText(taUser.getMonologue());
		hobbyView.setText(taUser.getHobby());
		// Gender 1 shows the boy icon and 0 shows the girl icon. Any other value leaves the icon
		// as the layout set it.
		if (taUser.getGender() == 1)
		{
			genderImage.setImageResource(R.drawable.icon_gender_boy);
		} else if (taUser.getGender() == 0)
		{
			genderImage.setImageResource(R.drawable.icon_gender_girl);
		}
		// The order is nickname, university, major, grade. Index i here fills row i of data.
		String[] itemsContent = new String[]
		{ taUser.getNickname(), taUser.getUniversityToStr(getApplicationContext()), taUser.getMajorToStr(getApplicationContext()),
				taUser.getGradeToString(getApplicationContext()) };
		for (int i = 0; i < data.size(); i++)
		{
			HashMap<String, Object> item = data.get(i);
			item.put("content", itemsContent[i]);
			data.set(i, item);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Sends MainActivity.id with the type given at construction, which is the profile read. The
	 * loading bar stays visible until the reply is handled.
	 */
	private void upDateProfile()
	{
		networkUtil.addParamsItem("id", MainActivity.id + "");
		networkUtil.sendMessage();
		loadingBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Opens a dialog: its left half starts the animation and the voice request, and its right half
	 * closes the dialog.
	 */
	public void taVoice(View view)
	{
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(R.layout.alertdialog);
		View leftLayout = window.findViewById(R.id.voicedialog_leftlayout);
		playvoice_icon = (ImageView) window.findViewById(R.id.playvoice_icon);
		View rightLayout = window.findViewById(R.id.voicedialog_rightlayout);
		leftLayout.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				playvoice_icon.setImageResource(R.drawable.frame_playvoicerecord);
				playingDrawable = (AnimationDrawable) playvoice_icon.getDrawable();
				getMainLooper();
				// The idle handler starts the animation once the current thread's queue is idle.
				// Returning false removes the handler after this single run.
				Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler()
				{

					@Override
					public boolean queueIdle()
					{
						playingDrawable.start();
						return false;
					}
				});
				downLoadVoice();
			}
		});
		rightLayout.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				dlg.cancel();
			}
		});
	}

	private void playMyVoice(File file)
	{
		try
		{
			// reset clears any earlier source, so the one player can be reused for every play.
			mediaPlayer.reset();
			mediaPlayer.setDataSource(file.getAbsolutePath());
			mediaPlayer.prepare();
			mediaPlayer.start();
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
			{

				@Override
				public void onPrepared(MediaPlayer mp)
				{
					mediaPlayer.start();
				}
			});
			// When playback ends, the animation stops and the icon is set back to the animation
			// resource.
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{

				@Override
				public void onCompletion(MediaPlayer mp)
				{
					playingDrawable.stop();
					playvoice_icon.setImageResource(R.drawable.frame_playvoicerecord);
				}
			});
		} catch (Exception e)
		{
			e.printStackTrace();
			// On any failure the animation is stopped, so the icon doesn't keep running with no
			// sound.
			playingDrawable.stop();
		}
	}

	private void downLoadVoice()
	{
		// Switches the shared utility to the audio-read type. The request carries the id and type
		// "1".
		networkUtil.setType(NetworkUtil.TAPROFILE_AUDIOREAD);
		networkUtil.addParamsItem("id", MainActivity.id + "");
		networkUtil.addParamsItem("type", "1");
		networkUtil.sendMessage();
	}

	public void titleButton(View view)
	{
		// The caller gets result code 1, and then the screen slides out.
		setResult(1);
		finish();
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}

	public void menuButton(View view)
	{
		Intent intent = new Intent(this, ModifyProfileActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
	}

	/**
	 * Back goes through titleButton, so it yields the same result code and animation. No key
	 * reaches super here, since false is returned without calling it.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// 拦截BACK键不让退出程序
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			titleButton(null);
		}
		return false;
	}

	@Override
	public void onFileDownload(int result, byte[] data)
	{
		// Result codes: NETWORK_SUCCESS writes any bytes to the cache file, and null bytes just
		// play the existing cache. NETWORK_FILEDOWNLOAD plays the cache only if it exists. -1
		// stops the animation. Any other value plays the file as is.
		final File file = FileUtil.getVoiceCacheFile(getApplicationContext());
		switch (result)
		{
		case NetworkUtil.NETWORK_SUCCESS:
			if (data != null)
			{
				FileOutputStream fileOutputStream;
				// Write errors are only logged, and playback is still tried on whatever file is
				// there.
				try
				{
					fileOutputStream = new FileOutputStream(file);
					fileOutputStream.write(data);
					fileOutputStream.close();
				} catch (FileNotFoundException e)
				{
					e.printStackTrace();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			break;
		case NetworkUtil.NETWORK_FILEDOWNLOAD:
			if (!file.exists())
			{
				Toast.makeText(getApplicationContext(), "本地没有缓存", Toast.LENGTH_SHORT).show();
				return;
			}
			break;
		case -1:
			// TA没有录音：缓存里的是别的声音，不播放
			playingDrawable.stop();
			return;
		}
		playMyVoice(file);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		mediaPlayer.release();
	}

	@Override
	public void onNetworkResult(int type, Object response)
	{
		// Every reply arrives as a String and is parsed according to the request type.
		String result = (String) response;
		switch (type)
		{
		case NetworkUtil.TAPROFILE_READ:
			UserResult userResult = NetworkUtil.parseByGson(result, UserResult.class);
			// Code 1 means success. The user is decoded and the views are redrawn; any other code
			// keeps the current data.
			if (userResult.getCode() == 1)
			{
				taUser = userResult.getURLDecodedUser();
				MyLog.i("profiledownload", taUser.toString());
				refreshViews();
			}
			break;
		case NetworkUtil.TAPROFILE_AUDIOREAD:
			// Playback goes ahead only if the reply has exactly three parts, all with code 1. Part
			// 1 is read as an int, and a negative value means there is no recording. Part 2 is
			// read as a long and compared with the value stored for this id. Non-numeric info
			// makes these parses throw.
			Result[] results = networkUtil.getResults(result);
			if (results.length == 3 && results[0].getCode() == 1 && results[1].getCode() == 1 && results[2].getCode() == 1)
			{
				int tlen = Integer.valueOf(results[1].getInfo());
				if (tlen < 0)
				{
					onFileDownload(-1, null);
					return;
				} else
				{
					PreferencesService preferencesService = new PreferencesService(this);
					long oldDate = preferencesService.getTaTin(MainActivity.id);
					long newDate = Long.parseLong(results[2].getInfo());
					// Example: stored 100 and reply 100 means the cache is reused, or the file is
					// downloaded if the cache is missing. Stored 100 and reply 120 means 120 is
					// stored and the file is downloaded.
					if (oldDate == newDate)
					{
						MyLog.i("if", "if");
						File file = FileUtil.getVoiceCacheFile(this);
						if (!file.exists())
						{
							MyLog.i("downvoice", "没有缓存");
							networkUtil.downLoadFile("http://app-server.example:8080/yugh_e34_tmpvoice/" + MainActivity.id);
						} else
						{
							MyLog.i("downvoice", "有缓存");
							// Null bytes with success skip the write and play the cached file.
							onFileDownload(NetworkUtil.NETWORK_SUCCESS, null);
						}
					} else
					{
						MyLog.i("else", "else");
						preferencesService.setTaTin(MainActivity.id, newDate);
						// The new value is saved before the download, which returns through
						// onFileDownload.
						networkUtil.downLoadFile(DrataRoUrls.DOWNLOAD_VOICE + MainActivity.id);
					}
				}
			}
			break;
		case NetworkUtil.PASS_TA:
			Result passResult = NetworkUtil.parseByGson(result, Result.class);
			// On success the status is set to 1, listeners and the match fragment are told,
			// RESULT_OK is returned, and the chat service drops the partner and is marked as
			// passed.
			if (passResult.getCode() == 1)
			{
				MyLog.i(TaProfileListActivity.class.getSimpleName(), "pass_ta");
				MainActivity.setStatus(1);
				MainActivity.callStatusChanged();
				MainActivity.getMatchFragment().onPass();
				setResult(Activity.RESULT_OK);
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
				MainActivity.chatMessageService.removeTa();
				MainActivity.chatMessageService.setPass(true);
			}
			break;
		case NetworkUtil.REPORT:
			// A toast is shown only when a report reply has code 1.
			Result reportResult = NetworkUtil.parseByGson(result, Result.class);
			if (reportResult.getCode() == 1)
			{
				Toast.makeText(getApplicationContext(), "举报成功", Toast.LENGTH_SHORT).show();
			}
			break;
		}
		// The bar is hidden after every reply type except the no-recording case, which returns
		// early.
		loadingBar.setVisibility(View.GONE);
	}
}
