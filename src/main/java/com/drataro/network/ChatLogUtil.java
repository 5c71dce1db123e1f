/*
 * Sends a chat-log report for the logged-in user unless one already succeeded earlier on the same
 * local calendar day. log() reads the user id from the login cache and compares the current time
 * with the last successful send time kept in preferences. When a send is due, it posts the id,
 * login email and stored gender through NetworkUtil. The send time is saved only after the reply
 * parses to a Result with a positive code, so a failed request lets a later call retry on the same
 * day.
 */
package com.drataro.network;

import android.content.Context;

import com.drataro.cache.LoginCache;
import com.drataro.components.MyLog;
import com.drataro.domain.User;
import com.drataro.result.Result;
import com.drataro.service.PreferencesService;
import com.drataro.service.UserMessageDBService;

import java.util.Calendar;
import java.util.Date;

public class ChatLogUtil {

	private static final String TAG = "ChatLogUtil";
	private Context context;
	/**
	 * Request type given to NetworkUtil and checked again in the listener, so only replies tagged
	 * with this type update the saved time.
	 */
	private static final int TYPE = 35;

	public ChatLogUtil(Context context) {
		this.context = context;
	}

	public void log() {
		final PreferencesService preferencesService = new PreferencesService(
				context);

		@SuppressWarnings("unchecked")
		final int id = (Integer) LoginCache.getSavedMap(context).get("id");
		// Captured once so that the time saved on success is the same value that was compared
		// against the last send.
		final long now = new Date().getTime();
		long lastChatTime = preferencesService.getLastChatTime(id);

		MyLog.w(TAG, "sending chatLog : lastChatTime=" + lastChatTime);
		// A negative stored time counts as never sent; for example, a last send at 23:50 and a
		// call at 00:10 the next day fall on different days, so a report goes out.
		if (lastChatTime < 0 || !isSameDay(now, lastChatTime)) {
			MyLog.w(TAG, "sending chatLog : not the same day");
			String email = preferencesService.getLoginEmail();

			UserMessageDBService databaseService = new UserMessageDBService(
					context);
			User user = databaseService.findUserMessage(id);
			// Users with no stored record or a negative gender get no report, and the saved time
			// stays unchanged, so the check repeats on every call.
			if (user == null || user.getGender() < 0) {
				return;
			}

			NetworkUtil networkUtil = new NetworkUtil(context);
			networkUtil.setType(TYPE);
			networkUtil.setUrl("http://backend.example:8080/service11/chatlog");
			networkUtil
					.setNetworkResultListener(new NetworkUtil.NetworkResultListener() {
						@Override
						public void onNetworkResult(int type, Object txt) {
							if (type == TYPE) {

								String returnTxt = (String) txt;

								Result result = NetworkUtil.parseByGson(returnTxt,
										Result.class);
								if (result.getCode() > 0) {
									MyLog.w(TAG, "sending successful");
									// Saves the time taken before the request rather than the
									// reply time, keeping same-day checks tied to when the send
									// began.
									preferencesService.setChatTime(id, now);
								}
							}
						}
					});
			networkUtil.addParamsItem("id", "" + id);
			networkUtil.addParamsItem("email", email);
			networkUtil.addParamsItem("sex", "" + user.getGender());
			networkUtil.setShowToast(false);
			networkUtil.sendMessage();
			MyLog.w(TAG, "chatLog is sending");
		}

	}

	/**
	 * 判断是否为同一天
	 * 
	 * @param time1
	 *            当前时间
	 * @param time2
	 *            最后一次上传时间
	 */
	private boolean isSameDay(long time1, long time2) {
		Calendar calendar1 = Calendar.getInstance();
		calendar1.setTimeInMillis(time1);
		Calendar calendar2 = Calendar.getInstance();
		calendar2.setTimeInMillis(time2);
		// Both calendars use the default time zone, so "same day" means equal year, month and day
		// of month in local time.
		return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
				&& calendar1.get(Calendar.MONTH) == calendar2
						.get(Calendar.MONTH)
				&& calendar1.get(Calendar.DAY_OF_MONTH) == calendar2
						.get(Calendar.DAY_OF_MONTH);
	}

}
