package com.drataro.utils;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * 邮箱格式检查
 */
public class EmailCheckUtil {

	// local part, "@", then dot-separated labels ending in a top-level domain of 2 letters or more
	private static final Pattern EMAIL = Pattern
			.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

	public static boolean isEmail(String email) {
		if (email == null) {
			return false;
		}
		return EMAIL.matcher(email).matches();
	}

	/**
	 * True for a university address: a valid email whose domain is an .edu.cn domain (or a
	 * plain .edu one).
	 */
	public static boolean isEduEmail(String email) {
		if (!isEmail(email)) {
			return false;
		}
		String domain = email.substring(email.lastIndexOf('@') + 1).toLowerCase(
				Locale.US);
		return domain.endsWith(".edu.cn") || domain.endsWith(".edu");
	}
}
