package com.drataro.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 解析登录返回的match时间串
 * 格式为按时间先后、以逗号分隔的毫秒时间戳(服务器时钟)，两两一组：
 * "start1,end1,start2,end2,..."
 */
public class MatchTimeParser {

	/**
	 * Returns the boundaries in the given order, start at even indexes and end at odd ones. A
	 * field that is not a number throws NumberFormatException; an odd number of fields throws
	 * IndexOutOfBoundsException. The list is mutable.
	 */
	public static List<Long> getMatchTimeList(String info) {
		String[] fields = info.split(",");
		List<Long> list = new ArrayList<Long>();
		for (int i = 0; i < fields.length; i += 2) {
			long start = Long.parseLong(fields[i].trim());
			long end = Long.parseLong(fields[i + 1].trim());
			list.add(start);
			list.add(end);
		}
		return list;
	}
}
