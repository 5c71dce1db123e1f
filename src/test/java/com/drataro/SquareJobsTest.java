/*
 * Exercises the anonymous square end to end: browsing and paging, publishing, likes, comments with
 * mentions, reports, the user's own posts and their unread badges. Other, a subclass of OtherUser,
 * puts other accounts' posts and comments straight on the stub server, and the app itself is
 * driven through a Host with clicks and synthetic touches. The helpers at the end open the square,
 * read a row by adapter position, publish, open a post's comments, send a comment, and simulate
 * long presses and drags. They turn adapter positions into child indices with
 * getFirstVisiblePosition, because only visible rows exist as children.
 */
package com.drataro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.drataro.activities.MainActivity;
import com.drataro.activities.PublicMessageCommentActivity;
import com.drataro.activities.ReportActivity;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The square's jobs, each as its user does it through the screens; Other stands for a second user where two can't share them. */
@RunWith(RobolectricTestRunner.class)
public class SquareJobsTest {
	@Test
	public void browseLoadsOlderPostsRefreshesNewerOnesCopiesAndJumpsToTop() throws Exception {
		Other o = new Other();
		// Eleven posts, one more than the first page is expected to hold.
		for (int i = 0; i < 11; i++) {
			o.publish("第" + i + "条匿名帖子");
		}
		Host host = new Host();
		Accounts.newUser(host, "pw123456", false);
		ListView list = square(host);
		// Two rows are not posts: position 0 comes before the newest post, and the last position
		// is the footer, so 12 rows hold 10 posts.
		assertEquals(10, list.getCount() - 2);
		assertEquals("第10条匿名帖子", text(list, 1, R.id.publicmessage_list_itemContent));
		// Drags up until the footer shows its end text, at most ten times, so the loop always
		// ends.
		for (int i = 0; i < 10 && !host.screen().contains("没有更多了"); i++) {
			drag(host, list, -3000);
		}
		// More than 12 rows means a second page arrived.
		assertTrue(list.getCount() > 12);
		android.app.Dialog before = ShadowDialog.getLatestDialog();
		longPress(host, list, list.getCount() - 1);   // the footer row: no post, nothing to copy
		// The same latest dialog means no new one opened.
		assertSame(before, ShadowDialog.getLatestDialog());
		host.click(R.id.mainTitleLayout);
		// 1.1 s of idle keeps the first and second taps apart, so no jump follows; the third tap
		// comes right after the second and the pair jumps back to position 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		host.click(R.id.mainTitleLayout);
		assertTrue(list.getFirstVisiblePosition() > 1);
		host.click(R.id.mainTitleLayout);
		assertEquals(1, list.getFirstVisiblePosition());
		o.publish("a newer post of the other");
		// A downward drag refreshes, putting the other's new post first.
		drag(host, list, 1200);
		assertEquals("a newer post of the other", text(list, 1, R.id.publicmessage_list_itemContent));
		longPress(host, list, 1);
		// Option 0 of the long-press dialog copies the post's text.
		host.chooseInDialog(0);
		ClipboardManager clip = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("a newer post of the other", clip.getText().toString());
		// Drags up until the end-of-posts toast shows, at most ten times.
		for (int i = 0; i < 10 && !ShadowToast.showedToast("没有更多匿名帖子了"); i++) {
			drag(host, list, -3000);
		}
		assertTrue(ShadowToast.showedToast("没有更多匿名帖子了"));
		host.top().recreate();   // the phone turns: the square as it was, and the title still jumps to the top
		host.settle();
		host.click(R.id.mainTitleLayout);
		// Two quick taps jump to the top after recreation too.
		host.click(R.id.mainTitleLayout);
		assertEquals(1, ((ListView) host.top().findViewById(R.id.publicMessage_listView)).getFirstVisiblePosition());
	}

	@Test
	public void publishTakesTenToTwoHundredCharactersAndTopsTheSquare() throws Exception {
		Host host = new Host();
		Accounts.verify(host, Accounts.newUser(host, "pw123456", true));
		square(host);
		host.click(R.id.mainTitleMenuButton);
		// Three characters padded with spaces to seven, fewer than ten, so publishing stays
		// disabled.
		host.type(R.id.publish_publicmessage_content, "  太短了  ");
		assertFalse(host.top().findViewById(R.id.titleMenubutton).isEnabled());
		// Fifteen characters, within 10 to 200.
		publish(host, "今天食堂的饭菜真好吃，推荐大家");
		assertEquals("今天食堂的饭菜真好吃，推荐大家", text(square(host), 1, R.id.publicmessage_list_itemContent));
	}

