/*
 * Shows a full-screen loading message taken from the loadingtext extra, registers itself with
 * MyApplication, and closes when finishLoading is called.
 */
package com.drataro.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.drataro.MyApplication;
import com.drataro.R;

public class LoadingActivity extends Activity {

	private TextView loadingTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loading);
		MyApplication.getInstance().addActivity(this);
		Intent intent = getIntent();
		String loadingText = intent.getStringExtra("loadingtext");
		loadingTextView = (TextView) findViewById(R.id.loadingText);
		loadingTextView.setText(loadingText);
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
