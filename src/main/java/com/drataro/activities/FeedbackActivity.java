/*
 * Feedback form. confirm sends the text with MainActivity.id and shows the title progress bar;
 * onNetworkResult hides the bar and reads the JSON reply. A code of 1 replaces the form with the
 * success layout and hides the title menu button. Any other code shows a failure toast and leaves
 * the form in place for another try.
 */
package com.drataro.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.drataro.R;
import com.drataro.network.NetworkUtil;
import com.drataro.result.Result;

public class FeedbackActivity extends Activity implements NetworkUtil.NetworkResultListener{
	
	private EditText contentText;
	private ProgressBar loadingBar;
	private View feedbackView;
	private View successView;
	private Button button;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		((TextView)findViewById(R.id.otherTitleText)).setText("反馈");
		contentText=(EditText)findViewById(R.id.feedback_edittext);
		loadingBar=(ProgressBar)findViewById(R.id.title_loadingProgressBar);
		feedbackView=findViewById(R.id.feedback_contentLayout);
		successView=findViewById(R.id.feedback_successLayout);
		button=(Button)findViewById(R.id.titleMenubutton);
	}
	
	/**
	 * Empty text sends nothing. The content goes through the encoded variant under request type
	 * NetworkUtil.FEEDBACK, which onNetworkResult matches.
	 */
	public void confirm(View v){
		String content=contentText.getText().toString();
		if(content==null||content.length()<1)
			return;
		NetworkUtil networkUtil=new NetworkUtil(this.getApplicationContext(),NetworkUtil.FEEDBACK);
		networkUtil.setNetworkResultListener(this);
		networkUtil.addParamsItem("id", ""+MainActivity.id);
		networkUtil.addParamsItemEncoded("content", content);
		networkUtil.sendMessage();
		loadingBar.setVisibility(View.VISIBLE);
	}
	
	public void titleButton(View view){
		finish();
		overridePendingTransition(R.anim.left_to_center,R.anim.center_to_right);
	}
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:
			// Back uses the same close animation as the title button.
			titleButton(null);
			break;
		default:
			break;
		}
		// Returns false for every key, so the key is reported as not handled.
		return false;
	}

	@Override
	public void onNetworkResult(int type, Object res) {
		// Hidden before the type check, so a reply of any type stops the loading indicator.
		loadingBar.setVisibility(View.INVISIBLE);
		if(type==NetworkUtil.FEEDBACK){
			String rawString=(String)res;
			// The reply is parsed as a Result, and only its code decides the outcome.
			Result result=NetworkUtil.parseByGson(rawString, Result.class);
			if(result.getCode()==1){
				feedbackView.setVisibility(View.GONE);
				successView.setVisibility(View.VISIBLE);
				button.setVisibility(View.INVISIBLE);
			}else{
				Toast.makeText(getApplicationContext(), "发送失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
}