	@Test
	public void aLikeCountsOnceFromTheCommentScreenOrTheList() throws Exception {
		new Other().publish("a post to be liked");
		Host host = new Host();
		Accounts.newUser(host, "pw123456", false);
		ListView list = square(host);
		openComments(host, list, 1);
		ListView comments = (ListView) host.top().findViewById(R.id.publicmessage_list_comments);
		// The row at child 1 of the comment list carries the post's like button.
		comments.getChildAt(1).findViewById(R.id.publicmessage_list_itemGood).performClick();
		host.untilToast("赞成功");
		host.clickText("返回");
		// Back on the square, the post shows one like.
		assertEquals("1", text(list, 1, R.id.publicmessage_list_itemGood));
		// A second like from the square is refused, and the count stays at 1.
		list.getChildAt(1 - list.getFirstVisiblePosition()).findViewById(R.id.publicmessage_list_itemGood).performClick();
		host.untilToast("已经赞过");
		assertEquals("1", text(list, 1, R.id.publicmessage_list_itemGood));
	}

	@Test
	public void aCommentMentionsAnotherCommenterAndTheCountsFollowOnTheSquare() throws Exception {
		Host host = new Host();
		Accounts.verify(host, Accounts.newUser(host, "pw123456", false));
		square(host);
		host.click(R.id.mainTitleMenuButton);
		publish(host, "who wants to join the reading group?");
		ListView list = square(host);
		openComments(host, list, 1);
		comment(host, "anyone?");   // my own comment first
		host.clickText("返回");
		Other o = new Other();
		// The other user adds a comment to my newest post on the server.
		o.call("news1", "type", "2", "nid", "" + o.lastNid(), "content", "我来", "sex", "1", "self", "0");
		Accounts.fail("/service11/comment1", "500");   // the comments can't be had at first
		list.getChildAt(1 - list.getFirstVisiblePosition()).findViewById(R.id.publicmessage_list_itemComment).performClick();
		// The first comment load fails and leaves the pull-up hint showing.
		host.until(() -> host.top() instanceof PublicMessageCommentActivity && host.screen().contains("上拉加载更多"));
		Accounts.fail("/service11/comment1", null);
		drag(host, host.top().findViewById(R.id.publicmessage_list_comments), 300);   // a touch of the list asks again
		host.until(() -> host.screen().contains("没有更多了") && host.screen().contains("我来"));
		// Sending with an empty box only toasts.
		host.clickText("发送");
		host.untilToast("请输入内容");
		host.clickText("@");
		host.until(com.drataro.activities.AtActivity.class);
		// Picking row 0 of the mention list puts @同学1 in the box, and the text is added after it.
		host.clickItem(R.id.comment_at, 0);
		((TextView) host.top().findViewById(R.id.publicmessage_comment_editview)).append("欢迎");
		comment(host, null);
		assertTrue(host.screen().contains("@同学1 欢迎"));
		host.clickText("返回");
		// Three comments: mine, the other user's and the mention.
		assertEquals("3", text(list, 1, R.id.publicmessage_list_itemComment));
		// The other user's comment notices name them as mentioned.
		assertTrue(o.call("comnotify").contains("\"atedid\":" + o.id));
	}

	@Test
	public void theMentionListTakesInTheCommentersOfALaterPage() throws Exception {
		Other a = new Other(), b = new Other(), c = new Other();
		a.publish("a long thread");
		String nid = a.lastNid();
		for (int i = 0; i < 15; i++) {   // the first page: 同学1 only
			b.call("news1", "type", "2", "nid", nid, "content", "第" + i + "楼", "sex", "1", "self", "0");
		}
		c.call("news1", "type", "2", "nid", nid, "content", "我也来", "sex", "1", "self", "0");   // the first of the next page
		Host host = new Host();
		Accounts.newUser(host, "pw123456", false);
		ListView square = square(host);
		square.getChildAt(1 - square.getFirstVisiblePosition()).findViewById(R.id.publicmessage_list_itemComment).performClick();
		// Waits until the first page is in and no loading text remains.
		host.until(() -> host.top() instanceof PublicMessageCommentActivity && host.screen().contains("第0楼") && !host.screen().contains("正在"));
		// The mention list is opened and closed once while only the first page is loaded.
		host.clickText("@");
		host.until(com.drataro.activities.AtActivity.class);
		host.back();
		ListView comments = (ListView) host.top().findViewById(R.id.publicmessage_list_comments);
		// Loads older pages until c's comment shows, at most five drags.
		for (int i = 0; i < 5 && !host.screen().contains("我也来"); i++) {
			drag(host, comments, -3000);
		}
		host.clickText("@");
		host.until(com.drataro.activities.AtActivity.class);
		// Two commenters are offered: one from the first page and c from the later page.
		assertEquals(2, ((ListView) host.top().findViewById(R.id.comment_at)).getAdapter().getCount());
	}

