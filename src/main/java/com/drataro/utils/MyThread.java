package com.drataro.utils;

import android.os.Handler;

/**
 * 录音计时线程，每秒向handler报告一次已录秒数，最多10秒
 * <li>what 0: 进度，arg1 为已录秒数
 * <li>what 1: 停止录音
 * <li>what 2: 录音结束
 * <li>what 3: 录音长度，arg1 为秒数
 */
public class MyThread extends Thread {
	private static final int MAX_SECONDS = 10;

	private Handler handler;
	private volatile boolean allow = false;
	private int count = 0;

	public MyThread(Handler handler) {
		this.handler = handler;
	}

	/**
	 * true lets the thread count; false stops it, and the thread then sends 1, 2 and 3 at once
	 * with the last count it reported.
	 */
	public void setAllow(boolean allow) {
		this.allow = allow;
		if (!allow) {
			// wakes the thread if it is sleeping, so the recording stops now
			interrupt();
		}
	}

	/**
	 * Sets the second counter back to 0. While counting, the count starts again from 0; after
	 * a stop, the length already reported is kept.
	 */
	public synchronized void reset() {
		count = 0;
	}

	@Override
	public void run() {
		int seconds = 0;
		while (allow) {
			try {
				sleep(1000);
			} catch (InterruptedException e) {
				break;
			}
			if (!allow) {
				break;
			}
			synchronized (this) {
				count++;
				seconds = count;
			}
			handler.sendMessage(handler.obtainMessage(0, seconds, 0));
			if (seconds >= MAX_SECONDS) {
				break;
			}
		}
		handler.sendEmptyMessage(1);
		handler.sendEmptyMessage(2);
		handler.sendMessage(handler.obtainMessage(3, seconds, 0));
	}
}
