package com.drataro.activities;

import android.app.Activity;
import android.content.Intent;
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

/**
 * Report screen built on the feedback layout. The "type" extra picks the target: 0 reports by nid,
 * 1 reports by email.
 */
public class ReportActivity extends Activity implements NetworkUtil.NetworkResultListener {
	private TextView reportHint;
	
	private EditText contentText;
	private ProgressBar loadingBar; //标题栏的进度条
	
	private View feedbackView;
	private View successView;
	
	private Button button;
	
	private int type;
	private int nid;//被举报方的nid,type=0
	private String email;//被举报方的email.type=1
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		
		Intent intent=getIntent();
		// Any other type, including a missing extra read as -1, finishes the screen. finish() does
		// not return, so the view lookups below still run.
		type=intent.getIntExtra("type", -1);
		if(type==0){
			nid=intent.getIntExtra("nid", -1);
		}else if(type==1){
			email=intent.getStringExtra("email");
		}else{
			finish();
		}
		
		
		((TextView)findViewById(R.id.otherTitleText)).setText("举报");
		((TextView)findViewById(R.id.feedback_success_title)).setText("举报成功");
		
		contentText=(EditText)findViewById(R.id.feedback_edittext);
		
		loadingBar=(ProgressBar)findViewById(R.id.title_loadingProgressBar);
		
		feedbackView=findViewById(R.id.feedback_contentLayout);
		successView=findViewById(R.id.feedback_successLayout);
		
		button=(Button)findViewById(R.id.titleMenubutton);
		reportHint=(TextView)findViewById(R.id.report_reason_hint);
		reportHint.setVisibility(View.VISIBLE);
	}
	
	public void confirm(View view){
		String content=contentText.getText().toString();
		
		// Text is trimmed before the check, so whitespace-only text counts as empty and nothing is
		// sent.
		if(content!=null && content.trim().length()>=1){
			// REPORT is also the messageType that onNetworkResult matches to recognise this reply.
			NetworkUtil networkUtil=new NetworkUtil(getApplicationContext(), NetworkUtil.REPORT);
			networkUtil.setNetworkResultListener(this);
			networkUtil.addParamsItem("id",MainActivity.id+"");
			networkUtil.addParamsItem("type", type+"");		
			
			if(type==0){
				networkUtil.addParamsItem("nid", nid+"");
			}else if(type==1){
				networkUtil.addParamsItem("email", email);
			}
			
			networkUtil.addParamsItemEncoded("content", content.trim());
			networkUtil.sendMessage();
			loadingBar.setVisibility(View.VISIBLE);
		}else{
			Toast.makeText(getApplicationContext(), "请输入举报内容",Toast.LENGTH_SHORT).show();
		}
		
		
	}
	
	
	public void titleButton(View view){
		finish();
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}
	 @Override  
	    public boolean onKeyDown(int keyCode, KeyEvent event) {  
	        if(keyCode == KeyEvent.KEYCODE_BACK){
	           titleButton(null);
	        }
			return false;   	
	    }
	@Override
	public void onNetworkResult(int messageType, Object result) {
		// The bar is hidden on every reply, before the type check. Only code 1 swaps the form for
		// the success view; any other code leaves the form open for another try.
		loadingBar.setVisibility(View.INVISIBLE);
		if(messageType==NetworkUtil.REPORT){
			Result resultR=NetworkUtil.parseByGson((String) result, Result.class);
			if(resultR.getCode()==1){
				feedbackView.setVisibility(View.GONE);
				successView.setVisibility(View.VISIBLE);
				button.setVisibility(View.INVISIBLE);
			}else{
				Toast.makeText(getApplicationContext(), "发送失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
