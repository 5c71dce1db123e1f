/*
 * Lets the user bind their school account. On start it asks the server whether a check code is
 * needed, downloads and shows the code image if so, then submits the student number, an encoded
 * password and the code. One NetworkUtil instance serves every request: its type is switched
 * before each send, and both its result callback and its file-download callback arrive here. The
 * progress bar is shown on each send and hidden when a result, an error or the image arrives. A
 * successful check sets the shared status in MainActivity and closes the screen.
 */
package com.drataro.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.drataro.MyApplication;
import com.drataro.R;
import com.drataro.components.MyLog;
import com.drataro.network.DrataRoUrls;
import com.drataro.network.NetworkUtil;
import com.drataro.result.Result;

/*
 * 验证账户的界面
 */
@SuppressLint("HandlerLeak")
public class VerifyAccountActivity extends Activity implements NetworkUtil.FileDownloadListener, NetworkUtil.NetworkResultListener {

	// 标题栏
	private ProgressBar loadingBar;
	//自定义的NetworkUtil
	private NetworkUtil networkUtil;
	private TextView teachSystemText;
	private TextView changeCheckCodeText;
	
	private EditText idEditText;
	private EditText passwdEditText;
	private EditText checkcodEditText;
	/**
	 * Becomes visible only after a code image arrives; its visibility also decides whether finish
	 * requires a code.
	 */
	private LinearLayout checkcodeLayout;
	private ImageView checkcodeImageView;
	
