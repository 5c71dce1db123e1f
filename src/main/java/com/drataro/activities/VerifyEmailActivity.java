/*
 * Checks the code the user received by email. next sends the user id, the stored login email and
 * the typed code, and the reply decides what happens next. Code 1 sets status -2 in MainActivity
 * and opens one of two account-verification screens, chosen by university name. Code 2 marks the
 * account active. Both of these close this screen, while any other code leaves it open and shows
 * the server's info.
 */
package com.drataro.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.drataro.MyApplication;
import com.drataro.R;
import com.drataro.components.MyLog;
import com.drataro.network.NetworkUtil;
import com.drataro.result.Result;
import com.drataro.service.PreferencesService;

/*
 * 验证邮箱的界面
 */
public class VerifyEmailActivity extends Activity implements
		NetworkUtil.NetworkResultListener {
	private static final String TAG = "VerifyEmailActivity";
	private EditText verifyEmailText;
	private ProgressBar loadingBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verifyemail);
		MyApplication.getInstance().addActivity(this);

		verifyEmailText = (EditText) findViewById(R.id.checkcode_verifyemail_edittext);
		verifyEmailText.setText("");
		
		loadingBar = (ProgressBar) findViewById(R.id.otherTitle_loadingProgressBar);
	}

	/**
	 * 点击下一步事件
	 * 
	 * @param view
	 */
	public void next(View view) {
		// The email comes from stored preferences rather than from a field, so it is the one saved
		// at login.
		PreferencesService preferencesService = new PreferencesService(this);
		String email = preferencesService.getLoginEmail();

		// A new NetworkUtil is created on each tap, and each one registers this activity as its
		// listener.
		NetworkUtil networkUtil = new NetworkUtil(getApplicationContext(),
				NetworkUtil.VERIFYEMAIL);
		networkUtil.setNetworkResultListener(this);
		networkUtil.addParamsItem("id", "" + MainActivity.id);
		MyLog.i("verifyemail", ""+MainActivity.id);
		networkUtil.addParamsItem("email", email);
		MyLog.i("verifyemail", ""+email);
		networkUtil.addParamsItem("chkcode", verifyEmailText.getText().toString());
		MyLog.i("verifyemail", ""+verifyEmailText.getText().toString());
		networkUtil.sendMessage();

		loadingBar.setVisibility(View.VISIBLE);
	}
	/**
	 * 标题栏里的图片按钮点击事件，左button以及右button
	 * 
	 * @param view
	 */
	public void titleButton(View view) {
		setResult(0);
		finish();
		overridePendingTransition(R.anim.left_to_center , R.anim.center_to_right);
	}

	/**
	 * 手机的返回键事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			titleButton(null);
		}
		return false;
	}

	/**
	 * 请求验证账户访问网络返回的后事件
	 * 
	 * @param res
	 */
	private void onVerifyAccount(Result res) {
		if (res.getCode() == 1) {//邮箱验证成功，可以得到学校
			Toast.makeText(getApplicationContext(), "邮箱验证成功，请验证教务系统", Toast.LENGTH_SHORT).show();
			// Status -2 is set before the next screen opens; VerifyAccountActivity moves it to 1
			// when its check succeeds.
			MainActivity.setStatus(-2);
			MainActivity.callStatusChanged();
			
			String university=MainActivity.user.getUniversityToStr(getApplicationContext());
			Intent intent=new Intent();
			// Exact string match on the localized university name. One university is sent to the
			// manual-instructions screen, and every other goes to the online account check.
			if(university.equals("安徽农业大学")){
				intent.setClass(this, VerifyAccountCannotActivity.class);
			}else{
				intent.setClass(this, VerifyAccountActivity.class);
			}
			startActivity(intent);
			overridePendingTransition(R.anim.right_to_center , R.anim.center_to_left);

		} else if (res.getCode() == 2) {//账户已激活
			MainActivity.setStatus(1);
			Toast.makeText(getApplicationContext(), "账号已经激活", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(getApplicationContext(), "验证失败 code=" + res.getCode() + " info=" + res.getInfo(), Toast.LENGTH_SHORT).show();
			// Returning here skips titleButton, so the user can correct the code and try again.
			return;
		}
		
		// Reached by codes 1 and 2 and closes this screen; with code 1 the next screen has already
		// been started above.
		titleButton(null);
	}


	@Override
	public void onNetworkResult(int type, Object obj) {
		// There is no type check, so every callback, including error results, goes through the
		// cast and the parse. Any exception there or in onVerifyAccount is logged, the screen
		// stays open, and the spinner is already hidden.
		try {
			loadingBar.setVisibility(View.GONE);

			String resultString = (String) obj;
			Result res = NetworkUtil.parseByGson(resultString, Result.class);
			onVerifyAccount(res);
		} catch (NullPointerException e) {
			MyLog.e(TAG, "onNetworkResult NullPointerException");
		} catch (Exception e) {
			MyLog.e(TAG, "onNetworkResult Exception");
		}

	}
}
