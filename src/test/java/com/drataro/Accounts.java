package com.drataro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.drataro.activities.ExitLoadingActivity;
import com.drataro.activities.LoginActivity;
import com.drataro.activities.MainActivity;
import com.drataro.activities.SettingActivity;
import com.drataro.activities.SignUpFirstStepActivity;
import com.drataro.activities.SignUpSecondStepActivity;
import com.drataro.activities.VerifyAccountActivity;
import com.drataro.activities.VerifyEmailActivity;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test helper: a user's account jobs as the user does them, through the app's own screens against
 * the stub server; and what the stub server mails and answers, for the checks.
 */
public class Accounts {
	/** The stub server, as the app reaches it. */
	public static final String BASE = "http://backend.example:8080/";
	private static int next = (int) (System.currentTimeMillis() % 1000000);

	/** A new email address that no test used before on this server. */
	public static String newEmail() {
		return "u" + (next++) + "@mail.example.edu.cn";
	}

	/** From the login screen: signs up with the given email and password, and is back on the login screen. */
	public static void signUp(Host host, String email, String passwd, boolean girl, int university) {
		host.click(R.id.login_signup);
		host.until(SignUpFirstStepActivity.class);
		host.type(R.id.signup_email_edittext, email);
		host.type(R.id.signup_passwd_edittext, passwd);
		host.type(R.id.signup_confirmpasswd_edittext, passwd);
		host.clickText("下一步");
		host.until(SignUpSecondStepActivity.class);
		host.type(R.id.signupsecond_nickname_editview, "nick" + email.hashCode() % 1000);
		if (girl) {
			host.click(R.id.signupsecond_gender_girl);
		}
		host.click(R.id.signupsecond_school_chooseButton);
		host.chooseInDialog(university);
		host.click(R.id.signupsecond_grade_master);
		host.clickText("完成注册");
		host.clickInDialog(R.id.dialog_signup_confirm);
		host.untilToast("注册成功");
		host.until(LoginActivity.class);
	}

	/** From the login screen: logs in, and waits for the screen it leads to. */
	public static void logIn(Host host, String email, String passwd) {
		host.type(R.id.login_email_editview, email);
		host.type(R.id.login_passwd_editview, passwd);
		host.click(R.id.login_button);
	}

	/** Launches the app past the guide, signs up a new user and logs in: the main screen. */
	public static String newUser(Host host, String passwd, boolean girl) {
		new com.drataro.service.PreferencesService(host.app).setFirstTime();
		host.launch();
		return signUpAndLogIn(host, passwd, girl, 0);
	}

	/** From the login screen: signs up a new user and logs in: the main screen. */
	public static String signUpAndLogIn(Host host, String passwd, boolean girl, int university) {
		String email = newEmail();
		signUp(host, email, passwd, girl, university);
		logIn(host, email, passwd);
		host.until(MainActivity.class);
		return email;
	}

	/** From the main screen: the settings screen, behind the view described as 设置. */
	public static void settings(Host host) {
		ArrayList<View> found = new ArrayList<View>();
		host.top().getWindow().getDecorView().findViewsWithText(found, "设置", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		found.get(0).performClick();
		host.until(SettingActivity.class);
	}

	/** From the main screen: logs out in the settings; the exit screen shows for its 3 s, then the login screen. */
	public static void logOut(Host host) {
		settings(host);
		host.click(R.id.exit_button);
		assertTrue(host.top() instanceof ExitLoadingActivity);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		host.until(LoginActivity.class);
	}

	/** From the main screen: verifies the email with the mailed code, then a school account of its own: status 1, the main screen. */
	public static void verify(Host host, String email) throws Exception {
		verifyEmail(host, email);
		verifySchool(host, "s" + email, "账户验证成功");
		host.until(MainActivity.class);
	}

	/** From the main screen: the match button, then the mailed code: the school account screen. */
	public static void verifyEmail(Host host, String email) throws Exception {
		host.click(R.id.layout2_match);
		host.until(VerifyEmailActivity.class);
		host.type(R.id.checkcode_verifyemail_edittext, mailCode(email));
		host.clickText("下一步");
		host.until(VerifyAccountActivity.class);
	}

	/** On the school account screen: submits this school number with a password, and waits for the toast. */
	public static void verifySchool(Host host, String no, String toast) {
		host.type(R.id.verifyaccount_id_edittext, no);
		host.type(R.id.verifyaccount_passwd_edittext, "school1");
		host.clickText("提交");
		host.untilToast(toast);
	}

	/** The check code in the last mail to this address. */
	public static String mailCode(String email) throws Exception {
		Matcher m = Pattern.compile("code is (\\d{6})").matcher(get("stub/mail?to=" + email));
		assertTrue(m.find());
		return m.group(1);
	}

	/** From now on the stub server fails requests to this path with this status (0: no answer, with "&body=" a body); null: they work again. */
	public static void fail(String path, String status) throws Exception {
		get("stub/fail?path=" + path + (status == null ? "" : "&status=" + status));
	}

	/** The body of a GET of this path on the stub server. */
	public static String get(String path) throws Exception {
		try (InputStream in = new URL(BASE + path).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
