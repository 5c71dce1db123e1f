/*
 * Lets the user write and send a public message of 10 to 200 trimmed characters, sent to the
 * server together with the sender's gender. The publish button is enabled only while
 * isWordsLimitOk, kept by the text watcher, and isSexReady are both true. isSexReady is set once a
 * gender is known from memory, the database or a profile read. publish sends a NEWS_WRITE request;
 * on success, the new message id and the values sent go back to the caller as the activity result,
 * and the screen closes. Replies to both request types come through onNetworkResult.
 */
package com.drataro.activities;

import android.annotation.SuppressLint;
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

import com.drataro.MyApplication;
import com.drataro.R;
import com.drataro.components.MyLog;
import com.drataro.domain.User;
import com.drataro.network.NetworkUtil;
import com.drataro.result.Result;
import com.drataro.result.UserResult;

@SuppressLint("HandlerLeak")
public class PublishPublicMessageActivity extends Activity implements NetworkUtil.NetworkResultListener {

    private EditText contentText;
    private Button publishButton;
    /**
     * Trimmed text from the last publish call, kept so the success reply can hand it back to the
     * caller.
     */
    private String content;
    /**
     * True once the sender's gender is known; one of the two conditions for enabling publish.
     */
    private boolean isSexReady = false;
    private ProgressBar loadingBar;
    /**
     * True while the trimmed text length is between 10 and 200 inclusive.
     */
    private boolean isWordsLimitOk = false;
    private TextView wordsLimitsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish_publicmessage);
        MyApplication.getInstance().addActivity(this);
        initialComponents();
        setListeners();

        // A missing user or a negative gender means the gender is unknown and must be looked up
        // before publishing is allowed.
        if (MainActivity.user == null || MainActivity.user.getGender() < 0) {
            requestSex();
        } else {
            isSexReady = true;
        }
    }

    // 初始化组件
    private void initialComponents() {
        contentText = (EditText) findViewById(R.id.publish_publicmessage_content);
        publishButton = (Button) findViewById(R.id.titleMenubutton);
        wordsLimitsView = (TextView) findViewById(R.id.publish_news_wordslimit);
        loadingBar = (ProgressBar) findViewById(R.id.otherTitle_loadingProgressBar);
    }

    // 为组件添加相应的监听器
    private void setListeners() {
        contentText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String string;
                // Length is measured after trimming, so leading and trailing spaces do not count.
                // Example: "   hello world   " counts 11 and passes, while a 9-character text
                // turns the counter red and keeps publishing disabled.
                string = s.toString().trim();
                if (string.length() >= 10 && string.length() <= 200) { // 个数字符限制在10-200个
                    isWordsLimitOk = true;
                    wordsLimitsView.setTextColor(getResources().getColorStateList(R.color.textcolor_hintgray));
                } else {
                    isWordsLimitOk = false;
                    wordsLimitsView.setTextColor(getResources().getColorStateList(R.color.textcolor_red));
                }
                // The counter shows the trimmed length, drawn red outside the allowed range.
                wordsLimitsView.setText("" + string.length());
                refreshButtonEnable();
            }
        });
    }

    /**
     * 发布消息者的性别通过请查询获得
     */
    private void requestSex() {
        // A negative gender in the database triggers a MYPROFILE_READ request. If the stored row
        // belongs to another id, nothing is set and isSexReady stays false.
        User user = MainActivity.userDBService.findUserMessage(MainActivity.id);
        if (user.getGender() < 0) {
            NetworkUtil networkUtil = new NetworkUtil(getApplicationContext(), NetworkUtil.MYPROFILE_READ);
            networkUtil.setNetworkResultListener(this);
            networkUtil.addParamsItemEncoded("id", "" + MainActivity.id);
            networkUtil.addParamsItemEncoded("type", "0");
            networkUtil.sendMessage();
            MyLog.i("requestSex", "by network");
            loadingBar.setVisibility(View.VISIBLE);
        } else if (user.getId() == MainActivity.id) {
            MyLog.i("requestSex", "by db");
            MainActivity.user = user;
            isSexReady = true;
            refreshButtonEnable();
        }
    }

    /**
     * 获取输入框内容,发送请求到服务器,显示等待图标
     */
    public void publish(View view) {
        // The trimmed text is sent, matching what the length check measured.
        content = contentText.getText().toString().trim();
        NetworkUtil networkUtil = new NetworkUtil(getApplicationContext(), NetworkUtil.NEWS_WRITE);
        networkUtil.setNetworkResultListener(this);
        networkUtil.addParamsItemEncoded("id", "" + MainActivity.id);
        MyLog.i("publish", "id=" + MainActivity.id);
        networkUtil.addParamsItemEncoded("type", "1");
        MyLog.i("publish", "type=1");
        networkUtil.addParamsItemEncoded("content", content);
        MyLog.i("publish", "content=" + content);
        // MainActivity.user is read directly here; the button is enabled only after isSexReady is
        // set, and each place that sets it has already put a user with a known gender into
        // MainActivity.user.
        networkUtil.addParamsItemEncoded("sex", "" + MainActivity.user.getGender());
        MyLog.i("publish", "sex=" + MainActivity.user.getGender());
        networkUtil.sendMessage();
        loadingBar.setVisibility(View.VISIBLE);
        // Disabled while the request is outstanding so the same message is not sent twice. A
        // NEWS_WRITE reply re-enables it.
        publishButton.setEnabled(false);
    }

    // 当并且仅当，性别已知和文字数量在合法范围内，此按钮才能使用
    private void refreshButtonEnable() {
        // Enables the button when both flags hold; otherwise it disables the button, calling
        // setEnabled only if the button is currently on.
        if (isSexReady && isWordsLimitOk) {
            publishButton.setEnabled(true);
        } else if (publishButton.isEnabled()) {
            publishButton.setEnabled(false);
        }
    }

    public void titleButton(View view) {
        finish();
        overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            titleButton(null);
        }
        return false;
    }

    @Override
    public void onNetworkResult(int type, Object r) {
        // On NETWORK_ERROR_NOTLINK or NETWORK_ERROR_500 the button is left disabled until the text
        // is edited again, which reruns refreshButtonEnable.
        if (type == NetworkUtil.NETWORK_ERROR_NOTLINK || type == NetworkUtil.NETWORK_ERROR_500) {
            loadingBar.setVisibility(View.INVISIBLE);
            return;
        }
        String result = (String) r;
        switch (type) {
        case NetworkUtil.NEWS_WRITE:
            Result res = NetworkUtil.parseByGson(result, Result.class);
            // Any NEWS_WRITE reply re-enables the button, so a rejected publish can be tried
            // again.
            publishButton.setEnabled(true);
            if (res.getCode() == 1) {
                Intent data = new Intent();
                data.putExtra("content", content);
                // The reply's info field carries the new message id, parsed here as an integer.
                data.putExtra("id", Integer.valueOf(res.getInfo()));
                data.putExtra("sex", MainActivity.user.getGender());
                MyLog.i("networkresult", "" + MainActivity.user.getGender());
                data.putExtra("uid", MainActivity.id);
                // Result code ACTIVITYRESULT_PUBLISHNEWS hands the caller the content, message id,
                // sender gender and user id so it can show the new message without reloading.
                this.setResult(MainActivity.ACTIVITYRESULT_PUBLISHNEWS, data);
                finish();
            } else if (res.getCode() == -1) { // 如果没有激活，显示消息
                Toast.makeText(getApplicationContext(), "请激活账号，再使用此功能", Toast.LENGTH_LONG).show();
            }
            break;
        case NetworkUtil.MYPROFILE_READ: // 请求性别的结果
            UserResult res0 = NetworkUtil.parseByGson(result, UserResult.class);
            // On success the gender is saved both in memory and in the database, so a later
            // requestSex can read it from the database.
            if (res0.getCode() == 1) {
                User user0 = res0.getURLDecodedUser();
                user0.setId(MainActivity.id);
                MainActivity.user = user0;
                MyLog.i("profiledownload", MainActivity.user.toString());
                MainActivity.userDBService.updateUserMessage(MainActivity.user);
                isSexReady = true;
                refreshButtonEnable();
            }
            break;
        }
        // Hides the spinner after a reply of either request type.
        loadingBar.setVisibility(View.GONE);
    }

}
