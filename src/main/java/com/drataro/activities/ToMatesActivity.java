/*
 * Shows a local page from the app's assets in a WebView under the shared title bar, with the menu
 * button hidden. The title button and Back both close the page with the same slide-out animation.
 */
package com.drataro.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.drataro.R;

public class ToMatesActivity extends Activity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tomates);
		((ImageView) findViewById(R.id.otherTitleMenubutton)).setVisibility(View.INVISIBLE);
		TextView titleTextView = (TextView) findViewById(R.id.otherTitleText);
		titleTextView.setText(getResources().getString(R.string.abouthuanian_tomates));
		WebView webView = (WebView) findViewById(R.id.tomates_webview);
		WebSettings webSettings = webView.getSettings();
		// This encoding is used for the local page's text when the page itself declares none.
		webSettings.setDefaultTextEncodingName("GB2312");
		webView.loadUrl("file:///android_asset/tomates");
	}

	public void titleButton(View view)
	{
		finish();
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// 拦截BACK键不让退出程序
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
		}
		// Returns false without calling super, so for any key no default Activity handling runs
		// here.
		return false;
	}
}