	@Test
	public void aReportNeedsAReason() throws Exception {
		new Other().publish("a post to be reported");
		Host host = new Host();
		Accounts.newUser(host, "pw123456", false);
		openComments(host, square(host), 1);
		host.click(R.id.otherTitleMenubutton);
		View report = null;
		// Scans every window and keeps the last one that has the report button, so the latest
		// popup wins.
		for (View w : android.view.WindowManagerGlobal.getInstance().getWindowViews()) {
			report = w.findViewById(R.id.popmenu_reportButton) != null ? w.findViewById(R.id.popmenu_reportButton) : report;
		}
		report.performClick();
		host.until(ReportActivity.class);
		host.click(R.id.titleMenubutton);
		// Sending with no reason only toasts.
		host.untilToast("请输入举报内容");
		host.type(R.id.feedback_edittext, "广告");
		host.click(R.id.titleMenubutton);
		host.until(() -> host.top().findViewById(R.id.feedback_successLayout).getVisibility() == View.VISIBLE);
		assertTrue(host.screen().contains("举报成功"));
	}

	@Test
	public void myPostsListsWhatIPublishedAndCommentedOnAndDeletesMine() throws Exception {
		new Other().publish("someone else's post");
		Host host = new Host();
		Accounts.verify(host, Accounts.newUser(host, "pw123456", true));
		openComments(host, square(host), 1);
		comment(host, "nice");
		host.clickText("返回");
		host.click(R.id.mainTitleMenuButton);
		publish(host, "my post that I will delete");
		Accounts.settings(host);
		// Row 0 of the first settings list opens my posts.
		host.clickItem(R.id.myProfile_listView1, 0);
		host.until(() -> host.screen().contains("my post that I will delete"));
		host.click(R.id.otherTitleMenubutton);
		host.until(() -> host.screen().contains("someone else's post"));
		host.click(R.id.otherTitleMenubutton);
		Accounts.fail("/service11/mynews", "200&body=oops");   // a reply that is no answer
		// Option 1 of the long-press dialog deletes my post.
		longPress(host, (ListView) host.top().findViewById(R.id.my_listView1), 1);
		host.chooseInDialog(1);
		host.untilToast("操作失败");
		Accounts.fail("/service11/mynews", null);
		longPress(host, (ListView) host.top().findViewById(R.id.my_listView1), 1);
		host.chooseInDialog(1);
		host.untilToast("删除成功");
		assertFalse(host.screen().contains("my post that I will delete"));
	}

	@Test
	public void likesAndCommentsOnMyPostsShowAsBadges() throws Exception {
		Other o = new Other();
		o.publish("a post we both comment on");
		Host host = new Host();
		// Kept so the first user can log back in below.
		String a = Accounts.newUser(host, "pw123456", false);
		Accounts.verify(host, a);
		openComments(host, square(host), 1);
		comment(host, "first");
		host.clickText("返回");
		host.click(R.id.mainTitleMenuButton);
		publish(host, "an older post of mine");
		host.click(R.id.mainTitleMenuButton);
		publish(host, "a post of mine to be liked");
		Accounts.logOut(host);

		Accounts.verify(host, Accounts.signUpAndLogIn(host, "pw654321", true, 1));
		ListView list = square(host);
		openComments(host, list, 2);   // the older post's notice comes first
		comment(host, "older but good");
		host.clickText("返回");
		// Position 1 is the newest post, the one meant to be liked.
		list.getChildAt(1 - list.getFirstVisiblePosition()).findViewById(R.id.publicmessage_list_itemGood).performClick();
		host.untilToast("赞成功");
		openComments(host, list, 1);
		comment(host, "liked it");
		host.clickText("返回");
		// Position 3 is the other user's post, which the first user commented on.
		openComments(host, list, 3);
		comment(host, "me too");
		host.clickText("返回");
		Accounts.logOut(host);

		Accounts.logIn(host, a, "pw123456");
		host.until(MainActivity.class);
		// Idles long enough for the notice polling to run and light the main screen's dot.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		host.until(() -> host.top().findViewById(R.id.unread_dot).getVisibility() == View.VISIBLE);
		Accounts.settings(host);
		assertTrue(host.screen().contains("我的动态\n  3\n"));
		host.clickItem(R.id.myProfile_listView1, 0);
		host.until(() -> host.screen().contains("a post of mine to be liked"));
		ListView mine = (ListView) host.top().findViewById(R.id.my_listView1);
		// Row 1, the liked post, has one unread like and one unread comment; row 2, the older
		// post, has one unread comment.
		assertEquals("1", text(mine, 1, R.id.like_unread_count_dot));
		assertEquals("1", text(mine, 1, R.id.comment_unread_count_dot));
		assertEquals("1", text(mine, 2, R.id.comment_unread_count_dot));
		assertEquals(View.VISIBLE, host.top().findViewById(R.id.unread_dot1).getVisibility());
		host.click(R.id.otherTitleMenubutton);
		host.until(() -> host.screen().contains("a post we both comment on"));
		// The commented-on list shows one unread comment under the shared post.
		assertEquals("1", text((ListView) host.top().findViewById(R.id.my_listView2), 1, R.id.comment_unread_count_dot));
	}

