/*
 * Builds one notification list: the list from NewsNotifyCacheHandler, with per-nid comment counts
 * from ComNotifyCacheHandler appended when any comment notifications are cached.
 */
package com.drataro.cache;

import android.content.Context;

import com.drataro.result.ComResultNotify;
import com.drataro.result.ResultNotify;

import java.util.LinkedList;

/**
 * 合并重要新闻通知缓存和公屏通知缓存
 *   */
public class NotifyCacheHandler {
	
	/**
	 * 
	 * <h1>客户端只要调用这个接口方法就可以得到ResultNotify集合</h1>
	 * 
	 * */
	public static LinkedList<ResultNotify> getNotifyCache(Context context){
		//获取重要新闻通知
		LinkedList<ResultNotify> notifyList=NewsNotifyCacheHandler.getNotifyCache(context);
		
		//获取公屏新闻通知
		LinkedList<ComResultNotify> comNotifyList=ComNotifyCacheHandler.getNotifyCache(context);
		//有公屏通知时，按nid统计后加入
		if(comNotifyList!=null&&comNotifyList.size()>0){		
			
			// addAll extends the news list in place, and that same list is the one returned.
			notifyList.addAll(ComNotifyCacheHandler.countComNotify(comNotifyList));
		}
		
		
		return  notifyList;
	}

}
