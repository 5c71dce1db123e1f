/*
 * Drives the profile, voice, system message, settings, feedback and about screens end to end in
 * Robolectric, against the stub server that Accounts reaches. Each test starts a Host, makes a
 * user with Accounts.newUser and moves on by clicks. Accounts.fail breaks a server path, and
 * passing null clears it, so each error branch runs before its success branch. Playback goes
 * through ShadowMediaPlayer: device decides which files play and counts the sources asked for, and
 * players collects every player created. Popups and dialogs are found through the window roots by
 * shown, and clicked by win and press.
 */
package com.drataro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.*;

import com.drataro.activities.*;
import com.drataro.cache.ComNotifyCacheHandler;
import com.drataro.cache.NewsNotifyCacheHandler;
import com.drataro.network.DrataRoUrls;
import com.drataro.network.NetworkUtil;
import com.drataro.service.SystemMessageDBService;
import com.drataro.utils.FileUtil;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

/** The profile, voice, system message, settings, feedback and about jobs, through the app's screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ProfileSettingsJobsTest {
	/**
	 * Stands for the recorded or uploaded voice; the cached, uploaded and downloaded files are
	 * compared with it byte for byte.
	 */
	static final byte[] VOICE = "#!AMR\nvoice".getBytes();

	@Test
	public void myProfileShowsTheServersProfileAndPlaysMyVoiceDownloadedWhenTheCacheIsOld() throws Exception {
		Host host = new Host();
		// Installed before any screen makes a player, so players.get(0) below is the first one the
		// app created.
		List<ShadowMediaPlayer> players = players();
		File cache = FileUtil.getVoiceCacheFile(host.app);
		// Only the voice cache file is playable, and asked counts every source handed to a player,
		// so 0 later proves no playback was tried.
		int[] asked = device(cache);
		Accounts.newUser(host, "pw123456", true);
		profile(host);
		String screen = host.screen();
		assertTrue(screen, screen.contains("水瓶座") && screen.contains("中国科学技术大学") && screen.contains("硕士"));
		ImageView gender = (ImageView) host.top().findViewById(R.id.myprofile_gender_icon);
		// The icon is checked by the resource its drawable was created from.
		assertEquals(R.drawable.icon_gender_girl, shadowOf(gender.getDrawable()).getCreatedFromResId());
		host.clickText("我的声音");
		host.tap(shown(R.id.voicedialog_leftlayout));   // no voice recorded yet: nothing plays, nothing is tried
		android.graphics.drawable.AnimationDrawable playing = (android.graphics.drawable.AnimationDrawable) ((ImageView) shown(R.id.playvoice_icon)).getDrawable();
		// The play animation stops without the player ever starting.
		host.until(() -> !playing.isRunning());
		assertEquals(0, asked[0]);
		assertFalse(players.get(0).isReallyPlaying());

		File other = new File(host.app.getCacheDir(), "other.amr");   // recorded on another phone
		Files.write(other.toPath(), VOICE);
		boolean[] sent = { false };
		// Uploads a voice for this id and session directly, so the server holds a voice while this
		// device's voice cache file is still absent.
		NetworkUtil phone = new NetworkUtil(host.app, DrataRoUrls.UPLOADVOCIEFILE + "?id=" + MainActivity.id + "&tlen=4&tin=42&session=" + MainActivity.session, 9);
		phone.setNetworkResultListener((t, r) -> sent[0] = true);
		phone.uploadFile(other);
		host.until(() -> sent[0]);

		// The stub server's path for this user's stored voice, which is broken and then restored
		// below.
		String clip = "/yugh_e34_tmpvoice/" + MainActivity.id;
		Accounts.fail(clip, "0");   // the download breaks off, and there is no copy here
		win(host, R.id.voicedialog_leftlayout);
		// With the download broken and no local copy, the app toasts instead of playing.
		host.untilToast("本地没有缓存");
		Accounts.fail(clip, null);
		win(host, R.id.voicedialog_leftlayout);
		// With the path restored, the second tap downloads into the cache file, which device
		// allows to play.
		host.until(() -> players.get(0).isReallyPlaying());
		assertArrayEquals(VOICE, Files.readAllBytes(cache.toPath()));
	}

	@Test
	public void editingTheProfileSavesItOnTheServer() throws Exception {
		Host host = new Host();
		Accounts.newUser(host, "pw123456", false);
		profile(host);
		host.click(R.id.otherTitleMenubutton);
		// Item 3 of the basic profile list cannot be edited and only toasts.
		host.clickItem(R.id.modifyList_basicprofile, 3);
		assertTrue(ShadowToast.showedToast("不可更改"));
		host.clickItem(R.id.modifyList_basicprofile, 0);
		host.type(R.id.singleModifyEditText, "一二三四五六七八九十一二三四五六");   // 16: too long
		assertFalse(host.top().findViewById(R.id.titleMenubutton).isEnabled());
		host.type(R.id.singleModifyEditText, "小满");
		host.click(R.id.titleMenubutton);
		host.untilToast("资料更新成功");
		// Saving returns to the edit list.
		host.until(ModifyProfileActivity.class);
		host.click(R.id.modify_hobby_text);
		host.type(R.id.singleModifyEditText, "爬山");
		host.click(R.id.titleMenubutton);
		host.until(ModifyProfileActivity.class);
		Accounts.fail("/service11/myinfo", "200&body=oops");   // a reply that is no answer
		host.clickItem(R.id.modifyList_basicprofile, 4);
		// Item 4 opens a choice dialog, and the retry below picks the same option 7, so both
		// attempts send the same value.
		host.chooseInDialog(7);
		press(DialogInterface.BUTTON_POSITIVE);
		// A body that is not a valid answer must end in a failure toast, not a crash.
		host.untilToast("操作失败");
		Accounts.fail("/service11/myinfo", null);
		host.clickItem(R.id.modifyList_basicprofile, 4);
		host.chooseInDialog(7);
		press(DialogInterface.BUTTON_POSITIVE);
		host.untilToast("修改成功");
		// Two backs leave the edit list and the profile screen, so profile() loads the profile
		// again.
		host.back();
		host.back();
		profile(host);   // read again from the server
		String screen = host.screen();
		assertTrue(screen, screen.contains("小满") && screen.contains("爬山") && screen.contains("工学"));
	}

	@Test
	public void aRecordedVoiceIsPlayedBackAndUploaded() throws Exception {
		Host host = new Host();
		List<ShadowMediaPlayer> players = players();
		// The file the recorder is expected to write; device makes only this file playable.
		File temp = new File(FileUtil.getCacheFile(host.app), "temp");
		device(temp);
		Accounts.newUser(host, "pw123456", true);
		profile(host);
		host.click(R.id.otherTitleMenubutton);
		host.clickText("录制我的声音");
		win(host, R.id.modify_recordvoice_button);
		win(host, R.id.modify_stopvoice_button);   // nothing recorded
		win(host, R.id.modify_playvoice_button);   // nothing to play, twice
		win(host, R.id.modify_playvoice_button);
		win(host, R.id.modify_cancelvoice_button);   // changed my mind: the popup closes
		// Null means the record button is shown in no window, so the popup has closed.
		assertNull(shown(R.id.modify_recordvoice_button));

		host.clickText("录制我的声音");
		win(host, R.id.modify_recordvoice_button);
		Files.write(temp.toPath(), VOICE);   // what the microphone recorded
		win(host, R.id.modify_stopvoice_button);
		win(host, R.id.modify_playvoice_button);
		// The player made last is the one that played the recording.
		assertTrue(players.get(players.size() - 1).isReallyPlaying());
		Accounts.fail("/service11/upload", "0");   // the network drops during the upload
		win(host, R.id.modify_confirmvoice_button);
		host.untilToast("请检查网络连接");
		Accounts.fail("/service11/upload", null);
		win(host, R.id.modify_confirmvoice_button);
		host.untilToast("文件上传成功");
		// A successful upload closes the popup.
		assertNull(shown(R.id.modify_confirmvoice_button));
		// The upload also leaves a copy in the voice cache.
		assertArrayEquals(VOICE, Files.readAllBytes(FileUtil.getVoiceCacheFile(host.app).toPath()));
		// The stub server serves the same bytes back for this id.
		try (java.io.InputStream in = new java.net.URL(DrataRoUrls.DOWNLOAD_VOICE + MainActivity.id).openStream()) {
			assertArrayEquals(VOICE, in.readAllBytes());
		}
		host.clickItem(R.id.modifyList_basicprofile, 4);   // then a profile edit on the same screen keeps the recording
		host.chooseInDialog(7);
		press(DialogInterface.BUTTON_POSITIVE);
		host.untilToast("修改成功");
		// The stored user still points at the voice download endpoint for this id after the later
		// profile edit.
		assertEquals(DrataRoUrls.DOWNLOADVOICEFILE + "?id=" + MainActivity.id, new com.drataro.service.UserMessageDBService(host.app).findUserMessage(MainActivity.id).getVoiceURL());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)   // the list's image is decoded
	public void systemMessagesArriveAsANotificationAndAreReadAndDeleted() throws Exception {
		Host host = new Host();
		Accounts.newUser(host, "pw123456", true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));   // the service polls
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The system message arrives as notification id 101.
		host.until(() -> shadowOf(nm).getNotification(101) != null);
		assertEquals("系统消息", shadowOf(nm).getNotification(101).tickerText);
		// A single thread runs the tasks in order, so submitting an empty task and waiting on it
		// waits for every picture load queued before it.
		java.util.concurrent.ExecutorService loads = java.util.concurrent.Executors.newSingleThreadExecutor();
		ShadowPausedAsyncTask.overrideExecutor(loads);   // the list's picture downloads, to wait for
		String picture = "/backcms/php/upload/welcome.png";
		Accounts.fail(picture, "404");   // not to be had the first time
		shadowOf(nm).getNotification(101).contentIntent.send();   // a tap on it
		host.until(MessageActivity.class);
		// Waits for the first, failing picture load.
		loads.submit(() -> null).get();
		host.back();
		// Waits again for work queued while leaving, before shutting the executor down and
		// restoring the default one.
		loads.submit(() -> null).get();
		loads.shutdown();
		ShadowPausedAsyncTask.reset();
		Accounts.fail(picture, null);
		shadowOf(nm).getNotification(101).contentIntent.send();
		host.until(MessageActivity.class);
		// The message list shows its welcome entry.
		assertTrue(host.screen().contains("欢迎"));
		ImageView image = (ImageView) host.top().findViewById(R.id.message_list_item_image);
		// With the picture available now, the row's image gets a drawable.
		host.until(() -> image.getDrawable() != null);

		host.clickItem(R.id.messageListView, 0);
		host.until(WebActivity.class);
		// Row 0 opens the web page for message id 1.
		assertEquals("http://backend.example/sysmsg.php?id=1", url(host, R.id.webview).trim());
		host.back();
		ListView list = (ListView) host.until(MessageActivity.class).findViewById(R.id.messageListView);
		// Calls the list's long-click listener directly on row 0.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		assertEquals("您确定要删除吗", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		press(DialogInterface.BUTTON_NEGATIVE);   // not this time
		// Cancel keeps the one message.
		assertEquals(1, list.getAdapter().getCount());
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		press(DialogInterface.BUTTON_POSITIVE);
		host.settle();
		// After confirming, the adapter is empty, and so is the database checked next.
		assertEquals(0, list.getAdapter().getCount());
		assertTrue(new SystemMessageDBService(host.app).getAllSystemMessage().isEmpty());
		host.endService(com.drataro.service.SystemMessageService.class);   // the system ends the service: it leaves no receiver behind
		// Matches on the class name prefix, so inner and anonymous receiver classes of the service
		// count too.
		assertTrue(shadowOf(host.app).getRegisteredReceivers().stream().noneMatch(r -> r.broadcastReceiver.getClass().getName().startsWith("com.drataro.service.SystemMessageService")));
	}

	@Test
	public void settingsListsLeadToTheirScreensAndTheUnreadCountFollowsTheNotifyCaches() {
		Host host = new Host();
		Accounts.newUser(host, "pw123456", true);
		Accounts.settings(host);
		assertEquals(View.INVISIBLE, badge(host).getVisibility());   // nothing cached: the service is asked
		// The service is asked by a broadcast with this action.
		assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i -> "com.drataro.broadcast.callnewsnotify".equals(i.getAction())));
		// The activity that rows 0 to 2 of each settings list must open.
		Class<?>[][] targets = { { MyActivity.class, ProfileListActivity.class, MessageActivity.class },
				{ SetPasswdActivity.class, AboutDrataroListActivity.class, FeedbackActivity.class } };
		int[] lists = { R.id.myProfile_listView1, R.id.myProfile_listView2 };
		for (int l = 0; l < 2; l++) {
			for (int p = 0; p < 3; p++) {
				host.clickItem(lists[l], p);
				assertEquals(targets[l][p], host.top().getClass());
				// Each screen is left with back, and settings must be on top again before the next
				// row.
				host.back();
				host.until(SettingActivity.class);
			}
		}
		// what the service stores from newsnotify and comnotify: two posts of mine, and two comments after mine under one post
		NewsNotifyCacheHandler.setNotifyCache(host.app, "[{\"code\":1,\"nid\":3,\"comment\":2,\"zan\":1},{\"code\":1,\"nid\":5,\"comment\":0,\"zan\":1}]");
		ComNotifyCacheHandler.setNotifyCache(host.app, "[{\"code\":1,\"nid\":7,\"aterid\":9},{\"code\":1,\"nid\":7,\"aterid\":8}]");
		host.app.sendBroadcast(new Intent("com.drataro.broadcast.newsnotify"));
		host.settle();
		// The badge reads 3 from the two cached lists once the broadcast is handled.
		assertEquals("3", badge(host).getText().toString());
		assertEquals(View.VISIBLE, badge(host).getVisibility());
		NewsNotifyCacheHandler.setNotifyCache(host.app, "");
		ComNotifyCacheHandler.setNotifyCache(host.app, "");
		// With both caches emptied, a trip to feedback and back hides the badge when settings
		// resumes.
		host.clickItem(R.id.myProfile_listView2, 2);
		host.back();
		assertEquals(View.INVISIBLE, badge(host).getVisibility());

		ComNotifyCacheHandler.setNotifyCache(host.app, "[{\"code\":1,\"nid\":7,\"aterid\":9}]");   // only a comment after mine
		host.back();
		host.until(MainActivity.class);
		// A cached comment notice alone is enough to show the main screen's dot.
		assertEquals(View.VISIBLE, host.top().findViewById(R.id.unread_dot).getVisibility());
		Accounts.settings(host);   // the main screen paused and resumed again: still one receiver of its own
		host.back();
		// Counts receivers whose class name starts with MainActivity's, so a second registration
		// on resume would make this 2.
		assertEquals(1, shadowOf(host.app).getRegisteredReceivers().stream().filter(r -> r.broadcastReceiver.getClass().getName().startsWith(MainActivity.class.getName())).count());
	}

	@Test
	public void feedbackIsSentAndAnEmptyOneIsNot() {
		Host host = new Host();
		Accounts.newUser(host, "pw123456", true);
		Accounts.settings(host);
		host.clickItem(R.id.myProfile_listView2, 2);
		host.until(FeedbackActivity.class);
		host.click(R.id.titleMenubutton);   // nothing written yet
		// An empty feedback leaves the success layout gone.
		assertEquals(View.GONE, host.top().findViewById(R.id.feedback_successLayout).getVisibility());
		host.type(R.id.feedback_edittext, "匹配的时间可以长一点吗？");
		host.click(R.id.titleMenubutton);
		// Waits for the server's reply instead of a fixed delay.
		host.until(() -> host.top().findViewById(R.id.feedback_successLayout).getVisibility() == View.VISIBLE);
		assertTrue(host.screen().contains("反馈成功，谢谢！"));
	}

	@Test
	public void aboutShowsItsPagesTheGuideAndChecksForUpdates() throws Exception {
		Host host = new Host();
		Accounts.newUser(host, "pw123456", true);
		Accounts.settings(host);
		host.clickItem(R.id.myProfile_listView2, 1);
		host.until(AboutDrataroListActivity.class);
		host.clickItem(R.id.abouthuanian_list, 0);
		// Each about row loads its page from the app's assets.
		assertEquals("file:///android_asset/tomates", url(host, R.id.tomates_webview));
		host.back();
		host.clickItem(R.id.abouthuanian_list, 1);
		assertEquals("file:///android_asset/abouthuanian", url(host, R.id.abouthuanian_webview));
		host.back();
		host.clickItem(R.id.abouthuanian_list, 2);
		host.until(Navigation2Activity.class);
		// Two swipes reach the guide's last page, whose button returns to the about list.
		host.swipe(-300);
		host.swipe(-300);
		host.clickText("知道了");
		host.until(AboutDrataroListActivity.class);
		host.clickItem(R.id.abouthuanian_list, 3);
		// The stub server's version is the current one, so the check only toasts.
		host.untilToast("已经是最新版本了");
		host.until(AboutDrataroListActivity.class);

		// The stub server reads its version from this file, relative to the working directory; it
		// is rewritten with a newer version and restored in finally so later tests see the
		// original.
		File version = new File("stubs/server/data/version.txt");
		byte[] latest = Files.readAllBytes(version.toPath());
		try {
			Files.write(version.toPath(), "version=1.7.0\ntime=2024-06-01 10:00\nnews=更快\n".getBytes("UTF-8"));
			host.clickItem(R.id.abouthuanian_list, 3);
			host.until(() -> host.top().findViewById(R.id.dialog_update) != null);
			assertTrue(host.screen().contains("更快"));
			host.click(R.id.dialog_update);
			host.until(AboutDrataroListActivity.class);
			// The dialog's update button made one download request, for the version in the file.
			assertEquals("http://app-server.example/apps/index.php?version=1.7.0", download(host, 1));

			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));   // the service's check at start
			host.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
			host.clickInDialog(R.id.dialog_update);
			// The service's own dialog adds a second request, to a different host.
			assertEquals("http://updates.example/apps/index.php?version=1.7.0", download(host, 2));
		} finally {
			Files.write(version.toPath(), latest);
		}
	}

	/**
	 * The URL last loaded into the WebView with this id on the top activity.
	 */
	static String url(Host host, int web) {
		return shadowOf((WebView) host.top().findViewById(web)).getLastLoadedUrl();
	}

	static String download(Host host, int count) {
		DownloadManager dm = (DownloadManager) host.app.getSystemService(Context.DOWNLOAD_SERVICE);
		// Exactly count requests must exist, and the URI of the last one, at index count - 1, is
		// returned.
		assertEquals(count, shadowOf(dm).getRequestCount());
		return shadowOf(shadowOf(dm).getRequest(count - 1)).getUri().toString();
	}

	/** The device's player: it plays these files while they exist, and counts the files it is given. */
	static int[] device(File... playable) {
		// A one-element array lets the lambda increment the count and the caller read it.
		int[] asked = { 0 };
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			asked[0]++;
			for (File f : playable) {
				// A file plays only if it exists when the player asks, so a file written later
				// becomes playable.
				if (f.exists() && ds.equals(DataSource.toDataSource(f.getAbsolutePath()))) {
					// 4000 ms of media, prepared with no delay.
					return new ShadowMediaPlayer.MediaInfo(4000, 0);
				}
			}
			return null;
		});
		return asked;
	}

	static List<ShadowMediaPlayer> players() {
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((p, s) -> {
			s.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);   // a call in the wrong state throws, as on a phone
			players.add(s);
		});
		return players;
	}

	static TextView badge(Host host) {
		// The unread dot inside the first row of the first settings list.
		return (TextView) ((ListView) host.top().findViewById(R.id.myProfile_listView1)).getChildAt(0).findViewById(R.id.unread_dot);
	}

	static void press(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
	}

	/** From the main screen: settings, then my profile, read from the server. */
	static void profile(Host host) {
		// Settings is opened only when it is not already on top.
		if (!(host.top() instanceof SettingActivity)) {
			Accounts.settings(host);
		}
		host.clickItem(R.id.myProfile_listView1, 1);
		// Done when the profile screen is on top and its loading spinner is gone, so the server's
		// profile has loaded.
		host.until(() -> host.top() instanceof ProfileListActivity && host.top().findViewById(R.id.otherTitle_loadingProgressBar).getVisibility() == View.GONE);
	}

	/** The shown view with this id in the front-most window that has one (a popup or a dialog), or null. */
	static View shown(int id) {
		// Window roots in the order they were added; scanning from the end finds the newest popup
		// or dialog first.
		ArrayList<View> roots = WindowManagerGlobal.getInstance().getWindowViews();
		for (int i = roots.size() - 1; i >= 0; i--) {
			View v = roots.get(i).findViewById(id);
			// isShown rules out views in hidden windows or under hidden parents.
			if (v != null && v.isShown()) {
				return v;
			}
		}
		return null;
	}

	static void win(Host host, int id) {
		View v = shown(id);
		// Fails with the id when no window shows the view.
		assertNotNull("no view " + id, v);
		v.performClick();
		// Lets the work the click posted run before the test goes on.
		host.settle();
	}
}