	static ListView square(Host host) {
		host.clickText("广场");
		ListView list = (ListView) host.top().findViewById(R.id.publicMessage_listView);
		// Done once no loading text is on screen.
		host.until(() -> !host.screen().contains("正在"));
		return list;
	}

	static String text(ListView list, int position, int id) {
		// Only visible rows are children, so the position is shifted by the first visible one; a
		// row off screen gives null.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		return row == null ? null : ((TextView) row.findViewById(id)).getText().toString();
	}

	static void publish(Host host, String text) {
		host.type(R.id.publish_publicmessage_content, text);
		host.click(R.id.titleMenubutton);
		host.until(MainActivity.class);
	}

	static void openComments(Host host, ListView list, int position) {
		list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.publicmessage_list_itemComment).performClick();
		host.until(PublicMessageCommentActivity.class);
		// Waits for the end-of-comments text, so the list has fully loaded before the caller acts.
		host.until(() -> host.screen().contains("没有更多了"));
	}

	/** Types the comment (null: as typed so far), sends it and waits for the reply. */
	static void comment(Host host, String text) {
		final TextView edit = (TextView) host.top().findViewById(R.id.publicmessage_comment_editview);
		if (text != null) {
			edit.setText(text);
		}
		host.clickText("发送");
		host.untilToast("评论成功");
		// The box empties once the comment is accepted, and the next comment call depends on that.
		host.until(() -> edit.getText().length() == 0);
	}

	static void longPress(Host host, ListView list, int position) {
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		long t = SystemClock.uptimeMillis();
		// The row's centre, in the list's coordinates.
		float x = row.getLeft() + row.getWidth() / 2, y = row.getTop() + row.getHeight() / 2;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// A second of idle goes past the long-press timeout before the finger lifts at the same
		// point.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		host.settle();
	}

	/** A finger drawn dy pixels down (negative: up) over the list, then lifted at rest. */
	static void drag(Host host, View v, float dy) {
		long t = SystemClock.uptimeMillis();
		// Starts near the bottom for an upward drag and near the top for a downward one, so the
		// finger begins on the view.
		float x = v.getWidth() / 2, y = dy < 0 ? v.getHeight() - 10 : 10;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Twenty moves over 200 ms; with dy = -3000 each step moves 150 px.
		for (int i = 1; i <= 20; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 20, 0));
		}
		// The last move was at t + 200 ms at this same point, so lifting at t + 2000 leaves no
		// fling speed.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, y + dy, 0));
		host.until(() -> !host.screen().contains("正在"));
	}

	/** The other party: an active account that posts to the stub server directly. */
	static class Other extends OtherUser {
		/**
		 * All the setup happens in OtherUser's constructor.
		 */
		Other() throws Exception {
		}

		void publish(String text) throws Exception {
			// post form-encodes every value again, so after form decoding the server still holds
			// the URL-encoded text.
			call("news1", "type", "1", "content", URLEncoder.encode(text, "UTF-8"));
		}

		/** The id of the newest post on the square. */
		String lastNid() throws Exception {
			// Asks for the fresh list from nid 0 and takes the first id in the reply as the newest
			// post.
			Matcher m = Pattern.compile("\"id\":(\\d+)").matcher(call("news1", "type", "0", "fresh", "2", "nid", "0"));
			m.find();
			return m.group(1);
		}
	}
}
