/*
 * PopupWindow subclass whose single override passes setOutsideTouchable straight to the
 * superclass.
 */
package com.drataro.domain;

import android.widget.PopupWindow;

public class MyPopupWindow extends PopupWindow {
	@Override
    public void setOutsideTouchable(boolean outsideTouchable) {
        super.setOutsideTouchable(outsideTouchable);
    }
}
