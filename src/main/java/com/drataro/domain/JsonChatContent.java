/*
 * Gson-mapped chat payload of content, type and creation time in epoch milliseconds, stamped at
 * construction and kept by parse unless the JSON carries its own createTime.
 */
package com.drataro.domain;

import com.google.gson.Gson;

import java.util.Date;

public class JsonChatContent {
	public String content;
	public int type;
	public long createTime=new Date().getTime();
	
	public String toJson(){
		Gson gson = new Gson();
		return gson.toJson(this);
	}
	public static JsonChatContent parse(String s){
		Gson gson = new Gson();
		return gson.fromJson(s, JsonChatContent.class);
	}
}
