/*
 * Starts ExitService on each broadcast, passing along the int extra "exit", or 1 when the
 * broadcast carries none.
 */
package com.drataro.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.drataro.service.ExitService;

/**
 * 收到退出广播后启动ExitService
 *  */
public class ExitBroadcastReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent intent2=new Intent(context,ExitService.class);
		intent2.putExtra("exit", intent.getIntExtra("exit", 1));
		context.startService(intent2);
		
	}


	
}