	/**
	 * Written by onFileDownload and read by the handler when it sets the image; it is null when
	 * the bytes do not decode.
	 */
	private Bitmap bitmap=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verifyaccount);
		MyApplication.getInstance().addActivity(this);
		MyLog.i("life", "onCreate");
		// Built with the code-request type. The same object is later reused for the verify request
		// by changing its type, so both listeners are registered only once here.
		networkUtil = new NetworkUtil(getApplicationContext(), NetworkUtil.REQUESTCHECKCODE);
		networkUtil.setNetworkResultListener(this);
		networkUtil.setFileDownLoadListener(this);
		initialComponents();
		setListeners();
		
		// The first code request is sent only after the views exist, because the result handlers
		// touch loadingBar and the code views.
		getCheckCodeImage();
	}

	/*
	 * 获取验证码
	 */
	private void getCheckCodeImage(){
		// The type must be set back to the code request each time, because finish switches the
		// shared object to the verify type.
		networkUtil.setType(NetworkUtil.REQUESTCHECKCODE);
		networkUtil.addParamsItem("id", "" + MainActivity.id);
		networkUtil.sendMessage();
		loadingBar.setVisibility(View.VISIBLE);
	}

	/*
	 * 初始化布局的组件
	 */
	private void initialComponents() {
		// 标题栏
		loadingBar = (ProgressBar) findViewById(R.id.otherTitle_loadingProgressBar);
		checkcodeLayout=(LinearLayout)findViewById(R.id.verifyaccount_checkcode_layout);
		teachSystemText = (TextView) findViewById(R.id.verifyaccount_teachsystem_text);
		changeCheckCodeText=(TextView) findViewById(R.id.verifyaccount_changecheckcode_text);
		
		idEditText=(EditText)findViewById(R.id.verifyaccount_id_edittext);
		passwdEditText=(EditText)findViewById(R.id.verifyaccount_passwd_edittext);
		checkcodEditText=(EditText)findViewById(R.id.verifyaccount_checkcode_edittext);
		checkcodeImageView=(ImageView)findViewById(R.id.verifyaccount_checkcode_image);
		
		teachSystemText.setText(MainActivity.user.getUniversityToStr(this) + "教务系统");
	}
	
	private void setListeners(){
		changeCheckCodeText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getCheckCodeImage();
			}
		});
		
		// Returning false leaves the event unconsumed, so the click listener above still receives
		// the tap; the underline is only visual feedback between press and release.
		changeCheckCodeText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// 触摸时文字加下划线
					changeCheckCodeText.setText(Html.fromHtml("<u>" + getResources().getString(R.string.verifyaccount_changeone )+ "</u>"));
					break;

				case MotionEvent.ACTION_UP:
					// 弹起时文字去除下划线
					changeCheckCodeText.setText(getResources().getString(R.string.verifyaccount_changeone));
					break;
				}
				return false;
			}
		});
	}

	/**
	 * 更换验证码
	 */
	public void changeCheckCode(View view) {
		// Skips the server round trip of getCheckCodeImage and fetches the image straight from its
		// per-user address. For example, user id 17 gives the download prefix followed by 17.jpeg.
		networkUtil.downLoadFile(DrataRoUrls.DOWNLOAD_CHKCODE+MainActivity.id+".jpeg");
		loadingBar.setVisibility(View.VISIBLE);

	}

	/**
	 * 标题栏里的图片按钮点击事件，左button以及右button
	 * 
	 * @param view
	 */
	public void titleButton(View view) {
		// Result 0 equals Activity.RESULT_CANCELED; the slide animation is applied after finish so
		// the screen leaves to the right.
		setResult(0);
		finish();
		overridePendingTransition(R.anim.left_to_center , R.anim.center_to_right);
	}

	/**
	 * 提交账户验证
	 * 
	 * @param view
	 */
	public void finish(View view) {
		String idString=idEditText.getText().toString();
		String passwdString=passwdEditText.getText().toString();
		String checkcodeString=checkcodEditText.getText().toString();
		
		// The code field is required only while the code row is visible, so an empty code passes
		// when the server said no code is needed.
		if (idString==null || 
				passwdString==null || 
				idString.length()<1||
				passwdString.length()<1||
				(checkcodeLayout.getVisibility()==View.VISIBLE&&checkcodeString==null)||
						(checkcodeLayout.getVisibility()==View.VISIBLE&&checkcodeString.length()<1)	) {
			Toast.makeText(getApplicationContext(), "请填写完整", Toast.LENGTH_SHORT)
					.show();
		} 
		else {
			// Math.random()*1000 truncates to a value from 0 to 999, which is prepended as digits
			// before Base64 encoding. For example, 42 and the password abc send the Base64 of
			// 42abc.
			int sum = (int)(Math.random()*1000);
			passwdString = sum+passwdString;
			passwdString=Base64.encodeToString(passwdString.getBytes(), Base64.DEFAULT);
			
			networkUtil.setType(NetworkUtil.VERIFYACCOUNT);
			networkUtil.addParamsItem("id", "" + MainActivity.id);
			MyLog.i("verifyaccount", ""+MainActivity.id);
			networkUtil.addParamsItem("schoolno", idString);
			MyLog.i("verifyaccount", idString);
			networkUtil.addParamsItem("passwd", passwdString);
			// Sent even when the code row is hidden, in which case it carries the field's current
			// text, possibly empty.
			networkUtil.addParamsItem("chkcode", checkcodeString);
			MyLog.i("verifyaccount", checkcodeString);
			networkUtil.sendMessage();
			loadingBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 手机的返回键事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through the same exit path as the title button, so the result and the
		// animation match.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			titleButton(null);
		}
		return false;
	}

	/**
	 * 请求验证账户访问网络返回的后事件
	 * 
	 * @param res
	 */
	private void onVerifyAccount(Result res) {
		// Code 1 marks the account verified in MainActivity and closes the screen. Code -2 and
		// every other code request a new code image, then tell the user which failure occurred.
		if (res.getCode() == 1) {
			Toast.makeText(this, "账户验证成功", Toast.LENGTH_SHORT).show();
			MainActivity.setStatus(1);
			MainActivity.callStatusChanged();
			titleButton(null);
		} else if (res.getCode() == -2) {
			getCheckCodeImage();
			Toast.makeText(this, "验证失败，账号已被使用过", Toast.LENGTH_LONG).show();
		} else {
			getCheckCodeImage();
			Toast.makeText(this, "失败，请检查用户名或密码", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onFileDownload(int result, byte[] data) {
		if(result==NetworkUtil.NETWORK_SUCCESS){
			MyLog.i("data", "data.length"+data.length);
			// decodeByteArray returns null for bytes that are not an image.
			bitmap=BitmapFactory.decodeByteArray(data, 0, data.length);
			Matrix matrix = new Matrix();
			// The image is enlarged threefold with filtering; for example, 40x15 becomes 120x45.
			matrix.postScale(3f, 3f);
			// Bytes that are not an image decode to null; the code row then shows no picture, and
			// the user can ask for another one.
			if(bitmap!=null)
				bitmap=Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			// The view update is posted to the handler, which belongs to the thread that created
			// the activity, so the views are touched on the UI thread whatever thread delivers
			// this callback.
			handler.sendMessage(handler.obtainMessage(0));
		}
		
	}
	
	/**
	 * Message 0 is the only one handled. It shows the decoded image, or none when decoding failed,
	 * reveals the code row and stops the spinner.
	 */
	final Handler handler=new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				checkcodeImageView.setImageBitmap(bitmap);
				checkcodeLayout.setVisibility(View.VISIBLE);
				loadingBar.setVisibility(View.GONE);
				break;
				
			}
		
		};
	};
	
	@Override
	public void onNetworkResult(int type, Object obj) {
		// Error types share their value space with request types, so they are filtered out first.
		// On an error only the spinner is hidden, and obj is never cast.
		if (type == NetworkUtil.NETWORK_ERROR_500 || type == NetworkUtil.NETWORK_ERROR_NOTLINK) {
			loadingBar.setVisibility(View.GONE);
			return;
		}
		
		String resultString = (String) obj;
		
		switch (type) {
		case NetworkUtil.VERIFYACCOUNT:
			Result res = NetworkUtil.parseByGson(resultString, Result.class);
			onVerifyAccount(res);
			loadingBar.setVisibility(View.GONE);
			break;
		case NetworkUtil.REQUESTCHECKCODE:
			// A single result with code 2 means a code is needed: the image is downloaded, and the
			// spinner stays until it arrives. Any other reply hides the code row, so finish then
			// skips the code check.
			Result[] results=networkUtil.getResults(resultString);
			
			if(results.length==1&&results[0].getCode()==2){
				networkUtil.downLoadFile(DrataRoUrls.DOWNLOAD_CHKCODE+MainActivity.id+".jpeg");
			}
			else{
				checkcodeLayout.setVisibility(View.GONE);
				loadingBar.setVisibility(View.GONE);
				
			}
			
			break;

		}
	}
}
