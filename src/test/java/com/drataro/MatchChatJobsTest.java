/*
 * Plays a match and chat between the app's user, driven through Host, and a Partner who reaches
 * the stub server and its IM channel over plain HTTP. Most tests first build a matched pair with
 * matched or match, then act on the chat screen while the Partner polls, acknowledges and sends.
 * Time moves through the main looper's clock and simulated deep sleep, so countdowns and the
 * 15-minute limit pass in seconds of real time. Helpers at the end break the network for a single
 * send, catch System.exit, and upload a voice file.
 */
package com.drataro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.drataro.activities.ChatActivity2;
import com.drataro.activities.MainActivity;
import com.drataro.activities.MatchFragment2;
import com.drataro.activities.ReportActivity;
import com.drataro.activities.TaProfileListActivity;
import com.drataro.domain.ChatContent;
import com.drataro.utils.FileUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;

/** A verified girl in the app from the launcher; the verified boy over HTTP to the stub server and its IM. */
@RunWith(RobolectricTestRunner.class)
public class MatchChatJobsTest {

	/**
	 * Tests share one JVM, so a static left over from an earlier test would leak into this one.
	 */
	@Before
	public void newProcess() {
		MatchFragment2.matchStatus = MatchFragment2.MATCHSTATUS_NONE;   // a static: as a new process has it
	}

	@Test
	public void matchWaitsForAWindowQueuesAndTheTimedResultPairsTheTwoAndOpensTheChat() throws Exception {
		Host host = new Host();
		Accounts.verify(host, Accounts.newUser(host, "pw123456", true));
		sleep(host);   // till the window ends
		// Outside the window, the main screen shows the countdown text.
		assertTrue(host.screen().contains("离match还有"));
		host.click(R.id.layout2_match);
		// Clicking outside the window gives only the too-early toast.
		host.untilToast("还没到match时间噢!");
		sleep(host);   // till the next one starts
		Partner ta = match(host);
		assertTrue(host.screen().contains("ta\n  合肥工业大学"));   // the partner in the title
		// The Partner's chat query of type 1 names the app user's email, which shows the server
		// paired the two.
		assertTrue(ta.call("chat", "type", "1").contains(MainActivity.email));
	}

	@Test
	public void chatSendsReceivesNotifiesKeepsTheRecordAndSendsAFailedMessageAgain() throws Exception {
		Host host = new Host();
		Partner ta = matched(host);
		host.clickText("发送");   // nothing typed: nothing sent
		assertEquals(0, bubbles(host).size());
		// hi1 to hi7.
		List<String> mine = IntStream.rangeClosed(1, 7).mapToObj(i -> "hi" + i).collect(Collectors.toList());
		for (String m : mine) {   // all seven shown before the partner polls: their receipts come after
			host.type(R.id.chat_editText, m);
			host.clickText("发送");
		}
		// Waits until the Partner has polled hi7 and every bubble is marked sent; the receipts
		// follow the Partner's acknowledgements.
		host.until(() -> ta.saw("message", "\"hi7\"") && mine.stream().allMatch(m -> sent(host, m)));
		ta.send("hello", 1);
		host.until(() -> texts(host).contains("hello"));
		// Leaving the chat, so the next message arrives as a notification rather than a bubble.
		host.back();
		ta.send("still there?", 1);
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The app's message notification has id 100; firing its content intent reopens the chat.
		host.until(() -> shadowOf(nm).getNotification(100) != null);
		shadowOf(nm).getNotification(100).contentIntent.send();
		host.until(ChatActivity2.class);
		List<String> all = new ArrayList<String>(mine);
		all.addAll(Arrays.asList("hello", "still there?"));
		// The reopened chat must list the record in order: the seven sent lines, then the two
		// received, with hi3 still marked sent.
		host.until(() -> texts(host).equals(all) && sent(host, "hi3"));

		// sendLost diverts only /im/send, so this bubble fails and shows "!".
		sendLost(host, "again");
		host.clickText("!");
		host.chooseInDialog(1);   // 重发
		host.until(() -> ta.saw("message", "\"again\"") && sent(host, "again"));

		host.back();
		ta.send("bye", 1);   // unread when the system ends the service: kept once
		// The unread message is held in the application's list before the service ends.
		host.until(() -> com.drataro.HNApplication.getInstance().unreadMessages.size() == 1);
		// Ending the chat service must leave "bye" in the database exactly once.
		host.endService(com.drataro.service.ChatMessageService.class);
		assertEquals(1, new com.drataro.service.ChatMessageDBService(host.app).findByNum(-1, 50).stream().filter(c -> c.getContentString().equals("bye")).count());
	}

