package com.drataro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.drataro.activities.ExitLoadingActivity;
import com.drataro.activities.LoginActivity;
import com.drataro.activities.MainActivity;
import com.drataro.activities.RetrievePasswdActivity;
import com.drataro.activities.SetPasswdActivity;
import com.drataro.activities.SettingActivity;
import com.drataro.activities.SignUpFirstStepActivity;
import com.drataro.activities.VerifyAccountActivity;
import com.drataro.activities.VerifyAccountCannotActivity;
import com.drataro.activities.VerifyEmailActivity;
import com.drataro.service.PreferencesService;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The account jobs (J2-J7, J25, J26) as their user does them, from the launcher against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	private final Host host = new Host();

	private Host toLogin() {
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
		assertTrue(host.top() instanceof SignUpFirstStepActivity);
		host.back();
		Accounts.signUp(host, email, "secret1", false, 0);
		host.click(R.id.login_signup);
		host.type(R.id.signup_email_edittext, email);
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
		Accounts.logIn(host, "not-an-email", "secret1");
		host.untilToast("请填写正确的邮箱地址");
		Accounts.logIn(host, email, "wrong1");
		host.untilToast("密码错误，请重新输入");
		host.until(LoginActivity.class);
		Accounts.logIn(host, Accounts.newEmail(), "secret1");
		host.untilToast("账户不存在，请重新输入");
		host.until(LoginActivity.class);
		Accounts.logIn(host, email, "secret1");
		host.until(MainActivity.class);
		assertEquals(email, MainActivity.email);
		assertTrue(host.screen(), host.screen().contains("聊天") && host.screen().contains("广场"));
	}

	@Test
	public void theNextLaunchLogsInByItselfUntilTheUserLogsOut() {
		Accounts.newUser(host, "secret1", false);
		Host again = new Host();
		again.launch();
		again.until(MainActivity.class);
		logOut(again);
		assertTrue(new Host().launch() instanceof LoginActivity);
	}

	@Test
	public void logOutEndsTheSessionOnTheServerClosesTheImAndShowsLogin() throws Exception {
		Accounts.newUser(host, "secret1", false);
		String session = MainActivity.session;
		assertTrue(get("service11/myinfo?type=0&session=" + session).contains("\"code\":1"));
		logOut(host);
		assertTrue(get("service11/myinfo?type=0&session=" + session).contains("\"code\":-5"));
		assertFalse(MainActivity.isCloudLoged);
	}

	private static void logOut(Host h) {
		settings(h);
		h.click(R.id.exit_button);
		assertTrue(h.top() instanceof ExitLoadingActivity);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		h.until(LoginActivity.class);
	}

	@Test
	public void aNewAccountVerifiesItsEmailWithTheMailedCodeAfterAWrongOne() throws Exception {
		String email = Accounts.newUser(host, "secret1", false);
		host.click(R.id.layout2_match);
		host.until(VerifyEmailActivity.class);
		host.type(R.id.checkcode_verifyemail_edittext, "x");
		host.clickText("下一步");
		host.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("验证失败"));
		host.type(R.id.checkcode_verifyemail_edittext, code(email));
		host.clickText("下一步");
		host.untilToast("邮箱验证成功，请验证教务系统");
		host.until(VerifyAccountActivity.class);
		assertEquals(-2, MainActivity.getStatus());
	}

	@Test
	public void aSchoolNumberServesOneAccountOnlyAndVerifyingStartsTheMatchTimer() throws Exception {
		String no = "S" + System.nanoTime();
		verifiedEmail(Accounts.newUser(host, "secret1", false));
		verifySchool(no, "账户验证成功");
		host.until(MainActivity.class);
		logOut(host);
		String email = Accounts.newEmail();
		Accounts.signUp(host, email, "secret1", true, 1);
		Accounts.logIn(host, email, "secret1");
		host.until(MainActivity.class);
		verifiedEmail(email);
		verifySchool(no, "验证失败，账号已被使用过");
		verifySchool(no + "2", "账户验证成功");
		host.until(MainActivity.class);
		assertEquals(1, MainActivity.getStatus());
		String timer = ((TextView) host.top().findViewById(R.id.layout2_timecounter_text)).getText().toString();
		assertTrue(timer, timer.matches("\\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	public void aUserOfTheSchoolWithoutOnlineCheckIsSentToTheCannotScreen() throws Exception {
		toLogin();
		String email = Accounts.newEmail();
		Accounts.signUp(host, email, "secret1", false, 3);
		Accounts.logIn(host, email, "secret1");
		host.until(MainActivity.class);
		host.click(R.id.layout2_match);
		host.type(R.id.checkcode_verifyemail_edittext, code(email));
		host.clickText("下一步");
		host.until(VerifyAccountCannotActivity.class);
	}

	private void verifiedEmail(String email) throws Exception {
		host.click(R.id.layout2_match);
		host.until(VerifyEmailActivity.class);
		host.type(R.id.checkcode_verifyemail_edittext, code(email));
		host.clickText("下一步");
		host.until(VerifyAccountActivity.class);
	}

	private void verifySchool(String no, String toast) {
		host.type(R.id.verifyaccount_id_edittext, no);
		host.type(R.id.verifyaccount_passwd_edittext, "school1");
		host.clickText("提交");
		host.untilToast(toast);
	}

	@Test
	public void retrievingThePasswordNeedsAnEmailAndMailsThePassword() throws Exception {
		toLogin();
		String email = Accounts.newEmail();
		Accounts.signUp(host, email, "secret1", false, 0);
		host.click(R.id.login_getpasswd);
		assertTrue(host.top() instanceof RetrievePasswdActivity);
		host.clickText("发送");
		host.untilToast("请填写完整");
		host.type(R.id.retrievepasswd_email_edittext, email);
		host.clickText("发送");
		host.untilToast("请求已发送，请检查您的邮件");
		host.until(LoginActivity.class);
		assertTrue(mail(email).contains("secret1"));
	}

	@Test
	public void aChangedPasswordNeedsTheRightOldOneAndThenOnlyTheNewOneLogsIn() {
		String email = Accounts.newUser(host, "secret1", false);
		settings(host);
		chooseInList(host, R.id.myProfile_listView2, 0);
		host.until(SetPasswdActivity.class);
		host.type(R.id.setpasswd_prepasswd_edittext, "wrong1");
		host.type(R.id.setpasswd_passwd_edittext, "secret2");
		host.type(R.id.setpasswd_comfirmpasswd_edittext, "secret2");
		host.clickText("确定");
		host.untilToast("原密码错误");
		host.type(R.id.setpasswd_prepasswd_edittext, "secret1");
		host.clickText("确定");
		host.untilToast("密码修改成功，请重新登录");
		host.until(LoginActivity.class);
		Accounts.logIn(host, email, "secret1");
		host.untilToast("密码错误，请重新输入");
		host.until(LoginActivity.class);
		Accounts.logIn(host, email, "secret2");
		host.until(MainActivity.class);
	}

	private static void settings(Host h) {
		ArrayList<View> found = new ArrayList<View>();
		h.top().getWindow().getDecorView().findViewsWithText(found, "设置", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		found.get(0).performClick();
		h.until(SettingActivity.class);
	}

	private static void chooseInList(Host h, int id, int position) {
		ListView list = (ListView) h.top().findViewById(id);
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		h.settle();
	}

	private static String mail(String email) throws Exception {
		return get("stub/mail?to=" + email);
	}

	private static String get(String path) throws Exception {
		try (InputStream in = new URL("http://backend.example:8080/" + path).openStream()) {
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}

	private static String code(String email) throws Exception {
		Matcher m = Pattern.compile("code is (\\d+)").matcher(mail(email));
		assertTrue(m.find());
		return m.group(1);
	}
}
