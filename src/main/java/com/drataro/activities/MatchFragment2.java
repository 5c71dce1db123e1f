/*
 * Drives the match screen, where a countdown alternates between a waiting phase and a matching
 * phase taken from MainActivity.timeCounter and the screen shows the user's state, the time left
 * and a cached poem image. freshStatus and onStatusChange pick the screen from
 * MainActivity.getStatus(), and startTimeCounter runs a MyCounteDownTimer whose ticks switch
 * matchStatus between WAIT and MATCH once per phase. The match button sends a queue request, a
 * later tick polls for the result, and onNetworkResult moves the state to MATCHING or CHAT. The
 * handler's messages cancel the timer, chain the next phase and apply the downloaded bitmap held
 * in bm, all on the main thread.
 */
package com.drataro.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.drataro.R;
import com.drataro.components.MyLog;
import com.drataro.domain.TimeCounter;
import com.drataro.network.NetworkUtil;
import com.drataro.result.Result;
import com.drataro.service.ChatMessageDBService;
import com.drataro.utils.FileUtil;
import com.drataro.utils.TimeUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint({"HandlerLeak", "DefaultLocale"})
public class MatchFragment2 extends Fragment implements NetworkUtil.NetworkResultListener, MainActivity.StatusChangeListener {
	// States shown by setMatchStatus and switched on by match(); NONE means no state has been
	// chosen yet, and PASS and NONE make the button do nothing.
	public final static int MATCHSTATUS_WAIT = 0;
	public final static int MATCHSTATUS_MATCH = 1;
	public final static int MATCHSTATUS_MATCHING = 2;
	public final static int MATCHSTATUS_CHAT = 3;
	public final static int MATCHSTATUS_PASS = 4;
	public final static int MATCHSTATUS_NONE = -1;
	//一些等待判别
	private boolean timeRight = true;
	// Set when a match succeeds, from TimeUtil.getFinishTime(600000L), which is 600000 ms, or ten
	// minutes.
	private long chatFinishTime;
	// Set when the result-poll moment arrives while the queue request is still in flight.
	private boolean isRequestMissed = false;
	// Set by status changes and callOnStop so onFinish does not chain the next timer; cleared by
	// startTimeCounter.
	private boolean isTimeCounterBreak = false;
	private int timeThreadCounter = 0;
    private View mMainView;//views
	private Button matchButton;
	private TextView timeView;
	private ImageView matchImage;
	private TextView layout2text;
	private ImageView poemImage;
	private NetworkUtil networkUtil;
	// Static, so one running timer is shared by every instance, and handler and startTimeCounter
	// always cancel the old one before replacing it.
	private static MyCounteDownTimer counteDownTimer;
	// Static and public. setMatchStatus writes it through this.matchStatus.
	public static int matchStatus = MATCHSTATUS_NONE;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// One NetworkUtil carries both queue and result requests; its type and params are reset
		// before each send.
		networkUtil = new NetworkUtil(getActivity());
		networkUtil.setNetworkResultListener(this);
		// The view is built here rather than in onCreateView, so it exists before requestPoem may
		// post message 3 that sets the poem bitmap.
		initialComponents();
		setListeners();
		
