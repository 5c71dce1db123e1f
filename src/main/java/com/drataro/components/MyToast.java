package com.drataro.components;

import android.content.Context;
import android.widget.Toast;

public class MyToast {

	/**
	 * Shows the text as a toast only when show is true.
	 */
	public static void showToast(boolean show, Context context, String text,
			int duration) {
		if (show) {
			Toast.makeText(context, text, duration).show();
		}
	}
}
