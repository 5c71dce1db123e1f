/*
 * Holds a result's code and info text, read through getters, with a one-line toString form.
 */
package com.drataro.result;

/**
 * 通用返回结果，一行json：{"code":1,"info":"..."}
 * code 为结果码，info 为附带信息
 */
public class Result {
	int code;
	String info;

	public Result() {
	}

	public int getCode() {
		return code;
	}

	public String getInfo() {
		return info;
	}

	@Override
	public String toString() {
		return "code=" + code + " info=" + info;
	}
}
