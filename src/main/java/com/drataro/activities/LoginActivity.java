/*
 * Collects an email and password, prefilled from PreferencesService, and hands them to
 * LoginLoadingActivity, which reports back through onActivityResult. A positive result code turns
 * on direct login in preferences and replaces this screen with MainActivity. The signup and
 * password-recovery links underline themselves while pressed and open their own screens with a
 * slide transition.
 */
package com.drataro.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.drataro.MyApplication;
import com.drataro.R;
import com.drataro.components.EmailAutoCompleteView;
import com.drataro.service.PreferencesService;
import com.drataro.utils.EmailCheckUtil;

@SuppressLint("HandlerLeak")
public class LoginActivity extends Activity {
	private TextView signupTextView;
	private TextView getPasswdTextView;
	private Button loginButton;
	private EditText passwdText;
	private EmailAutoCompleteView emailText;
	private String email;
	private String passwd;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_log_in);
		MyApplication.getInstance().addActivity(this);
		initialComponents();
		setListeners();
	}
	
	private void setListeners() {
		// Underlines the link text while the finger is down and restores it on release; returning
		// false lets the click still reach the view.
		signupTextView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					signupTextView.setText(Html.fromHtml("<u>" + LoginActivity.this.getResources().getString(R.string.login_signup) + "</u>"));
					break;

				case MotionEvent.ACTION_UP: 
					signupTextView.setText(LoginActivity.this.getResources().getString(R.string.login_signup));
					break;
				}  
				return false;
			}
		});
		getPasswdTextView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					getPasswdTextView.setText(Html.fromHtml("<u>" + LoginActivity.this.getResources().getString(R.string.login_getpasswd) + "</u>"));
					break;

				case MotionEvent.ACTION_UP: 
					getPasswdTextView.setText(LoginActivity.this.getResources().getString(R.string.login_getpasswd));
					break;
				}  
				return false;
			}
		});
		
		// The login button is enabled only while the password field is non-empty; the email is not
		// checked here but in login.
		passwdText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(s.length()>=1 && ! loginButton.isEnabled())
					loginButton.setEnabled(true);
				else if(s.length()<1)
					loginButton.setEnabled(false);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	private void initialComponents() {
		passwdText = (EditText) findViewById(R.id.login_passwd_editview);
		emailText = (EmailAutoCompleteView) findViewById(R.id.login_email_editview);
		signupTextView = (TextView) findViewById(R.id.login_signup);
		getPasswdTextView = (TextView) findViewById(R.id.login_getpasswd);
		loginButton = (Button) findViewById(R.id.login_button);
		// Starts disabled and is enabled below only when a saved password is filled in.
		loginButton.setEnabled(false);
		PreferencesService preferencesService = new PreferencesService(getApplicationContext());
		email = preferencesService.getLoginEmail();
		passwd = preferencesService.getLoginPasswd();
		if(email != null)
			emailText.setText(email);
		// A clearPasswd extra of true leaves the password empty and the button disabled even when
		// a password is saved.
		if(passwd != null && ! getIntent().getBooleanExtra("clearPasswd", false))
		{
			passwdText.setText(passwd);
			loginButton.setEnabled(true);
		}
	}


	/**
	 * 登录
	 * @param view
	 */
	public void login(View view){
		email = emailText.getText().toString();
		passwd = passwdText.getText().toString();		
		// An invalid email stops here with a toast; the password is not checked because an empty
		// one keeps the button disabled.
		if(!EmailCheckUtil.isEmail(email)){
			Toast.makeText(getApplicationContext(), "请填写正确的邮箱地址", Toast.LENGTH_SHORT).show();
			return;
		}		
		Intent intent = new Intent(this, LoginLoadingActivity.class);
		intent.putExtra("loadingtext", getResources().getString(R.string.login_logging));
		intent.putExtra("email", email);
		intent.putExtra("passwd", passwd);
		// Request code 1; the loading screen's answer is handled in onActivityResult.
		startActivityForResult(intent, 1);
	}
	
	/**
	 * 注册
	 * @param view
	 */
	public void signup(View view){
		Intent intent = new Intent(this, SignUpFirstStepActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
	}
	
	/**
	 * 找回密码
	 * @param view
	 */
	public void getKey(View view){
		Intent intent = new Intent(this, RetrievePasswdActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
	}
	
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any positive code counts as success whatever the request code; Activity.RESULT_OK (-1)
		// and RESULT_CANCELED (0) do not.
		if(resultCode > 0){
			PreferencesService util = new PreferencesService(getApplicationContext());
			util.setDirectLogin(true);
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
			// Finishing removes the login screen, so going back from MainActivity does not return
			// to it.
			finish();
		}
	}

}