	@Test
	public void bothLikeThenTheyArePairedAndALaterLoginReopensTheConversation() throws Exception {
		Host host = new Host();
		Partner ta = matched(host);
		host.click(R.id.chat_button_like);
		assertTrue(host.dialogShows("您确定与TA一直聊天？"));
		host.clickInDialog(R.id.dialog_chat_confirm);
		// A second like must not ask again: the latest dialog stays the same object.
		Dialog asked = ShadowDialog.getLatestDialog();
		host.click(R.id.chat_button_like);   // liked already: not asked again
		assertSame(asked, ShadowDialog.getLatestDialog());
		host.until(() -> ta.saw("message", "\"like\""));
		// The Partner's like is a message of type -2, followed by a type 3 chat call on the
		// server.
		ta.send("like", -2);
		ta.call("chat", "type", "3");
		// Status 2 after the mutual like.
		host.until(() -> MainActivity.getStatus() == 2);
		assertTrue(host.dialogShows("你们互相like了，可以一直聊下去啦！"));
		// Five ticked seconds let the app's timers run; after that, the like/pass column must be
		// hidden.
		tick(host, 5);
		assertEquals(View.GONE, host.top().findViewById(R.id.chat_choose_column).getVisibility());

		host.back();
		host.back();
		exit(() -> host.back());   // not chatting in status 1: logs out and exits
		// A new Host stands for the next launch; the stored login signs in and the paired
		// conversation opens from the "chat" text.
		Host later = new Host();
		later.launch();
		later.until(MainActivity.class);
		later.clickText("chat");
		later.until(ChatActivity2.class);
		later.type(R.id.chat_editText, "paired");
		later.clickText("发送");
		// The event must carry the Partner's conversation id between spaces, so the message went
		// to the same conversation.
		later.until(() -> ta.saw("message", "\"paired\"", " " + ta.conv + " "));
		sendLost(later, "lost");   // paired too, a message that did not go shows so
	}

	@Test
	public void myPassEndsTheChatOnTheServerAndInIm() throws Exception {
		Host host = new Host();
		Partner ta = matched(host);
		host.click(R.id.chat_button_pass);
		assertTrue(host.dialogShows("停止与TA聊天？"));
		host.clickInDialog(R.id.dialog_chat_confirm);
		host.until(MainActivity.class);
		assertTrue(host.screen().contains("请等待下次match"));
		// After the app's pass, the Partner gets a kicked event and tainfo answers code -1.
		host.until(() -> ta.saw("kicked"));
		assertEquals("{\"code\":-1}", ta.call("tainfo"));
	}

	@Test
	public void thePartnersPassReachesMeAsAKick() throws Exception {
		Host host = new Host();
		Partner ta = matched(host);
		// The Partner's pass: a type 2 chat call, then an IM kick naming the app's user.
		ta.call("chat", "type", "2");
		ta.im("kick", "conv", ta.conv, "member", MainActivity.email);
		host.until(() -> host.dialogShows("Ta跳过了你，下次再会吧。"));
		// Ticking lets the app's timers bring it back to the main screen.
		tick(host, 4);
		host.until(MainActivity.class);
		assertTrue(host.screen().contains("请等待下次match"));
	}

	@Test
	public void withoutAMutualLikeTheChatEndsAfterFifteenMinutes() throws Exception {
		Host host = new Host();
		Partner ta = matched(host);
		// Moves the main looper's clock just past 15 minutes, so the app's time limit fires
		// without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15).plusSeconds(2));
		host.untilToast("您没有在限定时间内like对方，等待下次吧");
		host.until(MainActivity.class);
		assertEquals("{\"code\":-1}", ta.call("tainfo"));
	}

	@Test
	public void thePartnersProfileShowsTheVoicePlaysAndTheReportIsSent() throws Exception {
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// Every source gets a 3000 ms length; the create listener collects the shadows so their
		// states can be checked.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));   // the decoder's part
		Host host = new Host();
		matched(host);
		// A voice cached earlier, which must not be played as TA's.
		Files.write(FileUtil.getVoiceCacheFile(host.app).toPath(), "#!AMR\n heard before".getBytes(StandardCharsets.ISO_8859_1));
		host.clickText("资料");
		host.until(TaProfileListActivity.class);
		host.until(() -> host.screen().contains("ta的资料") && host.screen().contains("魔羯座"));
		host.clickText("Ta的声音");   // no voice of TA's yet: the one heard before is not played for it
		// tap, unlike performClick alone, lets the queue fall idle once so idle handlers run.
		host.tap(ShadowDialog.getLatestDialog().findViewById(R.id.voicedialog_leftlayout));
		android.graphics.drawable.AnimationDrawable playing = (android.graphics.drawable.AnimationDrawable) ((android.widget.ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.playvoice_icon)).getDrawable();
		// Once the play animation stops, no player may be in the STARTED state.
		host.until(() -> !playing.isRunning());
		assertTrue(players.stream().noneMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED));
		byte[] voice = "#!AMR\n a voice".getBytes(StandardCharsets.ISO_8859_1);
		upload(voice);   // the download names the asker's own voice: the app sends its own id
		host.clickText("Ta的声音");
		ShadowDialog.getLatestDialog().findViewById(R.id.voicedialog_leftlayout).performClick();
		// This time a player starts, and the cache file holds exactly the uploaded bytes.
		host.until(() -> players.get(players.size() - 1).getState() == ShadowMediaPlayer.State.STARTED);
		assertTrue(Arrays.equals(voice, Files.readAllBytes(FileUtil.getVoiceCacheFile(host.app).toPath())));

