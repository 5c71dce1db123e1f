/*
 * Logs the user out by closing the messaging client opened for MainActivity.email, posting the id,
 * email and gender to the logout endpoint, then exiting the application. exit is called straight
 * after starting the close and the request, without waiting for the close callback.
 */
package com.drataro.network;

import android.content.Context;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.drataro.MyApplication;
import com.drataro.activities.MainActivity;

public class LogoutUtil {

	private static final String TAG = "LogoutUtil";

	public static void logout(Context context) {
		// 登出时关闭即时通讯连接
		AVIMClient.getInstance(MainActivity.email).close(new AVIMClientCallback() {
			@Override
			public void done(AVIMClient client, AVException e) {
				// The logged-in flag is cleared only when the close succeeds.
				if (e == null) {
					MainActivity.isCloudLoged = false;
				}
			}
		});
		
		NetworkUtil networkUtil = new NetworkUtil(context, NetworkUtil.LOGOUT);
		networkUtil.addParamsItem("id", "" + MainActivity.id);
		networkUtil.addParamsItem("email", MainActivity.email);
		// MainActivity.user must already be set, or reading the gender throws before the request
		// is sent.
		networkUtil.addParamsItem("sex", "" + MainActivity.user.getGender());
		networkUtil.sendMessage();
		
		MyApplication.getInstance().exit();
	}
}
