/*
 * Drives the account screens end to end under Robolectric, with one Host per test following the
 * app's activity stack from the launcher. Accounts scripts the multi-screen sign-up, login, logout
 * and verification steps. Server-side effects are checked with direct GETs alongside the UI steps,
 * such as whether a session is still live or what was mailed. Each step waits on a toast or on the
 * activity in front, because server replies arrive on other threads. Accounts.newEmail counts
 * upward, so each call in a run gives an address that has not been registered yet.
 */
package com.drataro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import android.view.View;

import com.drataro.activities.LoginActivity;
import com.drataro.activities.MainActivity;
import com.drataro.activities.RetrievePasswdActivity;
import com.drataro.activities.SetPasswdActivity;
import com.drataro.activities.SignUpFirstStepActivity;
import com.drataro.activities.VerifyAccountActivity;
import com.drataro.activities.VerifyAccountCannotActivity;
import com.drataro.activities.VerifyEmailActivity;
import com.drataro.service.PreferencesService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The account jobs (J2-J7, J25, J26) as their user does them, from the launcher against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	/**
	 * Its constructor also clears any failures an earlier test set on the server, so each test
	 * starts with working endpoints.
	 */
	private final Host host = new Host();

	private Host toLogin() {
		// Must run before launch: the stored preference decides where the launcher settles, and
		// the steps that follow expect the login screen.
		new PreferencesService(host.app).setFirstTime();
		host.launch();
		return host;
	}

	@Test
	public void signUpRefusesUnequalPasswordsThenRegistersOnceAndAUsedEmailAgainIsTaken() {
		toLogin();
		String email = Accounts.newEmail();
		host.click(R.id.login_signup);
		host.type(R.id.signup_email_edittext, email);
		host.type(R.id.signup_passwd_edittext, "secret1");
		host.type(R.id.signup_confirmpasswd_edittext, "secret2");
		host.clickText("下一步");
		host.untilToast("两次密码不一致，请重新输入");
		// The mismatch keeps the user on the first step; back returns to login, where
		// Accounts.signUp has to start.
		assertTrue(host.top() instanceof SignUpFirstStepActivity);
		host.back();
		Accounts.signUp(host, email, "secret1", false, 0);
		host.click(R.id.login_signup);
		host.type(R.id.signup_email_edittext, email);
		// A different password on the retry, so the refusal can only come from the already
		// registered email.
		host.type(R.id.signup_passwd_edittext, "other1");
		host.type(R.id.signup_confirmpasswd_edittext, "other1");
		host.clickText("下一步");
		host.type(R.id.signupsecond_nickname_editview, "again");
		host.click(R.id.signupsecond_school_chooseButton);
		host.chooseInDialog(1);
		host.clickText("完成注册");
		host.clickInDialog(R.id.dialog_signup_confirm);
		host.untilToast("邮箱已经被注册");
	}

	@Test
	public void logInRefusesAMalformedEmailAWrongPasswordAndAnUnknownAccountThenOpensBothTabs() {
		toLogin();
		String email = Accounts.newEmail();
		Accounts.signUp(host, email, "secret1", true, 0);
		// A malformed address is refused with a toast while staying on login, so the next logIn
		// types into the same fields.
		Accounts.logIn(host, "not-an-email", "secret1");
		host.untilToast("请填写正确的邮箱地址");
		Accounts.logIn(host, email, "wrong1");
		host.untilToast("密码错误，请重新输入");
		// Each refused attempt must leave login in front, since logIn looks its views up on the
		// top activity.
		host.until(LoginActivity.class);
		// A fresh address that was never registered.
		Accounts.logIn(host, Accounts.newEmail(), "secret1");
		host.untilToast("账户不存在，请重新输入");
		host.until(LoginActivity.class);
		Accounts.logIn(host, email, "secret1");
		host.until(MainActivity.class);
		assertEquals(email, MainActivity.email);
		// The message argument is the dumped screen, so a failure lists every visible text.
		assertTrue(host.screen(), host.screen().contains("聊天") && host.screen().contains("广场"));
		// The profile is filled in asynchronously; waiting for the nickname keeps isLegal from
		// being asserted too early.
		host.until(() -> MainActivity.user.getNickname() != null);   // a girl's profile, as fetched and stored
		assertTrue(MainActivity.user.isLegal());
	}

	@Test
	public void theNextLaunchLogsInByItselfUntilTheUserLogsOut() {
		Accounts.newUser(host, "secret1", false);
		// A second Host launches without setFirstTime, so only the stored login decides the first
		// screen.
		Host again = new Host();
		again.launch();
		again.until(MainActivity.class);
		Accounts.logOut(again);
		// After logout, a third launch must stop at login.
		assertTrue(new Host().launch() instanceof LoginActivity);
	}

	@Test
	public void logOutEndsTheSessionOnTheServerClosesTheImAndShowsLogin() throws Exception {
		Accounts.newUser(host, "secret1", false);
		// Kept before logout, so the same session can be probed on the server afterwards.
		String session = MainActivity.session;
		// The server answers code 1 while this session is live and -5 once logout has ended it.
		assertTrue(Accounts.get("service11/myinfo?type=0&session=" + session).contains("\"code\":1"));
		Accounts.logOut(host);
		assertTrue(Accounts.get("service11/myinfo?type=0&session=" + session).contains("\"code\":-5"));
		assertFalse(MainActivity.isCloudLoged);
	}

	@Test
	public void anExpiredSessionIsRenewedWithTheStoredLoginAndTheRequestGoesThrough() throws Exception {
		String email = Accounts.newUser(host, "secret1", false);
		// A session the server does not know, so the next request has to renew it.
		MainActivity.session = "expired000";
		new PreferencesService(host.app).setLoginPasswd("changed1");   // changed on another phone: no renewal
		Accounts.settings(host);
		// Row 1 of the first list opens a screen that needs the session; with the wrong stored
		// password the renewal fails and the network toast shows.
		host.clickItem(R.id.myProfile_listView1, 1);
		host.untilToast("请检查网络连接");
		// Waiting for the progress bar to disappear makes sure the failed request has finished
		// before leaving the screen.
		host.until(() -> host.top().findViewById(R.id.otherTitle_loadingProgressBar).getVisibility() == View.GONE);
		host.back();
		// With the real password restored, the renewal succeeds on the retry.
		new PreferencesService(host.app).setLoginPasswd("secret1");
		host.clickItem(R.id.myProfile_listView1, 1);
		host.until(() -> host.top().findViewById(R.id.otherTitle_loadingProgressBar).getVisibility() == View.GONE);
		// The nickname Accounts.signUp typed; hashCode may be negative, e.g. -1234567 % 1000 gives
		// nick-567, and the check builds it the same way.
		assertTrue(host.screen().contains("nick" + email.hashCode() % 1000));
		// The renewed session that the app now holds is live on the server.
		assertTrue(Accounts.get("service11/myinfo?type=0&session=" + MainActivity.session).contains("\"code\":1"));
	}

	@Test
	public void aNewAccountVerifiesItsEmailWithTheMailedCodeAfterAWrongOne() throws Exception {
		String email = Accounts.newUser(host, "secret1", false);
		host.click(R.id.layout2_match);
		host.until(VerifyEmailActivity.class);
		// "x" cannot be the six-digit mailed code, so the failure toast follows; only the start of
		// its text is matched.
		host.type(R.id.checkcode_verifyemail_edittext, "x");
		host.clickText("下一步");
		// String.valueOf turns "no toast yet" into the text "null", which does not match.
		host.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("验证失败"));
		host.type(R.id.checkcode_verifyemail_edittext, Accounts.mailCode(email));
		host.clickText("下一步");
		host.untilToast("邮箱验证成功，请验证教务系统");
		host.until(VerifyAccountActivity.class);
		// The test expects status -2 here: email verified, school account still pending.
		assertEquals(-2, MainActivity.getStatus());
	}

	@Test
	public void aSchoolNumberServesOneAccountOnlyAndVerifyingStartsTheMatchTimer() throws Exception {
		// nanoTime keeps the school number unique across runs against the same server.
		String no = "S" + System.nanoTime();
		Accounts.verifyEmail(host, Accounts.newUser(host, "secret1", false));
		Accounts.verifySchool(host, no, "账户验证成功");
		host.until(MainActivity.class);
		Accounts.logOut(host);
		// A second user, at university 1, tries the same school number.
		Accounts.verifyEmail(host, Accounts.signUpAndLogIn(host, "secret1", true, 1));
		Accounts.verifySchool(host, no, "验证失败，账号已被使用过");
		// Appending 2 gives a number no account has used.
		Accounts.verifySchool(host, no + "2", "账户验证成功");
		host.until(MainActivity.class);
		assertEquals(1, MainActivity.getStatus());
		String timer = ((TextView) host.top().findViewById(R.id.layout2_timecounter_text)).getText().toString();
		// Once verified, the timer text must read as hh:mm:ss.
		assertTrue(timer, timer.matches("\\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	public void aUserOfTheSchoolWithoutOnlineCheckIsSentToTheCannotScreen() throws Exception {
		toLogin();
		// University 3 leads, after the email code, to the cannot screen instead of the school
		// account form.
		String email = Accounts.signUpAndLogIn(host, "secret1", false, 3);
		host.click(R.id.layout2_match);
		host.type(R.id.checkcode_verifyemail_edittext, Accounts.mailCode(email));
		host.clickText("下一步");
		host.until(VerifyAccountCannotActivity.class);
	}

	@Test
	public void retrievingThePasswordNeedsAnEmailAndMailsThePassword() throws Exception {
		toLogin();
		String email = Accounts.newEmail();
		Accounts.signUp(host, email, "secret1", false, 0);
		host.click(R.id.login_getpasswd);
		assertTrue(host.top() instanceof RetrievePasswdActivity);
		// Sending with the email field empty gives the incomplete-input toast.
		host.clickText("发送");
		host.untilToast("请填写完整");
		host.type(R.id.retrievepasswd_email_edittext, email);
		host.clickText("发送");
		host.untilToast("请求已发送，请检查您的邮件");
		host.until(LoginActivity.class);
		// The server's mail to this address must contain the plain password.
		assertTrue(Accounts.get("stub/mail?to=" + email).contains("secret1"));
	}

	@Test
	public void aChangedPasswordNeedsTheRightOldOneAndThenOnlyTheNewOneLogsIn() {
		String email = Accounts.newUser(host, "secret1", false);
		Accounts.settings(host);
		// Row 0 of the second list opens SetPasswdActivity.
		host.clickItem(R.id.myProfile_listView2, 0);
		host.until(SetPasswdActivity.class);
		host.type(R.id.setpasswd_prepasswd_edittext, "wrong1");
		host.type(R.id.setpasswd_passwd_edittext, "secret2");
		host.type(R.id.setpasswd_comfirmpasswd_edittext, "secret2");
		host.clickText("确定");
		host.untilToast("原密码错误");
		// Only the old-password field is retyped; the new and confirm fields still hold secret2.
		host.type(R.id.setpasswd_prepasswd_edittext, "secret1");
		host.clickText("确定");
		host.untilToast("密码修改成功，请重新登录");
		host.until(LoginActivity.class);
		// After the change, the old password is refused.
		Accounts.logIn(host, email, "secret1");
		host.untilToast("密码错误，请重新输入");
		host.until(LoginActivity.class);
		Accounts.logIn(host, email, "secret2");
		host.until(MainActivity.class);
	}
}
