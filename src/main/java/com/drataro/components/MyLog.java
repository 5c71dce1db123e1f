/*
 * Logging entry points with Android-style level names; every method ignores its tag and message,
 * so nothing is written.
 */
package com.drataro.components;

public class MyLog {
	public static void d(String TAG, String TxtMsg) {
	}

	public static void v(String TAG, String TxtMsg) {
	}

	public static void i(String TAG, String TxtMsg) {
	}

	public static void w(String TAG, String TxtMsg) {
	}

	public static void e(String TAG, String TxtMsg) {
	}
}
