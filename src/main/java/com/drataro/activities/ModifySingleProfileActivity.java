/*
 * Edits one text field of the current user's profile, chosen by the "title" extra (interests,
 * nickname or wish), on a copy of MainActivity.user. A TextWatcher enforces the character limit by
 * recolouring the counter and enabling or disabling the save button. save() writes the edited text
 * into the copy and posts the whole profile through NetworkUtil. onNetworkResult then parses the
 * reply into a Result and passes it to onProfileUpLoad. Only a reply with code 1 stores the copy
 * in the user database and replaces MainActivity.user.
 */
package com.drataro.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonSyntaxException;
import com.drataro.MyApplication;
import com.drataro.R;
import com.drataro.components.MyLog;
import com.drataro.domain.User;
import com.drataro.network.NetworkUtil;
import com.drataro.result.Result;

public class ModifySingleProfileActivity extends Activity implements
		NetworkUtil.NetworkResultListener {

	private EditText modifyEditText;
	private TextView wordsLimitsView, titleTextView, wordsLimitsView2;
	private Intent parentActivity; // 发送请求的Activity的Intent
	private String titleString; // 标题

	private int wordsLimit = 30; // 限制的字数:默认为30字,昵称为15字
	private Button saveButton;
	private ProgressBar loadingBar;

	private User tempUser; // 用来编辑的临时用户，点击确定后再根据修改的内容更新

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modifysingleprofile);
		MyApplication.getInstance().addActivity(this);
		// The intent's "title" extra is dereferenced later with equals, so it must be present.
		parentActivity = getIntent();
		titleString = parentActivity.getStringExtra("title");
		// Edits go to a copy, so a failed upload leaves MainActivity.user unchanged; with no user,
		// tempUser stays null and save() stops early.
		if (MainActivity.user != null)
			tempUser = User.copyUser(MainActivity.user);
		initialComponents();
		setListeners();
	}

	private void initialComponents() {
		modifyEditText = (EditText) findViewById(R.id.singleModifyEditText);
		modifyEditText.setText(parentActivity.getStringExtra("content"));
		titleTextView = (TextView) findViewById(R.id.otherTitleText);
		titleTextView.setText(parentActivity.getStringExtra("title") + "  修改");
		wordsLimitsView = (TextView) findViewById(R.id.singleprofile_wordslimit);
		wordsLimitsView2 = (TextView) findViewById(R.id.singleprofile_wordslimit2);
		// Only the nickname gets the limit of 15; every other title keeps the default 30.
		if (titleString.equals("昵称")) {
			wordsLimit = 15;// 昵称是15个字
			wordsLimitsView2.setText("/15字");
		}
		saveButton = (Button) findViewById(R.id.titleMenubutton);
		loadingBar = (ProgressBar) findViewById(R.id.otherTitle_loadingProgressBar);
	}

	private void setListeners() {
		modifyEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() > wordsLimit) { // 如果字数大于limit字，TextView变红,取消保存按钮的使用
					wordsLimitsView.setTextColor(getResources()
							.getColorStateList(R.color.textcolor_red));
					if (saveButton.isEnabled())
						saveButton.setEnabled(false);
				} else { // 否则恢复
					wordsLimitsView.setTextColor(getResources()
							.getColorStateList(R.color.textcolor_hintgray));
					if (!saveButton.isEnabled())
						saveButton.setEnabled(true);
				}
				// The counter shows the raw length; for example, 16 characters under a limit of 15
				// turn it red and disable save.
				wordsLimitsView.setText(s.length() + "");
			}
		});
	}

	public void save(View v) {
		// Without a loaded user there is nothing to send the edit with.
		if (tempUser == null) {
			Toast.makeText(getApplicationContext(), "资料更新失败",
					Toast.LENGTH_SHORT).show();
			return;
		}
		String modifyString = modifyEditText.getText().toString();
		Intent intent = new Intent();
		intent.putExtra("content", modifyString);
		// Titles other than these three change no field, so the profile is sent unchanged.
		if (titleString.equals("兴趣"))
			tempUser.setHobby(modifyString);
		else if (titleString.equals("昵称"))
			tempUser.setNickname(modifyString);
		else if (titleString.equals("心愿"))
			tempUser.setMonologue(modifyString);

		// Request code NetworkUtil.MYPROFILE_WRITE must match the case in onNetworkResult.
		NetworkUtil userInfoChange = new NetworkUtil(
				ModifySingleProfileActivity.this, NetworkUtil.MYPROFILE_WRITE);
		userInfoChange.setNetworkResultListener(this);
		// 用tempUser去更新内容
		userInfoChange.addParamsItemEncoded("id", tempUser.getId() + "");
		// Every profile field is sent on each save, taken from tempUser, so fields not being
		// edited are resent with their current values.
		userInfoChange.addParamsItemEncoded("type", "1");
		userInfoChange.addParamsItemEncoded("nickname", tempUser.getNickname());
		userInfoChange
				.addParamsItemEncoded("sex", tempUser.genderToCodedString());
		// The birthday is sent as epoch milliseconds from Date.getTime.
		userInfoChange.addParamsItemEncoded("birthday",
				tempUser.getBirthdayDate().getTime() + "");
		userInfoChange.addParamsItemEncoded("university",
				tempUser.getUniversity() + "");
		userInfoChange.addParamsItemEncoded("grade", tempUser.getGrade() + "");
		userInfoChange.addParamsItemEncoded("hobby", tempUser.getHobby());
		userInfoChange.addParamsItemEncoded("monologue",
				tempUser.getMonologue());
		MyLog.i("", tempUser.getMonologue() + "");
		userInfoChange.addParamsItemEncoded("major", tempUser.getMajor() + "");
		userInfoChange.sendMessage();

		// Input is locked while the request runs; onProfileUpLoad unlocks it on both success and
		// failure.
		loadingBar.setVisibility(View.VISIBLE);
		modifyEditText.setEnabled(false);

	}

	// 标题栏返回按钮
	public void titleButton(View v) {
		Intent intent = new Intent();
		intent.putExtra("content", "no modify");
		// Every exit returns result code 100 with content "no modify", including the exit after a
		// successful upload.
		setResult(100, intent);
		finish();
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			titleButton(null);
			break;
		}
		return false;
	}

	// 资料更新返回
	private void onProfileUpLoad(Result result) {
		// A null result, from an unparseable reply, counts as a failure just like any code other
		// than 1; the activity then stays open and the copy is not committed.
		if (result != null && result.getCode() == 1) { // 更新成功
			Toast.makeText(getApplicationContext(), "资料更新成功",
					Toast.LENGTH_SHORT).show();
			// The database is written before the shared user is replaced, and only then does the
			// activity close.
			MainActivity.userDBService.updateUserMessage(tempUser);
			MainActivity.user = tempUser; // 替换数据
			titleButton(null); // 完成编辑返回
		} else {
			Toast.makeText(getApplicationContext(), "资料更新失败",
					Toast.LENGTH_SHORT).show();
		}
		modifyEditText.setEnabled(true);
	}

	@Override
	public void onNetworkResult(int requestCode, Object result) {
		// The loading bar is hidden for any request code, before the switch.
		loadingBar.setVisibility(View.GONE);
		String tempString = (String) result;
		switch (requestCode) {
		case NetworkUtil.MYPROFILE_WRITE:

			Result tempResult = null;
			try {
				tempResult = NetworkUtil.parseByGson(tempString,
						Result.class);
			} catch (JsonSyntaxException e) {// 回复不是JSON，按失败处理
				e.printStackTrace();
			}
			// On a parse error tempResult is still null here, which onProfileUpLoad reports as a
			// failed update.
			onProfileUpLoad(tempResult);
			break;
		}
	}

}
