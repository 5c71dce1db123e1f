/*
 * Shows a loading screen whose text comes from the "loadingtext" extra and runs an update check as
 * soon as it is created. The result comes back through three callbacks of an UpdateUtil subclass.
 * No update, or a failed request, closes the screen with a toast. When an update exists, the
 * activity's own window content is swapped for the update layout showing the decoded news, and
 * choosing update starts the APK download before closing.
 */
package com.drataro.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.drataro.MyApplication;
import com.drataro.R;
import com.drataro.network.UpdateUtil;
import com.drataro.result.CheckNew;

@SuppressLint("HandlerLeak")
public class UpdateLoadingActivity extends Activity
{

	private TextView loadingTextView;
	/**
	 * This is kept as a field for the life of the check. Its callbacks reach the activity through
	 * the outer instance.
	 */
	private MyUpdateUtil updateUtil;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loading);
		MyApplication.getInstance().addActivity(this);
		String loadingText = getIntent().getStringExtra("loadingtext");
		loadingTextView = (TextView) findViewById(R.id.loadingText);
		loadingTextView.setText(loadingText);
		checkNew();
	}

	private void checkNew()
	{
		updateUtil = new MyUpdateUtil(getApplicationContext());
		updateUtil.checkNew();
	}

	private class MyUpdateUtil extends UpdateUtil
	{

		public MyUpdateUtil(Context context)
		{
			super(context);
		}

		@Override
		public void noNeedToUpdate()
		{
			// The toast uses the application context, so it still shows after the activity
			// finishes.
			UpdateLoadingActivity.this.finish();
			Toast.makeText(UpdateLoadingActivity.this.getApplicationContext(), "已经是最新版本了", Toast.LENGTH_LONG).show();
		}

		@Override
		public void needToUpdate(final CheckNew checkNew)
		{
			// Rather than a separate dialog, the activity's own window becomes the update prompt.
			Window window = UpdateLoadingActivity.this.getWindow();
			window.setContentView(R.layout.dialog_update);
			TextView contentView = (TextView) window.findViewById(R.id.dialog_update_content);
			contentView.setText(checkNew.getDecodedNews());
			Button updateButton = (Button) window.findViewById(R.id.dialog_update);
			updateButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The download gets a new instance built on the application context. The file
					// name follows the version, so version 12 gives "drataro_12.apk".
					MyUpdateUtil updateUtil = new MyUpdateUtil(UpdateLoadingActivity.this.getApplicationContext());
					updateUtil.download("http://app-server.example/apps/index.php?version=" + checkNew.version, "drataro_" + checkNew.version
							+ ".apk");
					// The activity closes right after the download starts.
					UpdateLoadingActivity.this.finish();
				}
			});
			Button cancelButton = (Button) window.findViewById(R.id.dialog_update_cancle);
			cancelButton.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					UpdateLoadingActivity.this.finish();
				}
			});
		}

		@Override
		public void requestFailed()
		{
			UpdateLoadingActivity.this.finish();
			Toast.makeText(UpdateLoadingActivity.this.getApplicationContext(), "请求失败", Toast.LENGTH_LONG).show();
		}
	}
}
