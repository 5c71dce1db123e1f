/*
 * Logout and exit screen that relies on state held by other classes. It reads the static id, email
 * and user of MainActivity, and leaves the final teardown to MyApplication. The "loadingtext"
 * extra both labels the screen and decides which branch runs after the delay.
 */
package com.drataro.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.drataro.MyApplication;
import com.drataro.R;
import com.drataro.network.NetworkUtil;

/**
 * Shown while logging out or exiting. It reports the offline status (request type
 * NetworkUtil.LOGOUT) and closes the IM client. After 3 seconds it either resets the app or
 * exits it.
 */
public class ExitLoadingActivity extends Activity implements NetworkUtil.NetworkResultListener{
	
	private TextView loadingTextView;
	private String loadingText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loading);
		MyApplication.getInstance().addActivity(this);
		loadingText=getIntent().getStringExtra("loadingtext");
		loadingTextView=(TextView)findViewById(R.id.loadingText);
		loadingTextView.setText(loadingText);
		/*改后台已下线状态*/
		NetworkUtil networkUtil=new NetworkUtil(this.getApplicationContext(),NetworkUtil.LOGOUT);
		networkUtil.setNetworkResultListener(this);
		networkUtil.addParamsItem("id", ""+MainActivity.id);
		networkUtil.addParamsItem("email", MainActivity.email);
		// MainActivity.user must already be set here, because its gender is read.
		networkUtil.addParamsItem("sex", ""+MainActivity.user.getGender());
		networkUtil.sendMessage();
		/*关闭聊天客户端*/
		AVIMClient.getInstance(MainActivity.email).close(new AVIMClientCallback(){
			@Override
			public void done(AVIMClient client, AVException e) {
				if(e==null){
					MainActivity.isCloudLoged=false;
				}
			}
		});
		Handler handler=new Handler();
		// The timer does not wait for the logout request or the client close; after 3000 ms the
		// branch runs whatever state they are in.
		handler.postDelayed(new Runnable(){
			@Override
			public void run(){
				// Only the exact text 注销中 resets the app and returns to LoginActivity; any other
				// text ends the whole process through exit.
				if(loadingText.equals("注销中")){
					MyApplication.getInstance().reset();
					Intent intent = new Intent(ExitLoadingActivity.this, LoginActivity.class);
            		startActivity(intent);
            		finish();
				}else{
					MyApplication.getInstance().exit();
				}
			}
		},3000);
		
	}

	/**
	 * The logout response is ignored.
	 */
	@Override
	public void onNetworkResult(int type, Object res) {
	}

	public TextView getLoadingTextView() {
		return loadingTextView;
	}

	public void setLoadingTextView(TextView loadingTextView) {
		this.loadingTextView = loadingTextView;
	}
	
	public void finishLoading(){
		finish();
	}
	
}
