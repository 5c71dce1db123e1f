/*
 * Logs a user into the backend server and the cloud messaging service, reporting each outcome to a
 * LoginListener as an int code plus the caller's tag. loginDrataro posts the email and an MD5 of
 * the password; onNetworkResult splits the reply into lines, parses each into a Result, and
 * onLogin dispatches on how many parsed. A single result is a failure with a message, six or more
 * is success, and any other count is reported as not authorized. On success, session state such as
 * id, session, cookie, server time and match times is written into MainActivity statics.
 * loginCloud signs in to the cloud user service when no user is held yet, then opens a messaging
 * client for MainActivity.email.
 */
package com.drataro.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.LogInCallback;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.drataro.HNApplication;
import com.drataro.activities.MainActivity;
import com.drataro.cache.LoginCache;
import com.drataro.components.MyLog;
import com.drataro.components.MyToast;
import com.drataro.domain.TimeCounter;
import com.drataro.result.Result;
import com.drataro.service.PreferencesService;
import com.drataro.utils.MD5;
import com.drataro.utils.MatchTimeParser;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

@SuppressLint("HandlerLeak")
public class LoginUtil2 implements NetworkUtil.NetworkResultListener {

	private static final String TAG = "LoginUtil";
	private LoginListener loginListener;
	private NetworkUtil networkUtil;
	private String email;
	private String passwd;
	private Context context;
	private boolean showToast = true;
	/** 单独登录smack */
	private boolean isLoginSmackOnly = false;
	private boolean isLoginDrataroOnly = false;
	private Object tag;
	/**
	 * These codes double as listener codes: positive values mean success and negative values mean
	 * failure.
	 */
	private static final int SMACK_SUCCESS = 1;
	private static final int SMACK_ALREADYLOGGED = 2;
	private static final int SMACK_ERROR = -2;
	private static final int SMACK_NON_AUTHORIZATION = -1;
	/**
	 * Folds the four codes into two listener codes, 1 and 2 becoming 1 and -2 and -1 becoming -1,
	 * then clears isCloudLogging whatever the message; it binds to the looper of the thread that
	 * creates this object.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case SMACK_SUCCESS:
			case SMACK_ALREADYLOGGED:

				loginListener.onLogin(SMACK_SUCCESS, tag);

				break;
			case SMACK_ERROR:
			case SMACK_NON_AUTHORIZATION:
				loginListener.onLogin(SMACK_NON_AUTHORIZATION, tag);
				break;

			default:
				break;
			}
			MainActivity.isCloudLogging = false;
		}

	};

	/**
	 * Every result path calls loginListener directly, so setLoginListener must be called before
	 * any login starts; tag stays null until setTag.
	 */
	public LoginUtil2(Context context) {
		networkUtil = new NetworkUtil(context, NetworkUtil.LOGIN);
		networkUtil.setNetworkResultListener(this);
		this.context = context;
		tag = null;
	}

	public void setLoginListener(LoginListener loginListener) {
		this.loginListener = loginListener;
	}

	/**
	 * Stores the credentials that loginDrataro and loginCloud both read; calling either with them
	 * unset sends null values.
	 */
	public LoginUtil2(Context context, String email, String passwd) {
		networkUtil = new NetworkUtil(context, NetworkUtil.LOGIN);
		networkUtil.setNetworkResultListener(this);
		setEmail(email);
		setPasswd(passwd);
		this.context = context;
		tag = null;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPasswd() {
		return passwd;
	}

	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}

	public void login() {
		loginSmack();
	}

	public void loginSmack() {
	}

	public void loginCloud() {
		// When the application already holds a cloud user, the sign-in is skipped and the
		// messaging client is opened directly.
		if (HNApplication.getInstance().getAVUser() == null) {
			AVUser.logInInBackground(email, MD5.getMD5(passwd),
					new LogInCallback<AVUser>() {

						@Override
						public void done(AVUser user, AVException e) {
							if (e == null && user != null) {
								HNApplication.getInstance().setUser(user);
								MyLog.w(TAG, "login cloud success");
								initCloud();
							} else {
								// A failed cloud sign-in is reported as -2 and no client is
								// opened.
								loginListener.onLogin(SMACK_ERROR, tag);
								MyLog.e(TAG, "login cloud fail code="
										+ e.getCode() + " msg=" + e.getMessage());
							}
						}

					});
		} else {
			initCloud();
		}
	}

