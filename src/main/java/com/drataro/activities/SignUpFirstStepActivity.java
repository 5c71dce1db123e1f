/*
 * Collects an email and a password typed twice, checks them, and hands them to the second sign-up
 * step. next reads the three fields and shows a short toast for the first check that fails: an
 * empty field, a bad email format, or passwords that don't match. When all pass, it starts
 * SignUpSecondStepActivity with the extras "type", "email" and "passwd". The back key and the
 * title button both close the screen with the right-sliding exit animation.
 */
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
import com.drataro.components.EmailAutoCompleteView;
import com.drataro.utils.EmailCheckUtil;

import java.util.List;

public class SignUpFirstStepActivity extends Activity{
	private EmailAutoCompleteView emailText;
	private EditText setPasswdText;
	private EditText confirmPasswdText;
	private String email;
	private String passwd;
	private String type;
	
	private class Tree{	
		private List<Tree>children;
	}
	
	private String[] dictionary ={
			"@qq.com",
			"@mail.ustc.edu.cn",
			"@126.com",
			"@163.com",
			"@sina.com",
			"@sina.cn",
			"@hahu.edu.cn",
			"@sohu.com",
			"@gmail.com",
			"@outlook.com"
	};
	
	private String autoCompleteTmp="";
	private int dicIndex=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup_firststep);
		MyApplication.getInstance().addActivity(this);
		initialComponents();
	}
	
	/**
	 * 初始化UI组件
	 */
	private void initialComponents(){
		emailText=(EmailAutoCompleteView)findViewById(R.id.signup_email_edittext);
		setPasswdText=(EditText)findViewById(R.id.signup_passwd_edittext);
		confirmPasswdText=(EditText)findViewById(R.id.signup_confirmpasswd_edittext);
	}
	
		
	/**
	 * 进行下一步
	 * @param view
	 */
	public void next(View view){
		email = emailText.getText().toString();
		passwd = setPasswdText.getText().toString();
		String conPasswd = confirmPasswdText.getText().toString();
		// Emptiness is tested before the format check, so an empty email field gets the "not
		// complete" toast rather than the format toast.
		if(email == null || passwd == null || conPasswd == null
				|| email.equals("") || passwd.equals("") || conPasswd.equals("")){
			Toast.makeText(getApplicationContext(), "未填写完整",
					Toast.LENGTH_SHORT).show();
		} else if(!EmailCheckUtil.isEmail(email)) {
			Toast.makeText(getApplicationContext(), "您输入的不是邮箱格式",
					Toast.LENGTH_SHORT).show();
		} else {
			// type is only set after the format check passed, and it travels as the string "1" or
			// "0": "1" when EmailCheckUtil.isEduEmail accepts the address, "0" otherwise.
			if(EmailCheckUtil.isEduEmail(email)) {
				type = "1";
			} else {
				type = "0";
			}
			// The comparison is exact, spaces included, so "abc" and "abc " count as different and
			// show the long mismatch toast.
			if(passwd.equals(conPasswd) && passwd != null &&
					!passwd.equals("")){
				Intent intent = new Intent(SignUpFirstStepActivity.this,
						SignUpSecondStepActivity.class);
				intent.putExtra("type", type);
				intent.putExtra("email", email);
				intent.putExtra("passwd", passwd);
				startActivity(intent);
				overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
			} else {
				Toast.makeText(getApplicationContext(), "两次密码不一致，请重新输入",
						Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * 返回注册界面
	 * @param v
	 */
	public void titleButton(View v){
		//为后退键服务的回调函数
		finish();
		// This animation pair mirrors the one used in next, so going back slides the screen out to
		// the right.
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
	
}
