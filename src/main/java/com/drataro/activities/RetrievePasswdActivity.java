package com.drataro.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.drataro.MyApplication;
import com.drataro.R;
import com.drataro.network.NetworkUtil;
import com.drataro.result.Result;
import com.drataro.utils.EmailCheckUtil;

/**
 * Requests a password reset by email. The email must be non-empty and pass EmailCheckUtil before
 * anything is sent.
 */
public class RetrievePasswdActivity extends Activity {

	private EditText emailText;
	
	private ProgressBar loadingBar;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_retrievepasswd);
		MyApplication.getInstance().addActivity(this);
		
		initialComponents();
		setListeners();
	}
	
	private void initialComponents() {
		emailText = (EditText) findViewById(R.id.retrievepasswd_email_edittext);

		loadingBar = (ProgressBar) findViewById(R.id.otherTitle_loadingProgressBar);
	}
	
	private void setListeners() {
	}
	
	public void changeVerifyCode(View view) {
	}
	
	public void titleButton(View view){
		finish();
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through titleButton to get the same slide-out animation. false is returned for
		// every key.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			titleButton(null);
		}
		return false;
	}
	
	public void confirm(View view) {
		String email = emailText.getText().toString();
		if(email.length()<1){
			Toast.makeText(getApplicationContext(), "请填写完整", Toast.LENGTH_SHORT).show();
		}else if(!EmailCheckUtil.isEmail(email)){
			Toast.makeText(getApplicationContext(), "请填写正确的email地址", Toast.LENGTH_SHORT).show();
		}else{
			NetworkUtil networkUtil = new NetworkUtil(getApplicationContext(),NetworkUtil.FORGETPASSWD);
			networkUtil.setNetworkResultListener(new NetworkUtil.NetworkResultListener() {
				@Override
				public void onNetworkResult(int type, Object res) {
					// The bar is hidden on every reply, but only code 1 shows a message and
					// closes. Any other code leaves the screen open with no notice.
					loadingBar.setVisibility(View.INVISIBLE);
					String result = (String) res;
					Result result2 = NetworkUtil.parseByGson(result, Result.class);
					if(result2.getCode()==1){
						Toast.makeText(getApplicationContext(), "请求已发送，请检查您的邮件", Toast.LENGTH_LONG).show();
						finish();
						overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
					}
				}
			});
			networkUtil.addParamsItem("email", email);
			networkUtil.sendMessage();
			loadingBar.setVisibility(View.VISIBLE);
		}
	}
}
