package com.drataro;

import com.drataro.activities.LoginActivity;
import com.drataro.activities.MainActivity;
import com.drataro.activities.SignUpFirstStepActivity;
import com.drataro.activities.SignUpSecondStepActivity;

/**
 * Test helper: a user's account jobs as the user does them, through the app's own screens against
 * the stub server.
 */
public class Accounts {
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
		String email = newEmail();
		signUp(host, email, passwd, girl, 0);
		logIn(host, email, passwd);
		host.until(MainActivity.class);
		return email;
	}
}
