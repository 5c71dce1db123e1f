package com.drataro.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.drataro.MyApplication;
import com.drataro.R;
import com.drataro.network.NetworkUtil;
import com.drataro.result.Result;
import com.drataro.service.PreferencesService;

public class SetPasswdActivity extends Activity {

	private EditText prePasswd;
	private EditText newPasswd;
	private EditText conNewPasswd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setpasswd);
		MyApplication.getInstance().addActivity(this);
		
		initialComponents();
	}

	private void initialComponents() {
		prePasswd = (EditText) findViewById(R.id.setpasswd_prepasswd_edittext);
		newPasswd = (EditText) findViewById(R.id.setpasswd_passwd_edittext);
		conNewPasswd = (EditText) findViewById(R.id.setpasswd_comfirmpasswd_edittext);

	}

	/**
	 * Takes a View, so it overloads rather than replaces Activity.finish(). The no-argument
	 * finish() calls below still close the activity. Fields are checked in order, and only the
	 * first problem is toasted.
	 */
	public void finish(View view) {
		String prePasswdString = prePasswd.getText().toString();
		String newPasswdString = newPasswd.getText().toString();
		String conPasswdString = conNewPasswd.getText().toString();
		if (prePasswdString == null || prePasswdString.length() < 1) {
			Toast.makeText(getApplicationContext(), "请输入原密码", Toast.LENGTH_SHORT).show();
		} else if (newPasswdString == null || newPasswdString.length() < 1) {
			Toast.makeText(getApplicationContext(), "请输入新密码", Toast.LENGTH_SHORT).show();
		} else if (conPasswdString == null || conPasswdString.length() < 1) {
			Toast.makeText(getApplicationContext(), "请输入确认密码", Toast.LENGTH_SHORT).show();
		} else if (!newPasswdString.equals(conPasswdString)) {
			Toast.makeText(getApplicationContext(), "两次密码不一致，请重新输入", Toast.LENGTH_SHORT).show();
		} else {
			NetworkUtil networkUtil = new NetworkUtil(getApplicationContext(), NetworkUtil.CHANGEPASSWD);
			networkUtil.setNetworkResultListener(new NetworkUtil.NetworkResultListener() {
				@Override
				public void onNetworkResult(int type, Object res) {
					String result = (String) res;
					Result result2 = NetworkUtil.parseByGson(result, Result.class);
					// Success needs both code 1 and the exact info text "succed changed". Code 1
					// with any other info falls through to 操作失败.
					if (result2.getCode() == 1 && result2.getInfo().equals("succed changed")) {
						Toast.makeText(getApplicationContext(), "密码修改成功，请重新登录", Toast.LENGTH_LONG).show();
						// 设置重新登录
						PreferencesService preferencesService = new PreferencesService(getApplicationContext());
						// Direct login is turned off before the session is reset, so the user has
						// to log in again, as the toast says.
						preferencesService.setDirectLogin(false);
						// feedback to the server
						NetworkUtil networkUtil = new NetworkUtil(getApplicationContext(), NetworkUtil.LOGOUT);
						networkUtil.setNetworkResultListener(new NetworkUtil.NetworkResultListener() {

							@Override
							public void onNetworkResult(int type, Object res) {
							}
						});
						networkUtil.addParamsItem("id", MainActivity.id + "");
						networkUtil.addParamsItem("email", MainActivity.email);
						networkUtil.addParamsItem("sex", MainActivity.user.getGender()+"");
						networkUtil.sendMessage();
						MyApplication.getInstance().reset();
						Intent intent = new Intent(SetPasswdActivity.this, LoginActivity.class);
						intent.putExtra("clearPasswd", true);
						startActivity(intent);
						finish();
					} else if (result2.getCode() == -1) {
						Toast.makeText(getApplicationContext(), "原密码错误", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getApplicationContext(), "操作失败", Toast.LENGTH_SHORT).show();
					}
				}
			});
			networkUtil.addParamsItem("id", MainActivity.id + "");
			networkUtil.addParamsItem("passwdold", prePasswdString);
			networkUtil.addParamsItem("passwdnew", newPasswdString);
			networkUtil.sendMessage();
		}
	}

	public void titleButton(View view) {
		finish();
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			titleButton(null);
		}
		return false;
	}
}
