/*
 * Holds one comment on a message: who wrote it, the text and optional label, level, host flag and
 * time, plus numeric codes and ids. Each field can be written to an Android Bundle and read back
 * under the same key names, so a comment or a whole list survives being saved and restored. The
 * list form stores each comment's Bundle under a numbered key, and the restore side reads those
 * keys back by counting up from zero. Text arrives URL-encoded and is decoded in place by
 * urlDecoded().
 */
package com.drataro.domain;

import android.content.Context;
import android.os.Bundle;

import java.net.URLDecoder;
import java.util.LinkedList;
import java.util.List;

public class PublicMessageComment {
	private int code ;   //消息类型
	private int id ; //消息编号
	private int uid ; //消息留言用户编号
	/**
	 * Starts at -1 and stays -1 for the no-arg and three-argument constructors, which never set
	 * it.
	 */
	private int level = -1; //标签等级
	private int usex ; //用户性别
	private int nid ; // 留言内容编号
	private String content ; //留言内容
	private String label ; //留言标签
	private boolean isHost ; //是否是主播留言
	private long intime ; //留言时间
	
	/**
	 * A code of -1 marks an empty placeholder; the list restore path returns one of these when it
	 * is given no Bundle.
	 */
	public PublicMessageComment(){
		code = -1 ;
	}
	/**
	 * Reads the keys that getSaveBundle writes; a missing key falls back to 0, false or null
	 * through the Bundle getters.
	 */
	public PublicMessageComment(Bundle bundle){
		this.code = bundle.getInt("code");
		this.id = bundle.getInt("id");
		this.uid = bundle.getInt("uid");
		this.level = bundle.getInt("level");
		this.usex = bundle.getInt("usex");
		this.nid = bundle.getInt("nid");
		this.content = bundle.getString("content");
		this.label = bundle.getString("label");
		this.isHost = bundle.getBoolean("isHost");
		this.intime = bundle.getLong("intime");
	}
	public PublicMessageComment(String content, long time, int uid) {
		this.content = content;
		this.intime = time;
		this.uid = uid;
	}

	public PublicMessageComment(String content, long time, int uid,int level,boolean isHost) {
		this.content = content;
		this.intime = time;
		this.uid = uid;
		this.level = level ;
		this.isHost = isHost ;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getTime() {
		return intime;
	}

	public void setTime(long time) {
		this.intime = time;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public boolean isHost() {
		return isHost;
	}

	public void setHost(boolean isHost) {
		this.isHost = isHost;
	}

	public void flashDatabase(Context context){
	}
	
	/**
	 * Decodes in place with the single-argument URLDecoder, so "+" becomes a space and %xx
	 * sequences become characters in the platform default charset. The label is optional and is
	 * only decoded when present; content is always decoded.
	 */
	public void urlDecoded() {
		content = URLDecoder.decode(content);
		if (label != null) {
			label = URLDecoder.decode(label) ;
		}
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public int getSex() {
		return usex;
	}

	public void setSex(int sex) {
		this.usex = sex;
	}

	@Override
	public String toString() {
		// Leaves out id, nid and label.
		return "code="+code + " content=" + content + " intime=" 
				+ intime + " uid=" + uid + " level=" + level + " ishost=" 
				+ isHost + " sex=" + usex ;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
	public int getNid() {
		return nid;
	}
	public void setNid(int nid) {
		this.nid = nid;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
	
	/**
	 * Key names must match the Bundle constructor exactly or the round trip loses fields.
	 */
	public Bundle getSaveBundle(){
		Bundle bundle = new Bundle();
		bundle.putInt("code", code);
		bundle.putInt("id", id);
		bundle.putInt("uid", uid);
		bundle.putInt("level", level);
		bundle.putInt("usex", usex);
		bundle.putInt("nid", nid);
		bundle.putString("content", content);
		bundle.putString("label", label);
		bundle.putBoolean("isHost", isHost);
		bundle.putLong("intime", intime);
		return bundle;
	}
	
	/**
	 * Keys are "PublicMessageComment0", "PublicMessageComment1" and so on, in list order; an empty
	 * list gives an empty Bundle.
	 */
	public static Bundle getListSaveBundle(List<PublicMessageComment> list) {
		Bundle bundle = new Bundle();
		for (int i = 0; i < list.size(); i++) {
			bundle.putBundle("PublicMessageComment"+i, list.get(i).getSaveBundle());
		}
		return bundle;
	}
	
	/**
	 * Reads keys 0 to size-1, so the Bundle must hold only these numbered entries. For example, a
	 * Bundle with three entries gives a three-item list in the original order.
	 */
	public final static LinkedList<PublicMessageComment> getListBySavedBundle(Bundle bundle){
		LinkedList<PublicMessageComment> list = new LinkedList<PublicMessageComment>();
		if(bundle == null){
			// A null Bundle yields a one-item list holding a placeholder with code -1, not an
			// empty list.
			list.add(new PublicMessageComment());
			return list;
		}
		for (int i = 0; i < bundle.size(); i++) {
			list.add(new PublicMessageComment(bundle.getBundle("PublicMessageComment"+i)));
		}
		return list;
	}
	
}
