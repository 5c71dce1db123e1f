/*
 * Saves a multi-line login reply string in the private SharedPreferences "info" and reads it back
 * as a map. Each line is parsed by Gson into a Result, and getSavedMap picks fields by line
 * position.
 */
package com.drataro.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.drataro.network.NetworkUtil;
import com.drataro.result.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoginCache {
	public static void saveLoginInfo(Context context,String info){
		SharedPreferences preference=context.getSharedPreferences("info", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit=preference.edit();
		edit.putString("info", info);
		edit.commit();
	}

	public static String getSavedInfo(Context context){
		SharedPreferences preference=context.getSharedPreferences("info", Context.MODE_PRIVATE);
		String info=preference.getString("info", null);
		return info;
	}
	
	public static List<Result> parseLoginInfo(String infos){
		List<Result> results=new ArrayList<>();
		String[] loginInfos=infos.split("\n");
		for(int i=0;i<loginInfos.length;i++){
			Result info=NetworkUtil.parseByGson(loginInfos[i], Result.class);
			if(info!=null)
				results.add(info);
		}
		return results;
	}
	
	public static Map<String,Object> getSavedMap(Context context){
		Map<String,Object> map=new HashMap<>();
		String infos=getSavedInfo(context);
		// Nothing saved yet: an empty map.
		if(infos==null)
			return map;
		try{
			List<Result> list=parseLoginInfo(infos);
			if(list.get(0).getCode()>0){
				map.put("poemAddr", list.get(0).getInfo());
			}
			// A bad number or a missing or short line stops filling; keys put before that point
			// stay in the returned map.
			map.put("id",Integer.valueOf(list.get(1).getInfo().trim().substring(10)));
			map.put("session", list.get(1).getInfo().trim().substring(0, 10));
			map.put("status", list.get(3).getCode());
			map.put("systemtime", Long.parseLong(list.get(2).getInfo()));
			map.put("taEmail", list.get(3).getInfo());
			map.put("matchtime",list.get(4).getInfo().trim());
			map.put("startImg", list.get(5).getInfo());
		}catch(NumberFormatException e){
		}catch(IndexOutOfBoundsException e){
		}
		return map;
	}
	
}