		//设置诗词图片
		requestPoem();
	}
	
	private void initialComponents() {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		mMainView = inflater.inflate(R.layout.layout2, (ViewGroup) getActivity().findViewById(R.id.navigationpage), false);
		matchButton = (Button) mMainView.findViewById(R.id.layout2_match);
		timeView = (TextView) mMainView.findViewById(R.id.layout2_timecounter_text);
		matchImage = (ImageView) mMainView.findViewById(R.id.layout2_icon_match);
		poemImage = (ImageView) mMainView.findViewById(R.id.layout2_poetryImage);
		layout2text=(TextView)mMainView.findViewById(R.id.layout2_text);
	}

	private void setListeners() {
		matchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				// Status -2 and -1 open verification screens, 1 hands over to match(), and 2 opens
				// the chat; case 1 returns before the slide animation because match() plays its
				// own where needed.
				switch(MainActivity.getStatus()) {
				case -2:
					// Users of this one university go to a separate verification screen.
					if(MainActivity.user.getUniversityToStr(getActivity())
							.equals("安徽农业大学")) {
						intent.setClass(getActivity(), VerifyAccountCannotActivity.class);
					}
					else {
						intent.setClass(getActivity(), VerifyAccountActivity.class);
					}
					
					startActivity(intent);
					break;
				case -1:
					intent.setClass(getActivity(), VerifyEmailActivity.class);
					// Request code 2 is the same code used when a successful match opens the chat.
					startActivityForResult(intent, 2);
					break;
				case 1:
					match();
					return;
				case 2:
					intent.setClass(getActivity(), ChatActivity2.class);
					getActivity().startActivity(intent);
					break;
				}
				
				getActivity().overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);

			}
		});
	}
	
	private void requestPoem() {
		// Does nothing until MainActivity.poemAddr is known; the cache file is derived from the
		// full URL, so a new address gives a new file.
		if(MainActivity.poemAddr != null) {
			String url = "http://poems.example/backcms/poemimg/" + MainActivity.poemAddr;
			final File poemImageFile = FileUtil.getImgCacheFileByMD5(getActivity(), url);
			if(poemImageFile.exists()) {//如果文件已经存在了，就不需要向网络请求了
				MyLog.i("MatchFragment2", "poemImageFile exists + " + poemImageFile.getAbsolutePath());
				// bm is handed over through the shared field, and message 3 applies it on the main
				// thread.
				bm = BitmapFactory.decodeFile(poemImageFile.getAbsolutePath());
				handler.sendEmptyMessage(3);
			}else {
				MyLog.i("MatchFragment2", "poemImageFile exists");
				NetworkUtil networkUtil = new NetworkUtil(getActivity());
				networkUtil.setFileDownLoadListener(new NetworkUtil.FileDownloadListener() {
					
					@Override
					public void onFileDownload(int result, byte[] data) {
						// Null or empty data leaves the current image unchanged. A failed file
						// write still shows the image, because decoding uses the downloaded bytes,
						// and leaves no partial file, so a later run downloads again.
						if(data != null && data.length > 0) {
							FileOutputStream outputStream = null;
							try {
								poemImageFile.createNewFile();
								outputStream = new FileOutputStream(poemImageFile);
								outputStream.write(data);
							} catch (IOException e) {
								e.printStackTrace();
								poemImageFile.delete();
							} finally {
								if(outputStream != null) {
									try {
										outputStream.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
							
							bm = BitmapFactory.decodeByteArray(data, 0, data.length);
							handler.sendEmptyMessage(3);
						}
					}
				});

				networkUtil.downLoadFile(url);
			}
		}
	}

	// Counts down to the end of the current phase, ticking each second; onFinish chains the next
	// phase through the handler.
	private class MyCounteDownTimer extends CountDownTimer {
		@SuppressLint("SimpleDateFormat")
		private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");

		public MyCounteDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			Log.e("MyCountDownTimer", simpleDateFormat.format(new Date(millisInFuture)));
			Log.e("MyCountDownTimer", "" + millisInFuture);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Hours are not wrapped at 24; for example 3725000 ms gives 3725000/3600000 = 1 hour,
			// 125000/60000 = 2 minutes and 3725 % 60 = 5 seconds, shown as 01:02:05.
			String timeString = String.format("%02d:%02d:%02d", 
					millisUntilFinished / (60*60*1000),//时
					(millisUntilFinished % (60*60*1000)) / (60 * 1000),//分,
					((millisUntilFinished / 1000) % 60));//秒
			
			timeView.setText(timeString);
			// waitStart and matchStart let each phase call setMatchStatus once, on its first tick,
			// and each arms the other for the next phase.
			if(MainActivity.timeCounter.getMode() == TimeCounter.WAIT2MATCH) {
				if(waitStart && timeRight) {
					setMatchStatus(MATCHSTATUS_WAIT);
					waitStart = false;
					matchStart = true;
				}
			}
			else if(MainActivity.timeCounter.getMode() == TimeCounter.MATCHING) {
				if(matchStart && timeRight) {
					setMatchStatus(MATCHSTATUS_MATCH);
					matchStart = false;
					waitStart = true;
				}else if(TimeUtil.isRequestResultTime(millisUntilFinished - TimeUtil.TIME_ZERO)) {
					// If the queue request is still in flight (button disabled), the result poll is
					// deferred through isRequestMissed and sent from onNetworkResult once queueing
					// succeeds.
					if(matchStatus == MATCHSTATUS_MATCHING)requestMatchResult(100);
					else if(!matchButton.isEnabled())isRequestMissed = true;
				}
			}
		}

		@Override
		public void onFinish() {
			// Message 1 is queued before 2, so the old timer is cancelled and cleared before
			// message 2 stores a new one in the static field.
			handler.sendEmptyMessage(1);
			if(!isTimeCounterBreak)
			handler.sendEmptyMessage(2);
		}
		
	}
	
	private Bitmap bm;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 1:
				// Runs after onFinish, so counteDownTimer is non-null unless callOnStop or
				// startTimeCounter cleared it first.
				counteDownTimer.cancel();
				counteDownTimer = null;
				break;
			case 2:
				// A user still queued when the matching phase ends gets a dialog that closes
				// itself after 3000 ms.
				if(MainActivity.timeCounter.getMode() == TimeCounter.MATCHING &&
				matchStatus == MATCHSTATUS_MATCHING) {
					final AlertDialog dlg = new AlertDialog.Builder(getActivity()).create();
					dlg.show();
					dlg.getWindow().setContentView(R.layout.dialog_nexttime);
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							dlg.dismiss();
						}
					}, 3000);
				}
				// Starts the timer for the following phase; a delay of zero or less leaves no
				// timer running.
				long delay = MainActivity.timeCounter.getNextFinalTime();
				MyLog.i("MatchFragment2", "delay="+delay);
				if(delay > 0) {
					counteDownTimer = new MyCounteDownTimer(delay, 1000);
					counteDownTimer.start();
				}
				break;
			case 3:
				poemImage.setImageBitmap(bm);
				break;
			}
		}
	};
	
	private void startTimeCounter() {
		// Resets both one-shot flags so the first tick of the new timer sets the phase's status
		// again.
		MainActivity.timeCounter.resetMark();
		isTimeCounterBreak = false;
		matchStart = true;
		waitStart = true;
		long delay = MainActivity.timeCounter.getNextFinalTime();
		MyLog.i("MatchFragment2", "delay="+delay);
		if(delay > 0) {
			// Replacing a live timer without cancelling it would leave two timers ticking and both
			// calling onFinish.
			if(counteDownTimer != null) {
				MyLog.e("MatchFragment2", "startTimeCounter countDownTime != null");
				counteDownTimer.cancel();
				counteDownTimer = null;
			}
			counteDownTimer = new MyCounteDownTimer(delay, 1000);
			counteDownTimer.start();
		}
		MyLog.e("MatchFragment2", "startTimeCounter");
	}

	private void match() {
		Toast toast = null;
		switch(matchStatus) {
		// Only MATCH sends a request; WAIT, MATCHING and CHAT answer locally, while PASS and NONE
		// do nothing.
		case MATCHSTATUS_MATCH:
			// Without a cloud login the user sees a retry message if login is still in progress,
			// or is asked to log in again otherwise.
			if(MainActivity.isCloudLoged) {
				networkUtil.setType(NetworkUtil.REQUEST_MATCH);
				networkUtil.addParamsItem("id", "" + MainActivity.id);
				networkUtil.addParamsItem("type", "0");
				networkUtil.sendMessage();
				// Stays disabled until onNetworkResult answers REQUEST_MATCH or reports
				// NETWORK_ERROR_NOTLINK/NETWORK_ERROR_500, which blocks duplicate queue requests.
				matchButton.setEnabled(false);
			}
			else {
				if(MainActivity.isCloudLogging) {toast = Toast.makeText(getActivity(), "服务器连接中，请稍后重试", Toast.LENGTH_LONG);}else
				toast =Toast.makeText(getActivity(), "网络撒娇了，退出重新登录一下吧", Toast.LENGTH_LONG);
				toast.show();
			}
			break;
		case MATCHSTATUS_WAIT:
			Toast.makeText(getActivity(), "还没到match时间噢!", Toast.LENGTH_SHORT).show();
			break;
		case MATCHSTATUS_MATCHING:
			Toast.makeText(getActivity(), "正在为您匹配，请耐心等待", Toast.LENGTH_SHORT).show();
			break;
		case MATCHSTATUS_CHAT:
			Intent intent = new Intent(getActivity(), ChatActivity2.class);
			getActivity().startActivity(intent);
			getActivity().overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
			break;
		}
	}
	
	public void freshStatus() {//发生状态改变时，对界面元素进行刷新
		// Status -1 and -2 show the same verification screen; 2 shows the chat screen, and 1 sets
		// the phase screen and restarts the countdown.
		switch(MainActivity.getStatus()){
		case -1:
			matchButton.setBackgroundResource(R.drawable.button_match);
			matchButton.setText("点击验证");
			layout2text.setText("点击验证身份后");
			timeView.setText("每次遇见一个同城高校的异性");
			poemImage.setVisibility(ImageView.INVISIBLE);
			break;
		case -2:
			matchButton.setBackgroundResource(R.drawable.button_match);
			matchButton.setText("点击验证");
			layout2text.setText("点击验证身份后");
			timeView.setText("每次遇见一个同城高校的异性");
			poemImage.setVisibility(ImageView.INVISIBLE);
			break;
		case 2:
			poemImage.setVisibility(ImageView.VISIBLE);
			// Stops a pending onFinish from restarting the countdown now that a chat is under way.
			isTimeCounterBreak = true;
			layout2text.setVisibility(ImageView.VISIBLE);
			layout2text.setText("华年不长，有你刚好 ^_^");
			matchButton.setText("chat");
			matchButton.setVisibility(View.VISIBLE);
			matchButton.setBackgroundResource(R.drawable.button_match);
			break;
		case 1:
			poemImage.setVisibility(ImageView.VISIBLE);
    		if(MainActivity.timeCounter.getMode() == TimeCounter.MATCHING) {
    			// In the matching phase an existing state such as MATCHING or CHAT is kept and
    			// only redrawn; NONE becomes MATCH.
    			if(matchStatus == MATCHSTATUS_NONE)
    			setMatchStatus(MATCHSTATUS_MATCH);
    			else setMatchStatus(matchStatus);
    		}
    		else if(MainActivity.timeCounter.getMode() == TimeCounter.WAIT2MATCH) {
    			setMatchStatus(MATCHSTATUS_WAIT);
    		}
    		else MyLog.i("freshstatus", "else");
			// Always restarts the timer and clears isTimeCounterBreak, so status 1 re-enables
			// phase chaining.
			startTimeCounter();
			break;
		}
	}

	public void setMatchStatus(int matchStatus) {
		this.matchStatus = matchStatus;
		// Every branch sets text and visibility explicitly, so the screen depends only on the new
		// state, not the old one.
		matchButton.setBackgroundResource(R.drawable.button_match);
		switch (matchStatus) {
		case MATCHSTATUS_MATCH:
			matchButton.setVisibility(View.VISIBLE);
			matchButton.setText("match");
			matchImage.setVisibility(View.VISIBLE);
			matchImage.clearAnimation();
			layout2text.setVisibility(ImageView.VISIBLE);
			layout2text.setText("离match结束还有");
			timeView.setVisibility(View.VISIBLE);
			timeRight = true;
			break;
		case MATCHSTATUS_WAIT:
			matchButton.setVisibility(View.VISIBLE);
			matchButton.setText("match");
			matchImage.setVisibility(View.VISIBLE);
			matchImage.clearAnimation();
			layout2text.setVisibility(ImageView.VISIBLE);
			layout2text.setText("离match还有");
			timeView.setVisibility(View.VISIBLE);
			timeRight = true;
			break;
		case MATCHSTATUS_MATCHING:
			matchButton.setVisibility(View.VISIBLE);
			matchButton.setText("match");
			matchImage.setVisibility(View.VISIBLE);
			// The rotating icon marks the queued-but-unmatched state; every other state clears it
			// or hides the icon.
			matchImage.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.rotate));
			layout2text.setVisibility(ImageView.VISIBLE);
			layout2text.setText("正在为您找Ta...");
			timeView.setVisibility(View.VISIBLE);
			timeRight = true;
			break;
		case MATCHSTATUS_CHAT:
			matchButton.setVisibility(View.VISIBLE);
			matchButton.setText("chat");
			matchImage.setVisibility(View.INVISIBLE);
			matchImage.clearAnimation();
			layout2text.setText("华年不长，有你刚好 ^_^");
			layout2text.setVisibility(ImageView.VISIBLE);
			timeView.setVisibility(View.INVISIBLE);
			timeRight = false;
			break;
		case MATCHSTATUS_PASS:
			// After a pass the button is hidden until onPass or a timer tick sets another state.
			matchButton.setVisibility(View.INVISIBLE);
			matchImage.setVisibility(View.INVISIBLE);
			layout2text.setVisibility(ImageView.VISIBLE);
			layout2text.setText("请等待下次match");
			timeView.setVisibility(View.VISIBLE);
			timeRight = true;
			break;
		}
	}
	
	public int getMatchStatus() {
		return matchStatus;
	}
	
	// One-shot flags read by onTick; startTimeCounter arms both.
	private boolean matchStart, waitStart;
	
	public void requestMatchResult(long delay) {
		// Posting through handler runs the request on the main thread after the given delay in
		// milliseconds.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				networkUtil.setType(NetworkUtil.REQUEST_MATCH_RESULT);
				networkUtil.addParamsItem("id", "" + MainActivity.id);
				networkUtil.addParamsItem("type", "1");
				networkUtil.sendMessage();
			}
		}, delay);
	}

	public long getChatFinishTime() {
		return chatFinishTime;
	}

	public void onPass() {
		// Passing during the matching phase shows the wait-for-next-match screen; during the
		// waiting phase it returns to the normal wait screen.
		if(MainActivity.timeCounter.getMode() == TimeCounter.MATCHING) {
			setMatchStatus(MATCHSTATUS_PASS);
		}
		else if(MainActivity.timeCounter.getMode() == TimeCounter.WAIT2MATCH) {
			setMatchStatus(MATCHSTATUS_WAIT);
		}
	}

	@Override
	public void onNetworkResult(int type, Object res) {
		if(type == NetworkUtil.NETWORK_ERROR_500 || type == NetworkUtil.NETWORK_ERROR_NOTLINK) {
			if(!matchButton.isEnabled())
				matchButton.setEnabled(true);
			return;
		}
		// NETWORK_ERROR_500 and NETWORK_ERROR_NOTLINK return above, so they never reach this parse and
		// re-enable the button.
		Result result = NetworkUtil.parseByGson((String) res, Result.class);
		switch(type) {
		case NetworkUtil.REQUEST_MATCH:
			// A successful queue counts only if the matching phase is still running; a code of -1
			// means the user was already queued.
			if(result.getCode() == 1 && MainActivity.timeCounter.getMode() == TimeCounter.MATCHING) {//排队成功
				setMatchStatus(MATCHSTATUS_MATCHING);
				Toast.makeText(getActivity(), "排队成功", Toast.LENGTH_LONG).show();
				// Sends the result poll that onTick deferred while this request was pending.
				if(isRequestMissed) {
					requestMatchResult(100);
					isRequestMissed = false;
				}
			}else if(result.getCode() == -1){//已排过队
				Toast.makeText(getActivity(), "您已经排过队了", Toast.LENGTH_SHORT).show();
			}
			// Re-enabled for every REQUEST_MATCH answer, whatever its code.
			matchButton.setEnabled(true);
			break;
		case NetworkUtil.REQUEST_MATCH_RESULT:
			if(result.getCode() == 1 && MainActivity.timeCounter.getMode() == TimeCounter.MATCHING) {//匹配成功
				// Hands the matched partner to the chat service and starts its timer, then clears
				// stored chat messages so the new chat starts empty.
				MainActivity.chatMessageService.setTa(result.getInfo());
				MainActivity.chatMessageService.startTimeCounter();
				Toast.makeText(getActivity(), "匹配成功", Toast.LENGTH_SHORT).show();
				setMatchStatus(MATCHSTATUS_CHAT);
				chatFinishTime = TimeUtil.getFinishTime(600000L);
				ChatMessageDBService dbService = new ChatMessageDBService(getActivity());
				dbService.deleteAll();
				Intent intent = new Intent(getActivity(), ChatActivity2.class);
				startActivityForResult(intent, 2);
				getActivity().overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
			}else {//未匹配到
				// A failed poll during the matching phase stays silent; the error toast appears
				// only once the phase has ended.
				if(MainActivity.timeCounter.getMode() != TimeCounter.MATCHING) {
					Toast.makeText(getActivity(), "匹配失败 code=" + result.getCode() + "info=" + result.getInfo(), Toast.LENGTH_SHORT).show();
				}
			}
			break;
		}
	}

	@Override
	public void onStatusChange(int status) {
		// Blocks the pending onFinish chaining; freshStatus re-enables it through startTimeCounter
		// when the status is 1.
		isTimeCounterBreak = true;
		if(status == 2) {
			// Status 2 clears the countdown and label text before the chat screen is drawn.
			layout2text.setText("");
			timeView.setText("");
		}
		freshStatus();
	}

	public void callOnStop() {
		// Called from outside the fragment's own lifecycle methods; after this, no timer runs
		// until startTimeCounter is called again.
		isTimeCounterBreak = true;
		// Drops pending messages 1 and 2 and cancels the timer here, with isTimeCounterBreak
		// stopping the restart in onFinish.
		handler.removeMessages(1);
		handler.removeMessages(2);
		if(counteDownTimer != null) {
			counteDownTimer.cancel();
			counteDownTimer = null;
		}
	}
	/* 一些生命周期调用  */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The same view is reused across recreations, so it must be detached from a previous
		// parent before being returned; removeAllViewsInLayout clears every child of that parent,
		// not only this view.
		ViewGroup p = (ViewGroup) mMainView.getParent();   
		MyLog.v("huahua","fragment1-->onCreateView()");
		if(savedInstanceState != null) {
			// Keys match those written in onSaveInstanceState; the restored matchStatus replaces
			// the static value for all instances.
			isRequestMissed = savedInstanceState.getBoolean("isMissRequest");
			isTimeCounterBreak = savedInstanceState.getBoolean("isTimeCounterBreak");
			matchStart = savedInstanceState.getBoolean("matchStart");
			waitStart = savedInstanceState.getBoolean("waitStart");
			timeRight = savedInstanceState.getBoolean("timeRight");
			timeThreadCounter = savedInstanceState.getInt("timeThreadCounter");
			matchStatus = savedInstanceState.getInt("matchStatus");
		}
		if(p != null) {
			p.removeAllViewsInLayout();
			MyLog.v("huahua","fragment2-->移除已存在的View");
		}
		return mMainView;
	}
	@Override
	public void onResume() {
		super.onResume();
		MyLog.v("huahua","fragment2-->onResume()");
		// Redraws only when MainActivity has flagged a status change, then clears the flag so
		// later resumes skip the redraw.
		if(MainActivity.statusChange) {
    		freshStatus();
    		MyLog.i("statuschannge", "s");
    		MainActivity.statusChange = false;
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		MyLog.v("huahua","fragment2-->onPause()");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		MyLog.v("huahua","fragment2-->onDestroy()");
	}
	
	//保存状态
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The key for isRequestMissed is "isMissRequest", as read back in onCreateView.
		outState.putBoolean("isMissRequest", isRequestMissed);
		outState.putBoolean("isTimeCounterBreak", isTimeCounterBreak);
		outState.putBoolean("matchStart", matchStart);
		outState.putBoolean("waitStart", waitStart);
		outState.putBoolean("timeRight", timeRight);
		outState.putInt("timeThreadCounter", timeThreadCounter);
		outState.putInt("matchStatus", matchStatus);
		super.onSaveInstanceState(outState);
	}
}
