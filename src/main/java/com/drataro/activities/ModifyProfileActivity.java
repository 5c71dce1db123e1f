/*
 * Lets the signed-in user edit a working copy of their profile, and record, play back and upload a
 * short voice clip. onCreate copies the static MainActivity.user into tempUser. List rows, pickers
 * and ModifySingleProfileActivity results change only that copy. confirmSet or menuButton then
 * post every field through NetworkUtil under request code MYPROFILE_WRITE. onNetworkResult routes
 * the reply to onProfileUpLoad, which saves tempUser and replaces the shared user only on success.
 * voiceButton drives a popup whose buttons share a MediaRecorder, a cache file and a Handler fed
 * by MyThread, and its upload reply comes back under MYPROFILE_AUDIOUPLOAD to onFileUpload.
 */
package com.drataro.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonSyntaxException;
import com.drataro.MyApplication;
import com.drataro.R;
import com.drataro.components.MyLog;
import com.drataro.domain.User;
import com.drataro.network.DrataRoUrls;
import com.drataro.network.NetworkUtil;
import com.drataro.result.Result;
import com.drataro.service.PreferencesService;
import com.drataro.utils.FileUtil;
import com.drataro.utils.MyThread;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * The lint suppression covers the anonymous Handler built in voiceButton, which keeps a reference
 * to this activity.
 */
