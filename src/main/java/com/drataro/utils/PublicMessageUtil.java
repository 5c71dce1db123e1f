package com.drataro.utils;

import android.os.Bundle;

/**
 * 广场消息的id区间，用于从数据库取缓存的消息
 * nidTop 为 -1 时表示 id 大于 nidBottom 的全部消息，否则表示 id 在 nidTop 与 nidBottom 之间的消息
 */
public class PublicMessageUtil {
	private int nidTop;
	private int nidBottom;

	/**
	 * All cached messages: nidTop -1 and nidBottom 0 select every id above 0.
	 */
	public PublicMessageUtil() {
		nidTop = -1;
		nidBottom = 0;
	}

	public PublicMessageUtil(int nidTop, int nidBottom) {
		this.nidTop = nidTop;
		this.nidBottom = nidBottom;
	}

	/**
	 * Restores the window saved by getSaveBundle.
	 */
	public PublicMessageUtil(Bundle bundle) {
		nidTop = bundle.getInt("nidTop");
		nidBottom = bundle.getInt("nidBottom");
	}

	public Bundle getSaveBundle() {
		Bundle bundle = new Bundle();
		bundle.putInt("nidTop", nidTop);
		bundle.putInt("nidBottom", nidBottom);
		return bundle;
	}

	public int getNidTop() {
		return nidTop;
	}

	public void setNidTop(int nidTop) {
		this.nidTop = nidTop;
	}

	public int getNidBottom() {
		return nidBottom;
	}

	public void setNidBottom(int nidBottom) {
		this.nidBottom = nidBottom;
	}
}