	/**
	 * Opens the messaging client under MainActivity.email, which drataroLoginSuccess sets, so
	 * backend login normally runs first; isCloudLogging stays true until the callback answers.
	 */
	private void initCloud() {
		AVIMClient imClient = AVIMClient.getInstance(MainActivity.email);
		MainActivity.isCloudLogging = true;
		imClient.open(new AVIMClientCallback() {

			@Override
			public void done(AVIMClient avimClient, AVException e) {
				if (avimClient != null) {
					HNApplication.getInstance().setClient(avimClient);
					MainActivity.isCloudLogging = false;
					MainActivity.isCloudLoged = true;
					MyLog.w(TAG, "imClient open success");
					HNApplication.clientOpened = true;
					// Success is reported as 2, which callers read as positive, meaning logged in.
					loginListener.onLogin(SMACK_ALREADYLOGGED, tag);
				} else {
					MainActivity.isCloudLogging = false;
					loginListener.onLogin(SMACK_ERROR, tag);
					MyLog.w(TAG, "imClient fail code=" + e.getCode() + " msg="
							+ e.getMessage());
				}
			}
		});
	}

	public void loginDrataro() {

		networkUtil.addParamsItem("email", email);
		networkUtil.addParamsItem("passwd", MD5.getMD5(passwd));
		networkUtil.sendMessage();
	}

	public void onLogin(Result[] result) {
		// Dispatch by count: a reply yielding 1 parsed result is a failure, 6 or more is success,
		// and 0 or 2 to 5 is reported as -1.
		if (result.length == 1) {
			drataroLoginFailed(result);
		} else if (result.length >= 6) {
			drataroLoginSuccess(result);
		} else {
			loginListener.onLogin(SMACK_NON_AUTHORIZATION, tag);
		}
	}