@SuppressLint("HandlerLeak")
public class ModifyProfileActivity extends Activity implements
		NetworkUtil.NetworkResultListener {

	/**
	 * One map per list row with keys "title" and "content"; refreshViews fills rows 0 to 5 with
	 * nickname, birthday, gender, university, major and grade, and the click handler and pickers
	 * index rows by those positions.
	 */
	private List<HashMap<String, Object>> basicProfileData;
	private SimpleAdapter basicProfileAdapter;
	private ListView basicProfileList;
	private TextView monologueView;
	private Button hobbyView;
	private PopupWindow popupWindow;
	private View popContentView;
	private View frame_level1;
	private View frame_level2;
	private View frame_level3;
	private ProgressBar progressBar;
	private MediaRecorder mediaRecorder;
	/**
	 * Working copy of the shared user; every edit lands here and reaches MainActivity.user only
	 * after the server accepts a write.
	 */
	private User tempUser;
	private MediaPlayer mediaPlayer;
	private ProgressBar loadingBar;
	/**
	 * True means the next tap on the play button starts playback, false means it stops the current
	 * player.
	 */
	private boolean switchbutton = true;
	/**
	 * Recorder output in the cache directory; cancel or dismiss deletes it while a recorder is
	 * still held, and a successful upload renames it to the voice cache file.
	 */
	private File temporaryFile;
	/**
	 * year, month and day seed the DatePickerDialog; month is zero-based as in Calendar.MONTH.
	 */
	private int year;
	private int month;
	private int day;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modifyprofile);
		MyApplication.getInstance().addActivity(ModifyProfileActivity.this);
		if (MainActivity.user != null) {
			// A copy is taken so that abandoned edits never touch the shared user object.
			tempUser = User.copyUser(MainActivity.user);
			Calendar c = Calendar.getInstance();
			// Calendar months start at 0, so a birthday of 1995-03-07 gives year 1995, month 2 and
			// day 7, which is the form DatePickerDialog expects.
			c.setTime(tempUser.getBirthdayDate());
			year = c.get(Calendar.YEAR);
			month = c.get(Calendar.MONTH);
			day = c.get(Calendar.DAY_OF_MONTH);
		}
		initialComponents();
		setListeners();
	}

	private void initialComponents() {
		TextView title = (TextView) findViewById(R.id.otherTitleText);
		title.setText("修改资料");
		ImageView otherTitleMenuButton = (ImageView) findViewById(R.id.otherTitleMenubutton);
		otherTitleMenuButton.setVisibility(View.INVISIBLE);
		loadingBar = (ProgressBar) findViewById(R.id.otherTitle_loadingProgressBar);

		// The popup is inflated once here and reused by every call to voiceButton.
		popContentView = getLayoutInflater().inflate(
				R.layout.popwindow_recordvoice, null);
		popupWindow = new PopupWindow(popContentView, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		// 使其聚集
		popupWindow.setFocusable(true);
		// 设置允许在外点击消失
		popupWindow.setBackgroundDrawable(new BitmapDrawable());

		// 动画效果
		popupWindow.setAnimationStyle(R.style.animation);

		basicProfileList = (ListView) findViewById(R.id.modifyList_basicprofile);
		monologueView = (TextView) findViewById(R.id.modify_monologue_text);
		hobbyView = (Button) findViewById(R.id.modify_hobby_text);
		// Rows start with only a "title"; their "content" is filled by refreshViews from onResume,
		// which runs after onCreate.
		basicProfileData = initialData(R.array.modifyprofile_list_basic);
		basicProfileAdapter = new SimpleAdapter(
				ModifyProfileActivity.this,
				basicProfileData,
				R.layout.myprofile_list_item,
				new String[] {"title",
								"content" },
				new int[] { R.id.myProfile_list_itemName,
						R.id.myProfile_list_itemContent });
		basicProfileList.setAdapter(basicProfileAdapter);
	}

	private void setListeners() {
		basicProfileList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent intent = new Intent(getApplicationContext(),
								ModifySingleProfileActivity.class);
						// only the nickname and the major can be edited
						if (position != 4 && position != 0) {
							Toast.makeText(getApplicationContext(), "不可更改",
									Toast.LENGTH_SHORT).show();
						} else {
						// Only positions 0 and 4 get past the check above; the remaining cases
						// keep the per-row handlers.
						switch (position) {
						case 0:
							intent.putExtra("title", "昵称");
							intent.putExtra("content", tempUser.getNickname());
							// The editor receives the current nickname and the user id, and its
							// reply returns through onActivityResult.
							intent.putExtra("userid", MainActivity.id);
							MyLog.i("itemclick id=", ""+tempUser.getId());
							// onActivityResult switches on the result code, not this request code,
							// so the child's result code decides which field is written.
							startActivityForResult(intent, User.USER_MESSAGE_NICKNAME);
							overridePendingTransition(R.anim.right_to_center,
									R.anim.center_to_left);
							break;
						case 4:
							setSubject();
							break;
						case 1:
							setbirthday();
							break;
						case 3:
							final String[] universities = getResources()
									.getStringArray(R.array.universities);
								new AlertDialog.Builder(ModifyProfileActivity.this)
										.setTitle(
												getResources().getString(
														R.string.modify_profile_university))
										.setSingleChoiceItems(
												universities,
												0,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														// The chosen index goes into tempUser and the
														// matching array entry becomes the row text; nothing
														// is sent to the server here.
														tempUser.setUniversity(which);
														HashMap<String, Object> temp = basicProfileData
																.get(3);
														temp.put("content",
																universities[which]);
														basicProfileData.set(3,
																temp);
														basicProfileAdapter
																.notifyDataSetChanged();
														dialog.dismiss();
													}
												}).setNegativeButton("取消", null)
										.show();
							break;
						case 5:
							final String[] grades = getResources()
									.getStringArray(R.array.grades);
							new AlertDialog.Builder(ModifyProfileActivity.this)
									.setTitle(
											getResources().getString(
													R.string.modify_profile_grade))
									.setSingleChoiceItems(
											grades,
											0,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													tempUser.setGrade(which);
													HashMap<String, Object> temp = basicProfileData
															.get(5);
													temp.put("content",
															grades[which]);
													basicProfileData.set(5,
															temp);
													basicProfileAdapter
															.notifyDataSetChanged();
													dialog.dismiss();
												}
											}).setNegativeButton("取消", null)
									.show();
							break;
						default:
							break;
						}
						}
					}
				});
		// Runs however the popup closes: outside tap, cancel button or a successful upload. A
		// recorder still held is stopped and released, and its unfinished file is deleted.
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				Toast.makeText(getApplicationContext(), "dismiss!",
						Toast.LENGTH_SHORT).show();
				if (mediaRecorder != null) {
					try {
						mediaRecorder.stop();
					} catch (RuntimeException e) {
						// not started, or stopped before any audio was recorded
						e.printStackTrace();
					}
					// Release happens even when stop threw, so the microphone is freed in both
					// cases.
					mediaRecorder.release();
					mediaRecorder = null;
					temporaryFile.delete();
				}
			}
		});
	}
 private void setSubject(){
	 // The list starts checked at the stored major. Each tap writes its index into tempUser at
	 // once; the positive button only shows and sends it.
	 final String[] subjects=getResources().getStringArray(R.array.majors);
	 new AlertDialog.Builder(ModifyProfileActivity.this)
		.setTitle(
				getResources().getString(R.string.modify_profile_major))
		.setSingleChoiceItems(subjects,
				tempUser.getMajor(),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(
							DialogInterface dialog,
							int position) {
						tempUser.setMajor(position);
					}
				}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							// A negative major, such as the unchecked state -1, would index
							// outside subjects, so nothing is shown or sent.
							if(tempUser.getMajor()>=0){
							confirmSet(subjects[tempUser.getMajor()]);
							}
						}
					}).setNegativeButton("取消", null)
			.show();
 }
 private void confirmSet(String message){
	 // Row 4 is the major row; its text is updated before the whole profile is posted.
	 HashMap<String, Object> temp = basicProfileData
				.get(4);
		temp.put("content",message);
		basicProfileData.set(4,
				temp);
		basicProfileAdapter
				.notifyDataSetChanged();
								
		                   // Request code NetworkUtil.MYPROFILE_WRITE sends the server reply through
		                   // onNetworkResult to onProfileUpLoad.
		                   NetworkUtil networkUtil = new NetworkUtil(this, NetworkUtil.MYPROFILE_WRITE);
		                       networkUtil.setNetworkResultListener(this);
		                         MyLog.i("profile", ""+tempUser.getId());
		                      	MyLog.i("profile", "" + 1);
		                   	  MyLog.i("profile", tempUser.getNickname());
                              MyLog.i("profile", tempUser.genderToCodedString());
                             MyLog.i("profile", ""+tempUser.getBirthdayDate().getTime());
                            MyLog.i("profile", ""+tempUser.getUniversity());
                           MyLog.i("profile", ""+tempUser.getGrade());
  		                 MyLog.i("profile", tempUser.getName());
                          MyLog.i("profile",tempUser.getHobby());
                         MyLog.i("profile",tempUser.getMonologue());
		                     // Every value is sent as a string: the id and the university, grade
		                     // and major indexes through string concatenation, and the birthday as
		                     // epoch milliseconds from Date.getTime().
		                     networkUtil.addParamsItemEncoded("id", tempUser.getId() + "");
		         			 networkUtil.addParamsItemEncoded("type", "1"+"");
		         		    networkUtil.addParamsItemEncoded("nickname", tempUser.getNickname());
		         			networkUtil.addParamsItemEncoded("sex", tempUser.genderToCodedString());
		         			networkUtil.addParamsItemEncoded("birthday", tempUser.getBirthdayDate().getTime()+"");
		         			networkUtil.addParamsItemEncoded("university", tempUser.getUniversity() + "");
		         			networkUtil.addParamsItemEncoded("grade", tempUser.getGrade()+"");
		         			networkUtil.addParamsItemEncoded("hobby", tempUser.getHobby());
		         			networkUtil.addParamsItemEncoded("monologue", tempUser.getMonologue());
		         			networkUtil.addParamsItemEncoded("major", tempUser.getMajor() + "");
		         			networkUtil.sendMessage();
		        		   
		        			// The loading bar stays visible until onNetworkResult hides it for the
		        			// reply.
		        			loadingBar.setVisibility(View.VISIBLE);
 }

	protected void setbirthday() {
		DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int myyear, int monthOfYear,
					int dayOfMonth) {
				// The fields are kept so that reopening the picker starts at the last chosen date.
				year = myyear;
				month = monthOfYear;
				day = dayOfMonth;
				updateDate();
			}

			private void updateDate() {
				HashMap<String, Object> temp = basicProfileData.get(1);
				Date date = new Date();
				// The calendar starts at the current moment and set replaces only the date.
				// Picking 2000, 0, 15 at 14:30 gives 2000-01-15 14:30, shown as "2000-01-15"
				// because the format prints the zero-based month plus one.
				Calendar d = Calendar.getInstance(Locale.CHINA);
				d.setTime(date);
				d.set(year, month, day);
				date = d.getTime();
				CharSequence birth = DateFormat.format("yyyy-MM-dd", date);
				temp.put("content", birth);
				basicProfileData.set(1, temp);
				basicProfileAdapter.notifyDataSetChanged();
				// The Date with today's time of day is what confirmSet later sends as birthday
				// milliseconds.
				tempUser.setBirthdayDate(date);
			}
		};
		DatePickerDialog dpd = new DatePickerDialog(ModifyProfileActivity.this,
				dateListener, year, month, day);
		dpd.show();
	}

	/**
	 * Builds one title-only row per string in the array. refreshViews has six contents, so a
	 * longer array would index past them.
	 */
	private List<HashMap<String, Object>> initialData(int itemsId) {
		List<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
		String[] itemsName = getResources().getStringArray(itemsId);
		for (int i = 0; i < itemsName.length; i++) {
			HashMap<String, Object> temp = new HashMap<String, Object>();
			temp.put("title", itemsName[i]);
			listItem.add(temp);
		}
		return listItem;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs after onActivityResult when returning from the single-field editor,
		// so a changed nickname, hobby or monologue appears here.
		refreshViews();
	}

	private void refreshViews() {
		try {
			monologueView.setText(tempUser.getMonologue());
			hobbyView.setText(tempUser.getHobby());
			// The order must match the row order of the list, because row i receives
			// itemsContent[i].
			String[] itemsContent = {
					tempUser.getNickname(),
					tempUser.getBirthday(),
					tempUser.getGenderToString(),
					tempUser.getUniversityToStr(getApplicationContext()),
					tempUser.getMajorToStr(getApplicationContext()),
					tempUser.getGradeToString(getApplicationContext()) };
			MyLog.i("grade=", "grade="+tempUser.getGrade()+"gender="+tempUser.getGender());
			for (int i = 0; i < basicProfileData.size(); i++) {
				HashMap<String, Object> temp = basicProfileData.get(i);
				temp.put("content", itemsContent[i]);
				basicProfileData.set(i, temp);
			}
			basicProfileAdapter.notifyDataSetChanged();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the single-field editor for the monologue. The result returns under
	 * USER_MESSAGE_MONOLOGUE and is shown by the refresh in onResume.
	 */
	public void modifyMonologue(View v) {
		Intent intent = new Intent(getApplicationContext(),
				ModifySingleProfileActivity.class);
		intent.putExtra("title", "心愿");
		intent.putExtra("content", tempUser.getMonologue());
		intent.putExtra("userid", MainActivity.id);
		startActivityForResult(intent, User.USER_MESSAGE_MONOLOGUE);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);

	}

	/**
	 * Same flow as modifyMonologue, for the hobby, under USER_MESSAGE_HOBBY.
	 */
	public void modifyHobby(View v) {
		Intent intent = new Intent(getApplicationContext(),
				ModifySingleProfileActivity.class);
		intent.putExtra("title", "兴趣");
		intent.putExtra("content", tempUser.getHobby());
		intent.putExtra("userid", MainActivity.id);
		startActivityForResult(intent, User.USER_MESSAGE_HOBBY);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
	}

	public void voiceButton(View v) {
		// messages from the recording thread: 0 progress, 1 stop recorder,
		// 2 recording finished, 3 store the voice length
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				int msgMax = msg.arg1;
				switch (msg.what) {
				case 0:
					// arg1 is a step out of the maximum of 10 set below.
					progressBar.setProgress(msgMax);
					break;
				case 1:
					if (mediaRecorder != null) {
						mediaRecorder.stop();
						mediaRecorder.release();
						mediaRecorder = null;
					}
					break;
				case 2:
					frame_level1.setVisibility(View.INVISIBLE);
					frame_level2.setVisibility(View.INVISIBLE);
					frame_level3.setVisibility(View.VISIBLE);
					// The progress reached when recording ends is taken as the voice length, held
					// only in the shared user until case 3 or a later save.
					MainActivity.user.setVoicelen(progressBar.getProgress());
					break;
				case 3:
					// Writes the length to the database right away, apart from any profile write.
					MainActivity.user.setVoicelen(msg.arg1);
					MainActivity.userDBService
							.updateUserSingleColumnMessage(MainActivity.user,
									User.USER_MESSAGE_VOICELEN);
					break;
				default:
					break;
				}
			}
		};
		// Each call shows the popup and resets it to the first frame. It creates a fresh handler
		// and thread and rebinds every button listener.
		popupWindow.showAtLocation((View) findViewById(R.id.modifyprofile_layout),
				Gravity.BOTTOM, 0, 0);
		frame_level1 = popContentView.findViewById(R.id.frame_level1);
		frame_level2 = popContentView.findViewById(R.id.frame_level2);
		frame_level3 = popContentView.findViewById(R.id.frame_level3);
		// The cache directory is created if missing; the recording path is the same "temp" file on
		// every call.
		final File tempfile = FileUtil.getCacheFile(getApplicationContext());
		if (!tempfile.exists()) {
			tempfile.mkdirs();
		}
		temporaryFile = new File(tempfile, "temp");
		// The download address for this user's voice is stored in the shared user and the database
		// when recording starts.
		final String voiceUrl = DrataRoUrls.DOWNLOADVOICEFILE + "?id=" + MainActivity.id;
		frame_level1.setVisibility(View.VISIBLE);
		frame_level2.setVisibility(View.INVISIBLE);
		frame_level3.setVisibility(View.INVISIBLE);
		progressBar = (ProgressBar) popContentView
				.findViewById(R.id.progress_horizontal2);
		progressBar.setMax(10);
		// The thread reports through the handler above; setAllow(true) is set before the record
		// button can start it.
		final MyThread myThread = new MyThread(handler);
		myThread.setAllow(true);
		final Button recordvoiceButton = (Button) popContentView
				.findViewById(R.id.modify_recordvoice_button);
		recordvoiceButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				frame_level1.setVisibility(View.INVISIBLE);
				frame_level2.setVisibility(View.VISIBLE);
				frame_level3.setVisibility(View.INVISIBLE);

				try {
					// A null name becomes "guest" before the voice URL is written, and the
					// database row is updated before the recorder is built.
					if (MainActivity.user.getName() == null) {
						MainActivity.user.setName("guest");
					}
					MainActivity.user.setVoiceURL(voiceUrl);
					MainActivity.userDBService
							.updateUserSingleColumnMessage(MainActivity.user,
									User.USER_MESSAGE_VOICE);

					mediaRecorder = new MediaRecorder();
					// MediaRecorder needs this order: source, output format, encoder, output file,
					// prepare, start. Calling the steps out of order throws IllegalStateException.
					mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					mediaRecorder
							.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
					mediaRecorder
							.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
					mediaRecorder.setOutputFile(temporaryFile.getAbsolutePath());
					mediaRecorder.prepare();
					mediaRecorder.start();
					Toast.makeText(ModifyProfileActivity.this, "start",
							Toast.LENGTH_SHORT).show();
					// The progress thread starts only after the recorder has started, so its steps
					// measure actual recording time.
					myThread.start();

				} catch (Exception e) {
					// Any failure, such as a refused microphone or a failed prepare, is only
					// printed, and the popup stays on the recording frame.
					e.printStackTrace();
				}
			}
		});
		final Button stopvoiceButton = (Button) popContentView
				.findViewById(R.id.modify_stopvoice_button);
		stopvoiceButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				frame_level1.setVisibility(View.INVISIBLE);
				frame_level2.setVisibility(View.INVISIBLE);
				frame_level3.setVisibility(View.VISIBLE);

				// Only the thread is stopped and reset here; the recorder is stopped by handler
				// message 1 or by the dismiss listener.
				if (mediaRecorder != null) {
					myThread.setAllow(false);
					myThread.reset();
				}
			}
		});
		final Button playvoiceButton = (Button) popContentView
				.findViewById(R.id.modify_playvoice_button);
		playvoiceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (switchbutton) {
					try {
						mediaPlayer = new MediaPlayer();
						mediaPlayer.reset();
						// A new player reads the temp file and is prepared synchronously, so start
						// can follow at once.
						mediaPlayer.setDataSource(temporaryFile.getAbsolutePath());
						mediaPlayer.prepare();
						mediaPlayer.start();
						mediaPlayer.setOnPreparedListener(new PrepareListener(0));
						mediaPlayer
								.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

									@Override
									public void onCompletion(MediaPlayer mp) {
										// When playback ends the flag flips back, so the next tap
										// plays again instead of calling stop.
										switchbutton = !switchbutton;
									}
								});
					} catch (Exception e) {
						e.printStackTrace();
						return;// nothing plays, so the next tap tries to play again
					}
				} else {
					mediaPlayer.stop();
				}
				// Inverts the flag. Starting playback leaves it false so the next tap stops, and
				// stopping leaves it true so the next tap plays.
				switchbutton = !switchbutton ? true : false;
			}
		});
		final Button confirmvoiceButton = (Button) popContentView
				.findViewById(R.id.modify_confirmvoice_button);
		confirmvoiceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The recorder is released before upload so the file is closed and no longer
				// written.
				if (mediaRecorder != null) {
					mediaRecorder.release();
					mediaRecorder = null;
				}
				Date date = new Date();
				PreferencesService pref = new PreferencesService(getApplicationContext());
				// The same timestamp is saved in preferences under the user id and sent as "tin"
				// in the upload address.
				pref.setTin(MainActivity.id, date.getTime());
				// The upload address carries the session, so it is not stored as the user's voice URL.
				String uploadUrl = DrataRoUrls.UPLOADVOCIEFILE + "?id="
						+ MainActivity.id + "&tlen=" + MainActivity.user.getVoicelen() + 
						"&tin=" + date.getTime() + "&session=" + MainActivity.session;
				// Request code NetworkUtil.MYPROFILE_AUDIOUPLOAD sends the reply through onNetworkResult
				// to onFileUpload.
				NetworkUtil networkUtil = new NetworkUtil(getApplicationContext(), NetworkUtil.MYPROFILE_AUDIOUPLOAD);
				networkUtil.setUrl(uploadUrl);
				networkUtil.setNetworkResultListener(ModifyProfileActivity.this);
				// The temp file is uploaded to the address set above, and the reply arrives in
				// onNetworkResult.
				networkUtil.uploadFile(temporaryFile);
				MyLog.i("upload", "tempfilelen=" + temporaryFile.length());
				MyLog.i("upload", "" + MainActivity.id);
				MyLog.i("upload", ""+MainActivity.user.getVoicelen());
				loadingBar.setVisibility(View.VISIBLE);
			}
		});
		Button cancelvoiceButton = (Button) popContentView
				.findViewById(R.id.modify_cancelvoice_button);
		cancelvoiceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The file is deleted only while a recorder is still held, that is, while a
				// recording is unconfirmed.
				if (mediaRecorder != null) {
					mediaRecorder.release();
					mediaRecorder = null;
					temporaryFile.delete();
				}
				// The frames are reset before dismissing, so the next opening starts from the
				// record frame.
				frame_level1.setVisibility(View.VISIBLE);
				frame_level2.setVisibility(View.INVISIBLE);
				frame_level3.setVisibility(View.INVISIBLE);
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
			}
		});
	}

	public void menuButton(View v) {
		// Sends the full profile, like confirmSet, with type "1" and the reply routed to request
		// code NetworkUtil.MYPROFILE_WRITE.
		NetworkUtil networkUtil = new NetworkUtil(this, NetworkUtil.MYPROFILE_WRITE);
         networkUtil.setNetworkResultListener(this);
         MyLog.i("profile", ""+tempUser.getId());
      	 MyLog.i("profile", "" + 1);
   	     MyLog.i("profile", tempUser.getNickname());
       MyLog.i("profile", tempUser.genderToCodedString());
       MyLog.i("profile", ""+tempUser.getBirthdayDate().getTime());
      MyLog.i("profile", ""+tempUser.getUniversity());
     MyLog.i("profile", ""+tempUser.getGrade());
      MyLog.i("profile", tempUser.getName());
      MyLog.i("profile",tempUser.getHobby());
     MyLog.i("profile",tempUser.getMonologue());
		
			networkUtil.addParamsItemEncoded("id", tempUser.getId() + "");
			networkUtil.addParamsItemEncoded("type", "1"+"");
		networkUtil.addParamsItemEncoded("nickname", tempUser.getNickname());
			networkUtil.addParamsItemEncoded("sex", tempUser.genderToCodedString());
			networkUtil.addParamsItemEncoded("birthday", tempUser.getBirthdayDate().getTime()+"");
			networkUtil.addParamsItemEncoded("university", tempUser.getUniversity() + "");
			networkUtil.addParamsItemEncoded("grade", tempUser.getGrade()+"");
			networkUtil.addParamsItemEncoded("hobby", tempUser.getHobby());
			networkUtil.addParamsItemEncoded("monologue", tempUser.getMonologue());
			networkUtil.addParamsItemEncoded("major", tempUser.getMajor() + "");
			networkUtil.sendMessage();
		// The loading bar is hidden again by onNetworkResult.
		loadingBar.setVisibility(View.VISIBLE);
	}
	
	public void titleButton(View view) {
		// overridePendingTransition must follow finish directly so the slide-out animation applies
		// to this exit.
		finish();
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String content = data.getStringExtra("content");
		// The switch is on resultCode, not requestCode; USER_MESSAGE_NICKNAME, USER_MESSAGE_HOBBY
		// and USER_MESSAGE_MONOLOGUE mirror the request codes used for nickname, hobby and
		// monologue, and 100 throws away all local edits by copying MainActivity.user again.
		switch (resultCode) {
		case 100:
			// Result code 100 discards every local edit and redraws from a fresh copy of the
			// shared user.
			tempUser = User.copyUser(MainActivity.user);
			refreshViews();
			break;
		// 如果是昵称的情况
		case User.USER_MESSAGE_NICKNAME:
			// Only the working copy changes here; the server sees it at the next confirmSet or
			// menuButton.
			tempUser.setNickname(content);
			break;
		// 如果是兴趣的情况
		case User.USER_MESSAGE_HOBBY:
			tempUser.setHobby(content);
			break;
		// 如果是心愿的情况
		case User.USER_MESSAGE_MONOLOGUE:
			tempUser.setMonologue(content);
			break;
		default:
			break;
		}
	}

	/**
	 * Starts the outer player when it is prepared and seeks when the stored position is above
	 * zero; it is built with 0, so there is no seek.
	 */
	private final class PrepareListener implements MediaPlayer.OnPreparedListener {
		private int position;

		public PrepareListener(int position) {
			this.position = position;
		}

		@Override
		public void onPrepared(MediaPlayer mp) {
			mediaPlayer.start();
			if (position > 0) {
				mediaPlayer.seekTo(position);
			}
		}
	}

	private void onProfileUpLoad(Result res) {
		// A null result, from an unparsable or empty reply, takes the failure branch.
		if (res != null && res.getCode() == 1) {
			Toast.makeText(getApplicationContext(), "修改成功", Toast.LENGTH_SHORT)
					.show();
			// Local storage and the shared user change only when the server reports code 1; on
			// failure the edits stay in tempUser. The voice is recorded into the shared user, so
			// its length and URL are taken from there, and the shared user gets its own copy.
			tempUser.setVoicelen(MainActivity.user.getVoicelen());
			tempUser.setVoiceURL(MainActivity.user.getVoiceURL());
			MainActivity.userDBService.updateUserMessage(tempUser);
			// A copy is stored so that later edits to tempUser do not change the shared user.
			MainActivity.user = User.copyUser(tempUser);
		} else {
			Toast.makeText(getApplicationContext(), "操作失败", Toast.LENGTH_SHORT)
					.show();
		}

	}

	/**
	 * Back closes the screen with the same slide-out as titleButton; the method returns false for
	 * every key.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.left_to_center,
					R.anim.center_to_right);
		}
		return false;
	}

	private void onFileUpload(Result[] res) {
		// Success needs exactly one result with code 1. An empty reply gives length 0, and two
		// lines give length 2, so both reach the failure branch.
		if (res.length == 1 && res[0].getCode() == 1) {

			Toast.makeText(getApplicationContext(), "文件上传成功", Toast.LENGTH_SHORT)
					.show();
			// The shared user already holds the voice length and URL set while recording, so
			// saving it persists them.
			MainActivity.userDBService.updateUserMessage(MainActivity.user);

			File cacheFile = FileUtil.getCacheFile(getApplicationContext()); 
			if (!cacheFile.exists()) {
				cacheFile.mkdirs();
			}
			File newVoiceFile = FileUtil.getVoiceCacheFile(getApplicationContext());
			// Moving the file to the voice cache path keeps it from the dismiss listener, which
			// finds the recorder already released.
			temporaryFile.renameTo(newVoiceFile);
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			}
		} else {
			for (int i = 0; i < res.length; i++) {
				MyLog.e("voice upload failed", "code=" + res[i].getCode()
						+ " info=" + res[i].getInfo());
			}
			Toast.makeText(getApplicationContext(), "失败", Toast.LENGTH_SHORT)
					.show();
		}
	}

	@Override
	public void onNetworkResult(int requestCode, Object data) {
		// Every reply hides the loading bar, whichever request it answers.
		loadingBar.setVisibility(View.GONE);
		String result = (String) data;
		switch (requestCode) {
		case NetworkUtil.MYPROFILE_WRITE:
			Result res1 = null;
			try {
				// A reply that is not JSON leaves res1 null, which onProfileUpLoad reports as
				// failure.
				res1 = NetworkUtil.parseByGson(result, Result.class);
			} catch (JsonSyntaxException e) {// 回复不是JSON，按失败处理
				e.printStackTrace();
			}
			onProfileUpLoad(res1);
			break;
		case NetworkUtil.MYPROFILE_AUDIOUPLOAD:
			// the upload response holds one result per line; no body gives no result
			String[] results = result == null ? new String[0] : result.split("\n");
			LinkedList<Result> res = new LinkedList<Result>();
			for (int i = 0; i < results.length; i++) {
				Result r = NetworkUtil.parseByGson(results[i], Result.class);
				if(r!=null){
					res.add(r);
				}
			}
			// The array is sized to the list, so toArray fills it and returns it.
			Result[] rs = new Result[res.size()];
			onFileUpload(res.toArray(rs));
			break;
		default:
			break;
		}
	}
}
