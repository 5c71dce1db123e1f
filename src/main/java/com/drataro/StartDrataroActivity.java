/*
 * Launch screen that routes the user by saved preferences. A first run goes to NavigationActivity.
 * A saved non-empty email and password with direct login on start an automatic login, and every
 * other case opens LoginActivity. The automatic login reports back through onLogin: a result of 1
 * makes the handler call loginCloud, and a result of 2 opens MainActivity.
 */
package com.drataro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.drataro.activities.LoginActivity;
import com.drataro.activities.MainActivity;
import com.drataro.activities.NavigationActivity;
import com.drataro.network.LoginUtil2;
import com.drataro.service.PreferencesService;

@SuppressLint("HandlerLeak")
public class StartDrataroActivity extends Activity implements LoginUtil2.LoginListener{
	
	Handler handler=new Handler(){
    	@Override
    	public void handleMessage(Message msg){
    		// Only positive what values act; onLogin sends 1, which runs loginCloud on the thread
    		// that created this handler.
    		if(msg.what>0){
    			util.loginCloud();
    		}
    	}
    };
    
    private LoginUtil2 util;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Passed null because startSignin never uses its View argument.
		startSignin(null);
	}
	
	public void startSignin(View v){
		PreferencesService service = new PreferencesService(getApplicationContext());
		String email=service.getLoginEmail();
		String passwd=service.getLoginPasswd();
		if(service.isFirstTime()){
			Intent i = new Intent(StartDrataroActivity.this, NavigationActivity.class);
			startActivity(i);
			finish();	
		}else if(email!=null&&passwd!=null&&!email.equals("")&&!passwd.equals("")){
			if(service.isDirectLogin()){
				util=new LoginUtil2(getApplicationContext());
				util.setEmail(email);util.setPasswd(passwd);
				util.setLoginListener(this);
				util.setShowToast(false);
				util.loginDrataro();
			}else{
				Intent intent=new Intent(this,LoginActivity.class);
				startActivity(intent);
				finish();
			}
		}else{
			Intent intent=new Intent(this,LoginActivity.class);
			startActivity(intent);
			finish();
		}
	}

	@Override
	public void onLogin(int result, Object obj) {
		// Results above 2 match no branch, so this screen stays open.
		if(result<=0){
			Intent intent=new Intent(this,LoginActivity.class);
			startActivity(intent);
			finish();
		}else if(result==1){
			handler.sendEmptyMessage(1);
		}else if(result==2){
			Intent intent=new Intent(this,MainActivity.class);
			startActivity(intent);
			StartDrataroActivity.this.overridePendingTransition(R.anim.right_to_center,R.anim.center_to_left);
			finish();
		}
	}

}
