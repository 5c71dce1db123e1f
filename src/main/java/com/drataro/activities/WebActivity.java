/*
 * Shows a web page in an in-app WebView. The address comes from the intent extra url, JavaScript
 * is enabled, links open in the same view, and Back steps through the view's history before
 * closing the screen.
 */
package com.drataro.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drataro.MyApplication;
import com.drataro.R;

/*
 * 网页浏览界面
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebActivity extends Activity {

	private WebView webView;
	private String url;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		MyApplication.getInstance().addActivity(this);
		
		url=getIntent().getStringExtra("url");

		initialComponents();

		// The first page is requested before the client is attached; links followed after that go
		// through HNWebViewClient.
		webView.loadUrl(url);
		webView.setWebViewClient(new HNWebViewClient());
	}

	/**
	 * 初始化布局的组建
	 */
	private void initialComponents() {
		webView=(WebView)findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
	}

	/**
	 * 标题栏里的图片按钮点击事件，左button以及右button
	 * 
	 * @param view
	 */
	public void titleButton(View view) {
		finish();
		overridePendingTransition(R.anim.left_to_center , R.anim.center_to_right);
	}

	/**
	 * 手机的返回键事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The key is consumed in both branches, so the system's default Back handling never
			// runs here.
			if (webView.canGoBack()) { //网页可后退时先后退
				webView.goBack();
			}
			else {
				titleButton(null);
			}
			handled = true;
		}
		return handled;
	}
	
	/**
	 * Loads every requested URL in this same view and returns true, which keeps navigation inside
	 * the WebView instead of handing links to another app.
	 */
	private class HNWebViewClient extends WebViewClient{
	      @Override
	      public boolean shouldOverrideUrlLoading(WebView view, String url) {
	              view.loadUrl(url);
	              return true;
	      }
	}

}
