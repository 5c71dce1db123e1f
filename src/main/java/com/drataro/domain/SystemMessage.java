/*
 * Carries one system message: id, code, title, content, image and link URLs, and time and expiry
 * strings. msgDecode() turns the URL-encoded title and content into readable text; the other
 * fields stay as given.
 */
package com.drataro.domain;

import java.net.URLDecoder;

public class SystemMessage {
	public int id ; //编号
	public int code ;
	public String imgurl; //图片地址
	public String url;
	public String title; //标题
	public String time; //时间
	public String content; //内容
	public String expire ; //过期时间
	
	public SystemMessage(){}
	public SystemMessage(int code,int id,String title,String content){
		this.code = code ;
		this.id = id ;
		this.title = title;
		this.content = content;
	}
	
	public SystemMessage(int id, String imageurl, String title, String time, String content){
		this.id = id;
		this.imgurl = imageurl;
		this.title = title;
		this.time = time;
		this.content = content;
	}
	
	/**
	 * Only title and content are decoded, in place, with the platform default charset. Call it
	 * once, because decoding twice can change text that holds a literal "%" or "+".
	 */
	public void msgDecode(){
		title = URLDecoder.decode(title);
		content = URLDecoder.decode(content);
	}

}
