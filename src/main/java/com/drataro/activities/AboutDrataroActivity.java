/*
 * Shows a static about page from the app's assets in a WebView under the shared title bar, with
 * the menu button hidden. The title button and the Back key both close it with the right-sliding
 * exit animation.
 */
package com.drataro.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.drataro.R;

public class AboutDrataroActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_abouthuanian);
		ImageView imageView=(ImageView)findViewById(R.id.otherTitleMenubutton);
		imageView.setVisibility(View.INVISIBLE);
		TextView titleTextView=(TextView)findViewById(R.id.otherTitleText);
		titleTextView.setText(this.getResources().getString(R.string.abouthuanian_about));
		WebView webView=(WebView)findViewById(R.id.abouthuanian_webview);
		// Text is decoded as GB2312 unless the page itself declares another encoding.
		webView.getSettings().setDefaultTextEncodingName("GB2312");
		webView.loadUrl("file:///android_asset/abouthuanian");
	}
	
	public void titleButton(View view){
		finish();
		overridePendingTransition(R.anim.left_to_center,R.anim.center_to_right);
	}
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
		switch(keyCode){
		case KeyEvent.KEYCODE_MENU:
			break;
		case KeyEvent.KEYCODE_BACK:
			finish();
			overridePendingTransition(R.anim.left_to_center,R.anim.center_to_right);
			break;
		}
		// Returns false for every key, so the key is reported as not handled.
		return false;
	}
	
}
