package com.drataro.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ViewFlipper;

/**
 * 引导页用的ViewFlipper，自身不消费触摸事件，滑动交给Activity的onTouchEvent处理
 */
public class MyViewFlipper extends ViewFlipper {

	public MyViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Never consumes a touch, even when the layout makes the flipper clickable, so that
	 * ACTION_DOWN and ACTION_UP reach the activity, which turns the pages.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}
}
