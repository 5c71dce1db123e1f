/*
 * Shows the loading text and starts a login with the email and password from its intent extras.
 * LoginUtil2 reports through onLogin. Result 1 moves on to the second step through the handler.
 * Any other result becomes this activity's result code before it closes, and LoginActivity treats
 * it as success when it is positive.
 */
package com.drataro.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.drataro.MyApplication;
import com.drataro.R;
import com.drataro.network.LoginUtil2;

/**
 * Runs the login in two steps, loginDrataro and then loginCloud, and returns the final result code
 * to the caller.
 */
@SuppressLint("HandlerLeak")
public class LoginLoadingActivity extends Activity implements LoginUtil2.LoginListener {


	private TextView loadingTextView;

	private LoginUtil2 util;
	private String email;
	private String passwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loading);
		MyApplication.getInstance().addActivity(this);
		Intent intent = getIntent();
		String loadingText = intent.getStringExtra("loadingtext");
		email = intent.getStringExtra("email");
		passwd = intent.getStringExtra("passwd");
		loadingTextView = (TextView) findViewById(R.id.loadingText);
		loadingTextView.setText(loadingText);
		login();
	}

	private void login(){
		util = new LoginUtil2(getApplicationContext());
		util.setEmail(email);
		util.setPasswd(passwd);
		util.setLoginListener(this);
		util.loginDrataro();
	}

	@Override
	public void onLogin(int result, Object obj) {
		switch (result) {
		// 1: first login step done, continue with the cloud login
		case 1:{
			// Posting through the handler runs loginCloud on the thread that created this activity
			// rather than inside the listener callback.
			handler.sendEmptyMessage(1);
			break;
		}	
		default:
			// A code above 0 makes LoginActivity go on to MainActivity; 0 or below leaves the user
			// on the login screen.
			setResult(result);
		finish();
			break;
		}	
	}
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what>0){
				util.loginCloud();
			}
		}
	};

}
