/*
 * Collects a nickname, birthday, gender, school and grade after the first step, then registers the
 * user in two stages. The picker handlers (setBirthday, setGender, chooseSchool, gradeSwitch) only
 * write shared fields and animate the widgets. next shows a confirm dialog, checks the fields, and
 * calls registerCloud, which signs up an AVUser with the email as both username and email. Its
 * callback calls drataroRegiste, which posts every field through NetworkUtil with this activity as
 * listener. onNetworkResult parses the reply into Result objects, and onSignUp reports the outcome
 * and opens LoginActivity on success.
 */
package com.drataro.activities;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SignUpCallback;
import com.drataro.MyApplication;
import com.drataro.R;
import com.drataro.components.MyInterPolator;
import com.drataro.components.MyLog;
import com.drataro.network.NetworkUtil;
import com.drataro.result.Result;
import com.drataro.utils.MD5;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@SuppressLint("HandlerLeak")
public class SignUpSecondStepActivity extends Activity implements NetworkUtil.NetworkResultListener{
	
	/**
	 * Tag for the MyLog calls in registerCloud's callback.
	 */
	private static final String TAG = "SignUpSecondStepActivity";
	private EditText nicknameEditText;
	private TextView birthdayText;
	private ImageView genderSwitcher;
	private TextView genderText;
	private TextView boyText;
	private TextView girlText;
	private ImageView gradeSwitcher;
	private Button schoolChooser;
	private String email;
	private String passwd;
	private String nickname;
	/**
	 * Only read in the confirm handler of next: the value -1 sends the user to LoginActivity
	 * instead of checking the fields and registering.
	 */
	private int id;
	/**
	 * year, month and day hold the birthday with a zero-based month, as Calendar and DatePicker
	 * use it. onCreate and setBirthday fill them in, and drataroRegiste reads them.
	 */
	private int year = 0;
	private int month = 0;
	private int day = 0;
	/**
	 * 0, 1 and 2 stand for the bachelor, master and phd buttons in gradeSwitch; the value also
	 * marks where the grade slider currently sits.
	 */
	private int grade = 0;
	/**
	 * Index into R.array.universities; it stays -1 until a school is picked, which blocks
	 * registration in next.
	 */
	private int university = -1;
	private boolean gender = false;//false for boy,true for girl
	private ProgressBar loadingBar;
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg)
		{
			
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup_secondstep);
		MyApplication.getInstance().addActivity(this);
		Intent intent = getIntent();
		email = intent.getStringExtra("email");
		passwd = intent.getStringExtra("passwd");
		initialComponents();
		//设置默认生日
		Calendar calendar = Calendar.getInstance(Locale.CHINA);		
		Date date = new Date();
		calendar.setTime(date);
		// Calendar months start at zero, so set(1990, 1, 1) gives 1 February 1990, shown below as
		// "1990-02-01".
		calendar.set(1990, 1, 1);
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH);
		day = calendar.get(Calendar.DAY_OF_MONTH);
		// The month is displayed as month + 1, so month < 9 means a one-digit month that needs a
		// leading zero. For example, month 1 and day 1 give "1990-02-01", while month 10 and day
		// 15 give "1990-11-15".
		if(month < 9){
			if(day < 10){
				birthdayText.setText(year + "-0" + (month + 1) + "-0" + day);
			} else {
				birthdayText.setText(year + "-0" + (month + 1) + "-" + day);
			}
		} else {
			if(day < 10){
				birthdayText.setText(year + "-" + (month + 1) + "-0" + day);
			} else {
				birthdayText.setText(year + "-" + (month + 1) + "-" + day);
			}
		}
	}
	
	/**
	 * initiallize the UI components
	 */
	private void initialComponents(){
		nicknameEditText = (EditText) findViewById(R.id.signupsecond_nickname_editview);
		birthdayText = (TextView) findViewById(R.id.signupsecond_birthday_editTextview);
		genderSwitcher = (ImageView) findViewById(R.id.signupsecond_gender_switch);
		boyText = (TextView) findViewById(R.id.signupsecond_gender_boy);
		girlText = (TextView) findViewById(R.id.signupsecond_gender_girl);
		genderText = (TextView) findViewById(R.id.signupsecond_gender_textview);
		// gender starts as false, so the label starts on the boy text, matching the switch's
		// starting position.
		genderText.setText("性别：男");
		gradeSwitcher = (ImageView) findViewById(R.id.signupsecond_grade_switch);
		schoolChooser = (Button) findViewById(R.id.signupsecond_school_chooseButton);
		loadingBar = (ProgressBar) findViewById(R.id.otherTitle_loadingProgressBar);
	}
	
	public void setBirthday(View view){
		// The listener stores the picked date in the shared fields before redrawing, so the dialog
		// reopens on the last chosen date and drataroRegiste sends that date.
		DatePickerDialog dpd = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int myyear, int monthOfYear,
					int dayOfMonth) {
				year = myyear;
				month = monthOfYear;
				day = dayOfMonth;
				updateDate();
			}
			
			// Same zero-padding rule as in onCreate: month 8 and day 5 display as "-09-05".
			private void updateDate(){
				if(month < 9){
					if(day < 10){					
						birthdayText.setText(year + "-0" + (month + 1) + "-0" + day);
					} else {
						birthdayText.setText(year + "-0" + (month + 1) + "-" + day);
					}
				} else {
					if(day < 10){
						birthdayText.setText(year + "-" + (month + 1) + "-0" + day);
					} else {
						birthdayText.setText(year + "-" + (month + 1) + "-" + day);
					}
				}
			}
		}, year, month, day);
		dpd.show();
	}
	
	public void setGender(View view){
		switch(view.getId()){
			case R.id.signupsecond_gender_boy:
				// Only acts when the current choice is girl, so tapping the option already
				// selected plays no animation and changes nothing.
				if(gender == true){
		            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
		                    R.anim.translate_100to0);
		            animation.setFillAfter(true);
		            
					int colorbefore = getResources().getColor(R.color.text_green);
					int colorafter = getResources().getColor(R.color.text_white);
					ObjectAnimator animator;
					ObjectAnimator animator2;
					
					// The newly chosen label fades from green to white; its update listener takes
					// the color from the animator's MyInterPolator and applies it as the text
					// color.
					animator = ObjectAnimator.ofInt(boyText, "", new int[]{colorbefore, colorafter});					
					animator.setInterpolator(new MyInterPolator(colorbefore, colorafter));
					animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
						@Override
						public void onAnimationUpdate(ValueAnimator valueAnimator){
							MyInterPolator interPolator = (MyInterPolator)valueAnimator.getInterpolator();
							boyText.setTextColor(interPolator.getColor());
						}
					});
					animator.setDuration(300);
					animator.start(); 
					
					// The other label runs the reverse, white to green, over the same 300 ms, so
					// both labels finish together.
					animator2 = ObjectAnimator.ofInt(girlText, "", new int[]{colorafter, colorbefore});
					animator2.setInterpolator(new MyInterPolator(colorafter,colorbefore));
					animator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
						@Override
						public void onAnimationUpdate(ValueAnimator valueAnimator){
							MyInterPolator interPolator = (MyInterPolator)valueAnimator.getInterpolator();
							girlText.setTextColor(interPolator.getColor());
						}
					});
					animator2.setDuration(300);
					animator2.start();
					// setFillAfter(true) keeps the switch image at the end of its translation
					// after the animation stops.
					genderSwitcher.startAnimation(animation);
					
					gender = false;
					genderText.setText("性别：男");
				}
				break;
			case R.id.signupsecond_gender_girl:
				// Mirror of the boy case: only a switch away from boy moves the slider right and
				// changes the colors.
				if(gender == false){
		            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
		                    R.anim.translate_0to100);
		            animation.setFillAfter(true);
		            
					int colorbefore = getResources().getColor(R.color.text_green);
					int colorafter = getResources().getColor(R.color.text_white);
					ObjectAnimator animator;
					ObjectAnimator animator2;
					
					animator = ObjectAnimator.ofInt(girlText, "", new int[]{colorbefore, colorafter});					
					animator.setInterpolator(new MyInterPolator(colorbefore, colorafter));
					animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
						@Override
						public void onAnimationUpdate(ValueAnimator valueAnimator){
							MyInterPolator interPolator = (MyInterPolator)valueAnimator.getInterpolator();
							girlText.setTextColor(interPolator.getColor());
						}
					});
					animator.setDuration(300);
					animator.start(); 
					
					animator2 = ObjectAnimator.ofInt(boyText, "", new int[]{colorafter, colorbefore});
					animator2.setInterpolator(new MyInterPolator(colorafter,colorbefore));
					animator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
						@Override
						public void onAnimationUpdate(ValueAnimator valueAnimator){
							MyInterPolator interPolator = (MyInterPolator)valueAnimator.getInterpolator();
							boyText.setTextColor(interPolator.getColor());
						}
					});
					animator2.setDuration(300);
					animator2.start(); 
					genderSwitcher.startAnimation(animation);
					
					gender = true;
					genderText.setText("性别：女");
				}
				break;
		}
	}
	
	public void chooseSchool(View view){
		final String[] items = getResources().getStringArray(R.array.universities);
		new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.signupsecond_choose_school))
			.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {			
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Every entry except the last is accepted. With 5 entries, indexes 0 to 3 set
					// the button text and university; tapping index 4 leaves the dialog open and
					// changes nothing.
					if(which <= items.length - 2){
						dialog.dismiss();
						schoolChooser.setText(items[which]);
						university = which;
					}
				}
			})
			.setNegativeButton("取消", null)
			.show();
	}
	
	
	public void gradeSwitch(View view){
		
		// Each case picks the animation named after the slider's current and target positions,
		// then records the new grade. Going from master to phd plays translate_100to200, while
		// choosing the grade already set plays nothing.
		switch(view.getId()){
			case R.id.signupsecond_grade_bachelor:
				if(grade == 1){
					//1将动画加载进来
		            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.translate_100to0);
		            //2设置动画的最后一帧是否保留
		            animation.setFillAfter(true);
		            //3将动画设置为对象的动画
		            gradeSwitcher.startAnimation(animation);
				} else if(grade == 2){
					//1将动画加载进来
		            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.translate_200to0);
		            //2设置动画的最后一帧是否保留
		            animation.setFillAfter(true);
		            //3将动画设置为对象的动画
		            gradeSwitcher.startAnimation(animation);
				}
				grade = 0;
				break;
			case R.id.signupsecond_grade_master:
				if(grade == 0){
					//1将动画加载进来
		            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.translate_0to100);
		            //2设置动画的最后一帧是否保留
		            animation.setFillAfter(true);
		            //3将动画设置为对象的动画
		            gradeSwitcher.startAnimation(animation);
				} else if(grade == 2){
					//1将动画加载进来
		            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.translate_200to100);
		            //2设置动画的最后一帧是否保留
		            animation.setFillAfter(true);
		            //3将动画设置为对象的动画
		            gradeSwitcher.startAnimation(animation);
				}
				grade = 1;
				break;
			case R.id.signupsecond_grade_phd:
				if(grade == 0){
					//1将动画加载进来
		            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.translate_0to200);
		            //2设置动画的最后一帧是否保留
		            animation.setFillAfter(true);
		            //3将动画设置为对象的动画
		            gradeSwitcher.startAnimation(animation);
				} else if(grade == 1){
					//1将动画加载进来
		            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.translate_100to200);
		            //2设置动画的最后一帧是否保留
		            animation.setFillAfter(true);
		            //3将动画设置为对象的动画
		            gradeSwitcher.startAnimation(animation);
				}
				grade = 2;
				break;
		}
	}
	
	/**
	 * 跳转到下一个注册界面
	 * @param view
	 */
	public void next(View view){
		// The dialog is shown first, and then its window content is replaced by the custom layout,
		// whose two buttons get the listeners below.
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.show();
		final Window window = dlg.getWindow();
		window.setContentView(R.layout.dialog_signup_finish);
		Button confirmButton = (Button)window.findViewById(R.id.dialog_signup_confirm);
		Button cancleButton = (Button)window.findViewById(R.id.dialog_signup_cancle);
		confirmButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				if(id == -1) {
					Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
					startActivity(intent);
					finish();
					overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
				} else {
					//获取nickname
					nickname = nicknameEditText.getText().toString();
					//判断输入是否完整
					if(nickname == null || nickname.equals("")) {
						Toast.makeText(getApplicationContext(), "未填写名字", 
								Toast.LENGTH_SHORT).show();
					} else if(year == 0){
						Toast.makeText(getApplicationContext(), "未填选择生日",
								Toast.LENGTH_SHORT).show();
					} else if(university < 0){
						Toast.makeText(getApplicationContext(), "未填选择学校",
								Toast.LENGTH_SHORT).show();
					} else {
						// Only when all checks pass does the dialog close and the loading bar
						// appear. The bar is hidden again on a cloud failure or in
						// onNetworkResult.
						dlg.dismiss();
						loadingBar.setVisibility(View.VISIBLE);
						registerCloud();
					}
					
				}
			}
		});
		cancleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.cancel();
				
			}
		});
	}
	
	/**
	 * 将设定的年月日转化为字符串
	 * @param year 年份
	 * @param month 月份
	 * @param day 日数
	 * @return 年月日组成的字符串
	 */
	private String getDate(int year, int month, int day){
		// Builds the date with no separators, zero-padding a month or day below 10, and uses the
		// month as given: (1990, 2, 1) gives "19900201".
		StringBuffer buffer = new StringBuffer();
		buffer.append(year);
		if(month < 10){
			buffer.append('0');
		}
		buffer.append(month);
		if(day < 10){
			buffer.append('0');
		}
		buffer.append(day);
		return buffer.toString();
	}
	
	private void smackRegiste(){
		
	}
	
	private void registerCloud(){
		AVUser user = new AVUser();
		user.setUsername(email);
		user.setEmail(email);
		// The cloud account gets the MD5 of the password, while drataroRegiste sends passwd as
		// typed.
		user.setPassword(MD5.getMD5(passwd));
		
		user.signUpInBackground(new SignUpCallback(){
			@Override
			public void done(AVException e){
				if(e == null){
					MyLog.w(TAG, "registe success");
					drataroRegiste();
				} else {
					// Error code 203 also goes on to drataroRegiste. Any other error hides the bar
					// and shows the failure toast. Every non-null error is logged, including 203.
					if(e.getCode() == 203){
						drataroRegiste();
					} else {
						loadingBar.setVisibility(View.INVISIBLE);
						Toast.makeText(getApplicationContext(), "操作失败",
								Toast.LENGTH_SHORT).show();
					}
					MyLog.e(TAG,"registe fail code=" + e.getCode() + " msg=" + e.getMessage());
				}
			}			
		});
		
	}
	
	private void drataroRegiste(){
		Calendar calendar = Calendar.getInstance(Locale.CHINA);
		// set changes only the date fields, so the time of day stays the moment getInstance ran,
		// and the millisecond value sent includes it.
		calendar.set(year, month, day);
		// The nickname is read again here, so the value sent is whatever the field holds when the
		// cloud callback fires.
		nickname = nicknameEditText.getText().toString();
		NetworkUtil networkUtil = new NetworkUtil(getApplicationContext(), NetworkUtil.SIGNUP_STEP2);
		networkUtil.setNetworkResultListener(this);
		networkUtil.addParamsItem("email", email);
		networkUtil.addParamsItem("passwd", passwd);
		networkUtil.addParamsItemEncoded("nickname", nickname);
		// gender true (girl) is sent as "0", and false (boy) as "1".
		networkUtil.addParamsItemEncoded("sex", gender?"0":"1");
		// The birthday is sent as epoch milliseconds in decimal text.
		networkUtil.addParamsItemEncoded("birthday", calendar.getTime().getTime() + "");
		networkUtil.addParamsItemEncoded("university", university + "");
		networkUtil.addParamsItemEncoded("grade", grade + "");
		// The reply arrives in onNetworkResult, because this activity registered itself as the
		// listener above.
		networkUtil.sendMessage();
	}
	
	private void onSignUp(Result[] results) {
		// Success needs exactly one parsed result with code 1. Code -1 shows the
		// email-already-registered toast. Anything else, including zero or several results, shows
		// the failure toast.
		if(results.length == 1 && results[0].getCode() == 1){
			Toast.makeText(getApplicationContext(), "注册成功",
					Toast.LENGTH_SHORT).show();
			//返回到登陆界面
			Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
			// On success LoginActivity is started, but unlike the id == -1 path this activity does
			// not call finish.
			startActivity(intent);
			overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		} else if(results.length == 1 && results[0].getCode() == -1) {
			Toast.makeText(getApplicationContext(), "邮箱已经被注册",
					Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(getApplicationContext(), "操作失败",
					Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Shared by the title button and the back key: it finishes with the reverse slide, out to the
	 * right.
	 */
	public void titleButton(View v){
		//为后退键服务的回调函数
		finish();
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK){
			//点击了返回按钮
			titleButton(null);
		}
		return false;
	}

	@Override
	public void onNetworkResult(int type, Object obj) {
		// The bar is hidden before parsing, whatever the reply holds.
		loadingBar.setVisibility(View.INVISIBLE);
		String result = (String)obj;
		List<Result> res = new ArrayList<Result>();
		// The reply is split into lines and each line is parsed into a Result; lines that parse to
		// null are dropped. A reply with two valid lines therefore yields two results, which
		// onSignUp treats as failure.
		String[] results = result.split("\n");
		for(int i = 0; i < results.length; i ++) {
			Result r = NetworkUtil.parseByGson(results[i], Result.class);
			if(r != null) {
				res.add(r);
			}
		}
		// The array has exactly the list's size, so toArray fills it and passes it on.
		Result[] rs = new Result[res.size()];
		onSignUp(res.toArray(rs));
	}
	
}
