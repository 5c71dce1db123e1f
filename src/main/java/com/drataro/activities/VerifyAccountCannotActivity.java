/*
 * Shows instructions for users whose school account cannot be checked online. The title shows the
 * user's university, and an HTML-formatted body gives the address and subject line for mailing a
 * campus card photo from the email used to register.
 */
package com.drataro.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.drataro.MyApplication;
import com.drataro.R;

/*
 * 验证账户的界面
 */
@SuppressLint("HandlerLeak")
public class VerifyAccountCannotActivity extends Activity {


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verifyaccount_cannot);
		MyApplication.getInstance().addActivity(this);
		
		initialComponents();
	}

	/*
	 * 初始化布局的组件
	 */
	private void initialComponents() {
		TextView titleText=(TextView)findViewById(R.id.otherTitleText);
		// Reads the shared user in MainActivity, so that user must be set before this screen
		// opens.
		titleText.setText(MainActivity.user.getUniversityToStr(this));
		
		TextView textView=(TextView)findViewById(R.id.verifyaccount_sendphoto_text);
		// Html.fromHtml turns the markup into styled text; the font tags and inline spans set the
		// colour and size of the address and subject.
		textView.setText(Html.fromHtml("用注册软件的邮箱发送校园一卡通照片至："+
				"<div><span style=\"background-color: rgb(255, 255, 255);\"><font color=\"#00ccff\">&nbsp; signup@mail.example</font></span>" +
				"</div><div><span style=\"font-size: 10.5pt; line-height: 1.5;\"><b>邮件主题：</b></span>" +
				"<span style=\"font-size: 10.5pt; line-height: 1.5;\"> </span><font color=\"#00ccff\" style=\"font-size: 10.5pt; line-height: 1.5;\">“注册华年”</font><br></div>"));
	}

	/**
	 * 标题栏里的图片按钮点击事件，左button以及右button
	 * 
	 * @param view
	 */
	public void titleButton(View view) {
		// Closes with result 0, which is Activity.RESULT_CANCELED, using the same slide-out
		// animation as the other verification screens.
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

}