		host.click(R.id.taprofile_reportButton);
		host.until(ReportActivity.class);
		host.click(R.id.titleMenubutton);
		// A report with no text is refused with a toast.
		host.untilToast("请输入举报内容");
		host.type(R.id.feedback_edittext, "rude");
		host.click(R.id.titleMenubutton);
		host.until(() -> host.screen().contains("举报成功"));
	}

	@Test
	public void doubleBackWhileChattingAsksPassesLogsOutAndExits() throws Exception {
		Host host = new Host();
		Partner ta = matched(host);
		// The first back leaves the chat; on the main screen, the second gives the exit toast and
		// the third the confirm dialog, because a chat is running.
		host.back();
		host.back();
		host.untilToast("再按一次退出");
		host.back();
		assertTrue(host.dialogShows("正在聊天中，退出将结束本次聊天。确定退出吗？"));
		String session = MainActivity.session;   // the pass may race the logout and renew the session
		exit(() -> host.clickInDialog(R.id.dialog_chatting_confirm));
		// All three must hold: the Partner was kicked, the server has no partner for it, and the
		// old session answers -5.
		host.until(() -> ta.saw("kicked") && ta.call("tainfo").equals("{\"code\":-1}")
				&& OtherUser.post("service11/myinfo", "id", "" + MainActivity.id, "session", session, "type", "0").contains("-5"));
	}

	// ---- the app user ----

	static Partner matched(Host host) throws Exception {
		Accounts.verify(host, Accounts.newUser(host, "pw123456", true));
		return match(host);
	}

	static Partner match(Host host) throws Exception {
		// The Partner opens its IM before the app queues, so the invitation can reach it.
		Partner ta = new Partner();
		host.click(R.id.layout2_match);
		host.untilToast("排队成功");
		// The first click queues; the second reports that matching is in progress.
		host.click(R.id.layout2_match);
		host.untilToast("正在为您匹配，请耐心等待");
		// The Partner joins the queue with chat type 0.
		ta.call("chat", "type", "0");
		// At most 20 ticked seconds, which covers several 5 s result polls; the loop stops early
		// once the chat is in front.
		for (int i = 0; i < 20 && !(host.top() instanceof ChatActivity2); i++) {
			tick(host, 1);   // the result is asked for every 5 s
		}
		host.untilToast("匹配成功");
		host.until(ChatActivity2.class);
		host.until(() -> ta.saw("invited"));
		return ta;
	}

	/** The phone sleeps for the match countdown shown. */
	static void sleep(Host host) throws Exception {
		// Parses the hh:mm:ss countdown, e.g. 01:02:03 gives 3600 + 120 + 3 = 3723 s, and
		// deep-sleeps that long; the two ticks after it let the app notice.
		String[] t = ((TextView) host.top().findViewById(R.id.layout2_timecounter_text)).getText().toString().split(":");
		ShadowSystemClock.simulateDeepSleep(Duration.ofSeconds(Long.parseLong(t[0]) * 3600 + Long.parseLong(t[1]) * 60 + Long.parseLong(t[2])));
		tick(host, 2);
	}

	/** Lets the app's clock run while its threads and the server work. */
	static void tick(Host host, int seconds) throws Exception {
		// Each second advances the looper clock, gives background threads 50 ms of real time, then
		// settles.
		for (int i = 0; i < seconds; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Thread.sleep(50);
			host.settle();
		}
	}

	static List<ChatContent> bubbles(Host host) {
		ListAdapter a = ((ListView) host.top().findViewById(R.id.chat_listView)).getAdapter();
		return IntStream.range(1, a.getCount()).mapToObj(i -> (ChatContent) a.getItem(i)).collect(Collectors.toList());   // 0: the header
	}

	static List<String> texts(Host host) {
		return bubbles(host).stream().map(ChatContent::getContentString).collect(Collectors.toList());
	}

	/** Whether my last bubble with this text is marked sent. */
	static boolean sent(Host host, String text) {
		// Uses the last matching bubble; an absent text gives index -1 and so false.
		int i = texts(host).lastIndexOf(text);
		ChatContent c = i < 0 ? null : bubbles(host).get(i);
		// Sent means type 1, no longer loading, and successful.
		return c != null && c.getType() == 1 && !c.isLoading() && c.isIssuccess();
	}

	/** Sends a text while the network drops as the message goes, and waits for the bubble's "!". */
	static void sendLost(Host host, String text) {
		ProxySelector normal = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				return Collections.singletonList(uri.getPath().endsWith("/im/send") ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)) : Proxy.NO_PROXY);
			}

			// The failed connection is the intended outcome, so nothing is done.
			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
		try {
			host.type(R.id.chat_editText, text);
			host.clickText("发送");
			ListView list = (ListView) host.top().findViewById(R.id.chat_listView);
			host.until(() -> {
				// Scrolls to the last bubble and idles a frame, so its "!" is laid out and appears
				// in screen().
				list.setSelection(list.getCount() - 1);   // scrolled down to it
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));   // a frame: the list is drawn again
				return host.screen().contains("!");
			});
		} finally {
			// Restored in finally, so later requests and tests use the usual selector.
			ProxySelector.setDefault(normal);
		}
	}

	/** Runs a step that ends in System.exit, which ends the process on a phone; here it is caught. */
	static void exit(Callable<?> step) throws Exception {
		// Allows every permission but turns System.exit into a SecurityException that carries the
		// status.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(java.security.Permission p) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			step.call();
			// Reached only if the step returned without exiting.
			throw new AssertionError("no exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Removed so that later code runs without it.
			System.setSecurityManager(null);
		}
	}

	/** A voice for the app's user, uploaded as its profile screen does. */
	static void upload(byte[] voice) throws Exception {
		// Uses the user's id and current session, as the profile screen does.
		HttpURLConnection c = (HttpURLConnection) new URL(Accounts.BASE + "service11/upload?id=" + MainActivity.id + "&tlen=3&tin="
				+ System.currentTimeMillis() + "&session=" + MainActivity.session).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0");
		// A hand-built multipart body with boundary b0 and one part named temp; ISO-8859-1 maps
		// each byte to one char and back, so the voice bytes pass through unchanged.
		c.getOutputStream().write(("--b0\r\nContent-Disposition: form-data; name=\"temp\"; filename=\"temp\"\r\n\r\n"
				+ new String(voice, StandardCharsets.ISO_8859_1) + "\r\n--b0--\r\n").getBytes(StandardCharsets.ISO_8859_1));
		assertEquals(200, c.getResponseCode());
	}

	// ---- the other user ----

	/** The verified boy, with his IM open. */
	static class Partner extends OtherUser {
		/**
		 * The conversation id, taken from the last invited event.
		 */
		String conv;
		/**
		 * The highest event number seen so far, sent as the ack with each poll.
		 */
		long acked;
		/**
		 * Every decoded event line so far; saw searches all of them, not only the latest poll.
		 */
		final List<String> events = new ArrayList<String>();

		Partner() throws Exception {
			im("open");
		}

		String im(String op, String... kv) throws Exception {
			// Every IM operation posts to im/<op> with this user's email, URL-encoded, as the
			// client.
			return post("im/" + op + "?client=" + URLEncoder.encode(email, "UTF-8"), kv);
		}

		/** Polls and acknowledges (which sends the receipts): has an event of this type with these texts come? */
		boolean saw(String type, String... texts) throws Exception {
			// Polls until an empty reply, so every queued event is drained and acknowledged; the
			// "-" start forces the first poll.
			for (String got = "-"; !got.isEmpty(); ) {
				got = im("poll", "ack", "" + acked);
				for (String line : got.split("\n")) {
					if (!line.isEmpty()) {
						// Space-separated fields: event number, type, then data; for invited,
						// field 2 is the URL-encoded conversation.
						String[] f = line.split(" ");
						acked = Long.parseLong(f[0]);
						conv = f[1].equals("invited") ? URLDecoder.decode(f[2], "UTF-8") : conv;
						events.add(URLDecoder.decode(line, "UTF-8"));
					}
				}
			}
			// True if any event has this type and its decoded line contains every given text.
			return events.stream().anyMatch(e -> e.split(" ")[1].equals(type) && Arrays.stream(texts).allMatch(e::contains));
		}

		/** A message in the app's form: type 1 text, -2 like. */
		void send(String text, int type) throws Exception {
			// The text goes into the JSON unescaped, which is why the tests send plain words.
			im("send", "conv", conv, "flag", "17", "content",
					"{\"content\":\"" + text + "\",\"type\":" + type + ",\"createTime\":" + System.currentTimeMillis() + "}");
		}
	}
}
