/*
 * Shows the signed-in user's profile from the shared MainActivity.user and lets them play their
 * recorded voice. onCreate builds the views and list adapter, then requests the profile over the
 * network. onNetworkResult stores the reply in MainActivity.user and the local database and
 * redraws through refreshViews. The voice dialog starts an animation and calls downLoadVoice,
 * which reuses the same NetworkUtil switched to the audio type. The three results in that reply
 * decide between the cached file, a fresh download or nothing, and onFileDownload then writes the
 * cache and calls playMyVoice.
 */
package com.drataro.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.os.MessageQueue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.drataro.MyApplication;
import com.drataro.R;
import com.drataro.components.MyLog;
import com.drataro.domain.User;
import com.drataro.network.DrataRoUrls;
import com.drataro.network.NetworkUtil;
import com.drataro.result.Result;
import com.drataro.result.UserResult;
import com.drataro.service.PreferencesService;
import com.drataro.utils.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 该Activity显示自己的所有资料列表
 */
public class ProfileListActivity extends Activity implements NetworkUtil.FileDownloadListener,NetworkUtil.NetworkResultListener{

    /**
     * One map per row of the profile_list string array. The "title" key is set at creation and the
     * "content" key is filled by refreshViews; the adapter reads this same list, so changes appear
     * after notifyDataSetChanged.
     */
    private List<HashMap<String, Object>> data;
    private SimpleAdapter adapter;
    private ListView listView;
    private TextView ageView, constellationView,nicknameView,monologueView,hobbyView;
    private ImageView genderImage;
    /**
     * Frame animation on the dialog's play icon. It is null until the play area is first tapped,
     * and is stopped on completion, on a playback error, or when the server reports no voice.
     */
    private AnimationDrawable playingDrawable;
    private ImageView playvoice_icon;
    /**
     * One player reused for every playback through reset, and released in onDestroy.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Shared by the profile read and the voice query; its current type decides which branch of
     * onNetworkResult handles a reply.
     */
    private NetworkUtil networkUtil;
    private ProgressBar loadingBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myprofilelist);
        MyApplication.getInstance().addActivity(this);
        // Type NetworkUtil.MYPROFILE_READ selects the profile branch in onNetworkResult.
        // downLoadVoice later switches this same instance to type NetworkUtil.MYPROFILE_AUDIODOWNLOAD.
        networkUtil = new NetworkUtil(this, NetworkUtil.MYPROFILE_READ);
        networkUtil.setNetworkResultListener(this);
        networkUtil.setFileDownLoadListener(this);
        initialComponents();
        upDateProfile();
    }

    private void initialComponents() {
        ((ImageView) findViewById(R.id.otherTitleMenubutton)).setImageResource(R.drawable.menubutton_modify);
        loadingBar = (ProgressBar) findViewById(R.id.otherTitle_loadingProgressBar);
        ((TextView) findViewById(R.id.otherTitleText)).setText("我的资料");
        ageView = (TextView) findViewById(R.id.myprofile_age_text);
        constellationView = (TextView) findViewById(R.id.myprofile_constellation_text);
        nicknameView = (TextView)findViewById(R.id.myprofile_nickname_text);
        monologueView = (TextView) findViewById(R.id.myprofile_list_monologue);
        hobbyView = (TextView)findViewById(R.id.myprofile_list_hobby);
        genderImage = (ImageView) findViewById(R.id.myprofile_gender_icon);

        listView = (ListView) findViewById(R.id.profileLayout_myProfile_listView);
        // Rows start with titles only; their contents are added once a user is available.
        data = initialData(R.array.profile_list);
        adapter = new SimpleAdapter(this, data, R.layout.myprofile_list_item,
                new String[] { "title", "content" }, new int[] {
                        R.id.myProfile_list_itemName, R.id.myProfile_list_itemContent });
        listView.setAdapter(adapter);
        mediaPlayer = new MediaPlayer();
    }

    /**
     * Builds one row map per string in the array resource, each holding only the "title" key; an
     * empty array gives an empty list.
     */
    private List<HashMap<String, Object>> initialData(int res) {
        List<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
        String[] itemsName = getResources().getStringArray(res);
        for (int i = 0; i < itemsName.length; i++) {
            HashMap<String, Object> item = new HashMap<String, Object>();
            item.put("title", itemsName[i]);
            data.add(item);
        }
        return data;
    }

    /**
     * 为适配器重新赋值使listView刷新
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshViews();
    }

    /**
     * Does nothing while MainActivity.user is null, so the screen keeps its layout defaults until
     * the profile arrives. A gender of 1 shows the boy icon and 0 the girl icon; any other value
     * keeps the current icon.
     */
    private void refreshViews() {
        if (MainActivity.user != null) {
            ageView.setText(MainActivity.user.getAgeToString());
            constellationView.setText(MainActivity.user.getConstellation());
            nicknameView.setText(MainActivity.user.getNickname());
            nicknameView.setVisibility(View.VISIBLE);
            monologueView.setText(MainActivity.user.getMonologue());
            hobbyView.setText(MainActivity.user.getHobby());
            if (MainActivity.user.getGender() == 1) {
                genderImage.setImageResource(R.drawable.icon_gender_boy);
            } else if (MainActivity.user.getGender() == 0) {
                genderImage.setImageResource(R.drawable.icon_gender_girl);
            }
            // Four values in row order. The loop below indexes this array by row number, so the
            // profile_list array can hold at most four entries.
            String[] itemsContent = { MainActivity.user.getNickname(),
                    MainActivity.user.getUniversityToStr(getApplicationContext()),
                    MainActivity.user.getMajorToStr(getApplicationContext()),
                    MainActivity.user.getGradeToString(getApplicationContext()) };
            for (int i = 0; i < data.size(); i++) {
                HashMap<String, Object> item = data.get(i);
                item.put("content", itemsContent[i]);
                data.set(i, item);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Sends a profile read with type 0 for the current id and shows the spinner; the reply reaches
     * onNetworkResult under MYPROFILE_READ, which hides the spinner again.
     */
    private void upDateProfile(){
        networkUtil.addParamsItemEncoded("id", "" + MainActivity.id);
        networkUtil.addParamsItemEncoded("type", "0");
        networkUtil.sendMessage();
        loadingBar.setVisibility(View.VISIBLE);
    }

    /**
     * 当点击我的声音时，弹出声音播放对话框
     */
    public void myVoice(View view) {
        // The dialog uses its window with a custom layout: the left area starts playback and the
        // right area closes the dialog.
        final AlertDialog dlg = new AlertDialog.Builder(this).create();
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.alertdialog);
        View view1 = window.findViewById(R.id.voicedialog_leftlayout);
        playvoice_icon = (ImageView) window.findViewById(R.id.playvoice_icon);
        View view2 = window.findViewById(R.id.voicedialog_rightlayout);
        view1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playvoice_icon.setImageResource(R.drawable.frame_playvoicerecord);
                playingDrawable = (AnimationDrawable) playvoice_icon.getDrawable();
                getMainLooper();
                // The animation starts from an idle handler, so it runs once the main queue has no
                // pending work; returning false removes the handler after that single call.
                Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                    @Override
                    public boolean queueIdle() {
                        playingDrawable.start();
                        return false;
                    }
                });
                downLoadVoice();
            }
        });
        view2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.cancel();
            }
        });
    }

    /**
     * Plays the file synchronously: reset clears any earlier source, prepare blocks until the file
     * is ready, then start begins playback. A failure is printed and the animation stopped; on
     * normal completion the listener stops the animation and restores the icon.
     */
    private void playMyVoice(File file) {
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(file.getAbsolutePath());
            mediaPlayer.prepare();
            mediaPlayer.start();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mediaPlayer.start();
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    playingDrawable.stop();
                    playvoice_icon.setImageResource(R.drawable.frame_playvoicerecord);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            playingDrawable.stop();
        }

    }

    /**
     * Switches the shared NetworkUtil to the audio type so the reply is routed to the
     * MYPROFILE_AUDIODOWNLOAD branch, then queries voice info with type 1 for the current id.
     */
    private void downLoadVoice() {
        networkUtil.setType(NetworkUtil.MYPROFILE_AUDIODOWNLOAD);
        networkUtil.addParamsItem("id", "" + MainActivity.id); // 转化成URL中的String
        networkUtil.addParamsItem("type", "1");
        networkUtil.sendMessage();
    }

    public void titleButton(View view) {
        finish();
        overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
    }

    public void menuButton(View view) {
        Intent intent = new Intent(this, ModifyProfileActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
    }

    /**
     * Stores a downloaded profile under the current id, both in memory and in the local database,
     * then redraws.
     */
    private void onProfileDownLoad(User u) {
        u.setId(MainActivity.id);
        MainActivity.user = u;
        MyLog.i("aaaaa", MainActivity.user.toString());
        MainActivity.userDBService.updateUserMessage(MainActivity.user);
        refreshViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player is created in initialComponents, so it exists for the whole life of the
        // activity and is freed here.
        mediaPlayer.release();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through titleButton so it uses the same slide-out animation; every key, Back
        // included, then returns false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            titleButton(null);
        }
        return false;
    }

    /**
     * Result NETWORK_SUCCESS with data overwrites the cache file. Result NETWORK_SUCCESS with null
     * data means the cached file is current. Result NETWORK_FILEDOWNLOAD plays only if a cache
     * exists. Result -1 (no voice on the server) plays nothing. Any other code goes straight to
     * playback of whatever the cache file holds.
     */
    @Override
    public void onFileDownload(int result, byte[] data) {
        // Every branch that reaches playback uses this one cache file.
        File file = FileUtil.getVoiceCacheFile(getApplicationContext());
        switch (result) {
        case NetworkUtil.NETWORK_SUCCESS:
            if (data != null) {
                FileOutputStream fileOutputStream;
                try {
                    fileOutputStream = new FileOutputStream(file);
                    fileOutputStream.write(data);
                    fileOutputStream.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            break;
        case NetworkUtil.NETWORK_FILEDOWNLOAD:
            if (!file.exists()) {
                Toast.makeText(getApplicationContext(), "本地没有缓存", Toast.LENGTH_SHORT).show();
                return;
            }
            break;
        case -1:
            playingDrawable.stop();
            return;
        }
        playMyVoice(file);
    }

    @Override
    public void onNetworkResult(int type, Object r) {
        String result = (String) r;
        switch (type) {
        case NetworkUtil.MYPROFILE_READ:
            // Only code 1 updates the user and views; any other code leaves them as they are.
            UserResult res0 = NetworkUtil.parseByGson(result, UserResult.class);
            if (res0.getCode() == 1) {
                User user0 = res0.getURLDecodedUser();
                user0.setId(MainActivity.id);
                MainActivity.user = user0;
                MyLog.i("profiledownload", MainActivity.user.toString());
                MainActivity.userDBService.updateUserMessage(MainActivity.user);
                refreshViews();
            }
            break;
        case NetworkUtil.MYPROFILE_AUDIODOWNLOAD:
            // A valid voice reply has exactly three results, all with code 1. The second holds the
            // voice length and the third a timestamp that is compared with the stored one.
            Result[] results = networkUtil.getResults(result);
            if (results.length != 3) { // 查询到数据有误
                break;
            }
            if (results[0].getCode() != 1
                    || results[1].getCode() != 1
                    || results[2].getCode() != 1) {
                break;
            }
            // A negative length means the server holds no voice for this user; onFileDownload(-1)
            // then only stops the animation.
            int tlen = Integer.valueOf(results[1].getInfo());
            if (tlen < 0) {
                onFileDownload(-1, null);
                return;
            }
            PreferencesService preferencesService = new PreferencesService(this);
            long oldDate = preferencesService.getTin(MainActivity.id);
            long newDate = Long.parseLong(results[2].getInfo());
            // The timestamp is unchanged, so the cached file is played if it exists; otherwise the
            // audio is fetched again.
            if (oldDate == newDate) {
                MyLog.i("if", "if");
                File file = FileUtil.getVoiceCacheFile(this);
                if (!file.exists()) {
                    MyLog.i("downvoice", "没有缓存");
                    networkUtil.downLoadFile("http://voice-host.example:8080/yugh_e34_tmpvoice/" + MainActivity.id);
                } else {
                    MyLog.i("downvoice", "有缓存");
                    onFileDownload(NetworkUtil.NETWORK_SUCCESS, null);
                }
            } else {
                // The timestamp changed: the new length and upload URL are saved on the user and
                // in the database, then the new audio is fetched and its bytes arrive in
                // onFileDownload.
                MyLog.i("else", "else");
                MainActivity.user.setVoicelen(tlen);
                MainActivity.user.setVoiceURL(DrataRoUrls.UPLOADVOCIEFILE + "?id=" + MainActivity.id + "&tlen="
                        + MainActivity.user.getVoicelen() + "&tin=" + newDate);
                MainActivity.userDBService.updateUserMessage(MainActivity.user);
                // 在下载新的声音内容
                networkUtil.downLoadFile(DrataRoUrls.DOWNLOAD_VOICE + MainActivity.id);
            }
            break;
        }
        // Runs after both request types, including the early breaks on malformed voice replies;
        // only the negative-length path returns before it.
        loadingBar.setVisibility(View.GONE);
    }
}