	private void drataroLoginSuccess(Result[] result) {

		// A positive code in the first result carries an address in its info, which is kept in
		// MainActivity.
		if (result[0].getCode() > 0) {
			MainActivity.poemAddr = result[0].getInfo();
		}

		// Code 1 in the second result marks acceptance; its trimmed info is ten session characters
		// followed by the user id, so ten characters then "42" give that session and id 42.
		if (result[1].getCode() == 1) {
			PreferencesService preferencesService = new PreferencesService(
					context);
			preferencesService.setLoginEmail(email);
			preferencesService.setLoginPasswd(passwd);
			MainActivity.email = email;
			MainActivity.passwd = passwd;
			MyLog.i(TAG, result[0].toString());
			MyLog.i(TAG, "code=" + result[1].getCode());
			MyLog.i(TAG, result[2].toString());
			MainActivity.id = Integer.valueOf(result[1].getInfo().trim()
					.substring(10));
			MainActivity.session = result[1].getInfo().trim().substring(0, 10);
			MainActivity.cookie = networkUtil.getCOOKIE();
			MainActivity.setStatus(result[3].getCode());
			// The third result's info is the server time in milliseconds; TimeCounter receives
			// both it and the local time, linking server time to the device clock.
			if (result[2].getCode() > 0) {
				Calendar sysCaledar = Calendar
						.getInstance(Locale.CHINA);
				sysCaledar.setTimeInMillis(Long.parseLong(result[2].getInfo()));
				MainActivity.timeCounter = new TimeCounter(sysCaledar,
						new Date().getTime());
				MainActivity.timeCounter.setSystime(Long.parseLong(result[2]
						.getInfo()));
				MyLog.e(TAG,
						"systemtime="
								+ DateFormat.format("yyyy-MM-dd hh:mm:ss E",
										sysCaledar));
				MyLog.e(TAG, "nowtime="
						+ DateFormat.format("yyyy-MM-dd hh:mm:ss E",
								new Date().getTime()));
			}
			// A negative status means the account is not activated and only a toast is shown;
			// status 2 carries another user's email in its info.
			if (result[3].getCode() < 0) {
				if (showToast) {
					Toast.makeText(context, "您的账号尚未激活", Toast.LENGTH_LONG).show();
				}
			} else if (result[3].getCode() == 1) {

			} else if (result[3].getCode() == 2) {
				MainActivity.taEmail = result[3].getInfo();
			}

			// Errors from parsing the match-time text are caught and printed, so login still
			// reports success with the time list not updated.
			if (result[4].getCode() == 1) {
				try {
					MainActivity.timeCounter.setFinalTimeList(MatchTimeParser
							.getMatchTimeList(result[4].getInfo().trim()));
					MainActivity.timeCounter.correctFinalTimeList();
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (IndexOutOfBoundsException e) {
					e.printStackTrace();
				}
			}

			if (result[5].getCode() == 1) {
				MyLog.e(TAG, result[5].toString());
			}

			loginListener.onLogin(1, tag);

		} else {
			if (showToast) {
				Toast.makeText(context, "error", Toast.LENGTH_SHORT).show();
			}
			loginListener.onLogin(SMACK_ERROR, tag);
		}

	}

	/**
	 * Code -2 means wrong password, -1 means no such account and 0 shows the raw code and info;
	 * other codes show nothing, and all end as -1.
	 */
	private void drataroLoginFailed(Result[] result) {
		switch (result[0].getCode()) {
		case -2:
			MyToast.showToast(showToast, context, "密码错误，请重新输入",
					Toast.LENGTH_SHORT);
			break;
		case -1:
			MyToast.showToast(showToast, context, "账户不存在，请重新输入",
					Toast.LENGTH_SHORT);
			break;
		case 0:
			MyToast.showToast(showToast, context, "登录失败"
					+ "code=" + result[0].getCode() + " info="
					+ result[0].getInfo(), Toast.LENGTH_SHORT);
			break;

		default:
			break;
		}

		loginListener.onLogin(SMACK_NON_AUTHORIZATION, tag);

	}

	@Override
	public void onNetworkResult(int type, Object result) {
		// Server and connection errors skip parsing and report -1 at once.
		if (type == NetworkUtil.NETWORK_ERROR_500 || type == NetworkUtil.NETWORK_ERROR_NOTLINK) {
			loginListener.onLogin(SMACK_NON_AUTHORIZATION, tag);
			return;
		}
		String resultString = (String) result;
		String results[] = resultString.split("\n");

		// The whole raw reply is cached before parsing, including replies that later turn out to
		// be failures.
		LoginCache.saveLoginInfo(context, resultString);
		LinkedList<Result> res = new LinkedList<Result>();
		for (int i = 0; i < results.length; i++) {
			Result r = NetworkUtil.parseByGson(results[i],
					Result.class);
			// Lines that fail to parse are dropped, so onLogin counts parsed lines only; a seventh
			// unparsable line still leaves six results.
			if (r != null)
				res.add(r);
		}
		Result[] rs = new Result[res.size()];
		onLogin(res.toArray(rs));
	}

	/**
	 * 是否显示错误提示信息
	 */
	public boolean isShowToast() {
		return showToast;
	}

	/**
	 * 设置是否显示错误提示
	 */
	public void setShowToast(boolean showToast) {
		this.showToast = showToast;
	}

	/**
	 * 是否单独登录smack
	 */
	public boolean isLoginSmackOnly() {
		return isLoginSmackOnly;
	}

	/**
	 * 设置单独登录smack
	 */
	public void setLoginSmackOnly(boolean isLoginSmackOnly) {
		this.isLoginSmackOnly = isLoginSmackOnly;
	}

	public boolean isLoginDrataroOnly() {
		return isLoginDrataroOnly;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public void setLoginDrataroOnly(boolean isLoginDrataroOnly) {
		this.isLoginDrataroOnly = isLoginDrataroOnly;
	}

	public interface LoginListener {
		/**
		 * negative: login failed <br>
		 * positive: login success <br>
		 */
		public void onLogin(int code, Object tag);
	}

}
