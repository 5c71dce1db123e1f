package com.drataro.utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 时间计算与显示
 */
public class TimeUtil {

	private static final long ONE_SECOND = 1000L;
	private static final long ONE_MINUTE = 60 * ONE_SECOND;
	private static final long ONE_HOUR = 60 * ONE_MINUTE;
	private static final long ONE_DAY = 24 * ONE_HOUR;

	/**
	 * 默认每天的match时段(没有收到服务器的时段时使用)，{开始时, 开始分, 结束时, 结束分}：
	 * 12:00-12:30 和 21:00-21:30
	 */
	private static final int[][] MATCH_WINDOWS = { { 12, 0, 12, 30 },
			{ 21, 0, 21, 30 } };

	/**
	 * 匹配结果的查询间隔(秒)
	 */
	private static final long REQUEST_RESULT_INTERVAL = 5;

	/**
	 * The point of the match countdown taken as zero for result polling: no poll is made in the
	 * last 2 seconds of a match period, so the reply still arrives while matching.
	 */
	public static final long TIME_ZERO = 2 * ONE_SECOND;

	/**
	 * True once every 5 seconds of a countdown, given the time left (less TIME_ZERO). The time
	 * is taken in whole seconds, so ticks a few milliseconds late still match exactly once.
	 */
	public static boolean isRequestResultTime(long millis) {
		if (millis < 0) {
			return false;
		}
		return (millis / ONE_SECOND) % REQUEST_RESULT_INTERVAL == 0;
	}

	/**
	 * The time at which something lasting duration ms from now ends.
	 */
	public static long getFinishTime(long duration) {
		return new Date().getTime() + duration;
	}

	/**
	 * 显示时间：刚刚 / N分钟前 / 今天 HH:mm / 昨天 HH:mm / MM-dd HH:mm / yyyy-MM-dd。
	 * A time of 0 or less (unknown) gives an empty string.
	 */
	public static String formatDisplayTime(long time) {
		if (time <= 0) {
			return "";
		}
		long now = new Date().getTime();
		long minus = now - time;
		if (minus < ONE_MINUTE) {
			// also covers a time slightly ahead of the phone clock
			return "刚刚";
		}
		if (minus < ONE_HOUR) {
			return (minus / ONE_MINUTE) + "分钟前";
		}
		Calendar day = getDayStart(now);
		if (time >= day.getTimeInMillis()) {
			return "今天 " + format("HH:mm", time);
		}
		day.add(Calendar.DAY_OF_MONTH, -1);
		if (time >= day.getTimeInMillis()) {
			return "昨天 " + format("HH:mm", time);
		}
		if (format("yyyy", time).equals(format("yyyy", now))) {
			return format("MM-dd HH:mm", time);
		}
		return format("yyyy-MM-dd", time);
	}

	/**
	 * Today's match periods on the server's day, moved onto the phone clock. The offset is the
	 * difference between the phone clock now and serverTime, which must be the server time just
	 * received.
	 */
	public static List<Long> getTodayMatchTimes(long serverTime) {
		List<Long> times = getMatchTimesOfDay(serverTime);
		long offset = new Date().getTime() - serverTime;
		for (int i = 0; i < times.size(); i++) {
			times.set(i, times.get(i) + offset);
		}
		return times;
	}

	/**
	 * Today's match periods on the phone clock.
	 */
	public static List<Long> getTodayMatchTimesByNow(long now) {
		return getMatchTimesOfDay(now);
	}

	/**
	 * The next whole second after t (a time already on a whole second moves to the following
	 * one), so that differences come out in whole seconds.
	 */
	public static long getNextSecond(long t) {
		return (t / ONE_SECOND + 1) * ONE_SECOND;
	}

	/**
	 * Milliseconds from from to to. A negative result means to has passed today, so the same time
	 * tomorrow is meant: one day is added.
	 */
	public static long getMinus(long from, long to) {
		long minus = to - from;
		if (minus < 0) {
			minus += ONE_DAY;
		}
		return minus;
	}

	/**
	 * Moves a server-clock time t onto the phone clock: sysTime is the server time received at
	 * phone time sysReceiveTime.
	 */
	public static long correctTime(long sysTime, long sysReceiveTime, long t) {
		return t + (sysReceiveTime - sysTime);
	}

	/**
	 * Start and end of each MATCH_WINDOWS period on the day of time, in ascending order.
	 */
	private static List<Long> getMatchTimesOfDay(long time) {
		List<Long> times = new ArrayList<Long>();
		Calendar cal = Calendar.getInstance(Locale.CHINA);
		for (int i = 0; i < MATCH_WINDOWS.length; i++) {
			cal.setTimeInMillis(time);
			setClock(cal, MATCH_WINDOWS[i][0], MATCH_WINDOWS[i][1]);
			times.add(cal.getTimeInMillis());
			cal.setTimeInMillis(time);
			setClock(cal, MATCH_WINDOWS[i][2], MATCH_WINDOWS[i][3]);
			times.add(cal.getTimeInMillis());
		}
		return times;
	}

	private static void setClock(Calendar cal, int hour, int minute) {
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
	}

	private static Calendar getDayStart(long time) {
		Calendar cal = Calendar.getInstance(Locale.CHINA);
		cal.setTimeInMillis(time);
		setClock(cal, 0, 0);
		return cal;
	}

	private static String format(String pattern, long time) {
		return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(time));
	}
}
