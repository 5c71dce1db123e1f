/*
 * Holds an update-check response and URL-decodes its news text on request.
 */
package com.drataro.result;

import java.net.URLDecoder;

/**
 * 检查更新  实体返回参数类
 * 
 */
public class CheckNew {

	public int code;
	public long time;
	public String news;
	public String version;

	public CheckNew() {
		super();
	}

	public String getDecodedNews(){
		return URLDecoder.decode(news) ;
	}


}
