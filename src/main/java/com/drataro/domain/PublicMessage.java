/*
 * A public post with author, content, like and comment counts, gender and time, plus a display
 * background number and an attached ResultNotify. Entries and lists round-trip through Bundles,
 * with lists stored as nested Bundles keyed "PublicMessage" plus an index. urlDecoded turns
 * URL-encoded content into plain text in place.
 */
package com.drataro.domain;

import android.os.Bundle;

import com.drataro.result.ResultNotify;

import java.net.URLDecoder;
import java.util.LinkedList;

public class PublicMessage {
boolean showNotify=false;
int code;
int id;
int uid;
int zan;
int comment;
String content;
long intime;
int sex;
private int background;
private ResultNotify notify;

public PublicMessage()
{
	
}

public PublicMessage(int code, int id, int uid ,String content, int comment, int zan, int sex,long intime)
{
	this.code=code;
	this.id=id;
	this.uid=uid;
	this.content=content;
	this.zan=zan;
	this.comment=comment;
	this.intime=intime;
	this.sex=sex;
	showNotify=false;
}
/**
 * A null Bundle leaves every field at its default. background and notify are never saved, so they
 * come back as 0 and null.
 */
public PublicMessage(Bundle sb) {
	if(sb!=null)
	{
    	code=sb.getInt("code");
    	id=sb.getInt("id");
    	uid=sb.getInt("uid");
    	content=sb.getString("content");
    	zan=sb.getInt("zan");
    	comment=sb.getInt("comment");
    	intime=sb.getLong("intime");
    	sex=sb.getInt("sex");
    	showNotify=sb.getBoolean("showNotify");
	}
    }

public boolean isShowNotify() {
	return showNotify;
}

public void setShowNotify(boolean showNotify) {
	this.showNotify = showNotify;
}

public int getCode() {
	return code;
}

public void setCode(int code) {
	this.code = code;
}

public int getSex() {
	return sex;
}

public void setSex(int sex) {
	this.sex = sex;
}

public long getIntime() {
	return intime;
}

/**
 * Takes a boxed Long, so passing null throws NullPointerException on unboxing.
 */
public void setIntime(Long intime) {
	this.intime = intime;
}


public int getId() {
	return id;
}

public void setId(int id) {
	this.id = id;
}

public int getUid() {
	return uid;
}

public void setUid(int uid) {
	this.uid = uid;
}

/**
 * The Num_good accessors read and write zan, and the Num_comment accessors read and write comment.
 */
public int getNum_good() {
	return zan;
}

public void setNum_good(int num_good) {
	this.zan = num_good;
}

public int getNum_comment() {
	return comment;
}

public void setNum_comment(int num_comment) {
	this.comment = num_comment;
}

public String getContent() {
	return content;
}

public void setContent(String content) {
	this.content = content;
}

public int getBackgroundNum() {
	return background;
}

public void setBackgroundNum(int backgroundnum) {
	this.background = backgroundnum;
}

@Override
public String toString()
{
	return "code="+code+" id="+id+" uid="+uid+" content="+content+ " zan="+zan+" comment="+comment+" intime="+intime;
}

public void urlDecoded()
{
	// Uses the platform default charset and turns '+' into a space, so a%20b+c gives a b c. Each
	// call decodes again, so %2520 becomes %20 and then a space. A malformed escape throws
	// IllegalArgumentException.
	content=URLDecoder.decode(content);
}

 public Bundle getSaveBundle()
  {
	 Bundle mBundle=new Bundle();
		mBundle.putInt("code", code);
		mBundle.putInt("id", id);
		mBundle.putInt("uid", uid);
		mBundle.putInt("zan", zan);
		mBundle.putInt("comment", comment);
		mBundle.putInt("sex", sex);
		mBundle.putString("content", content);
		mBundle.putLong("intime", intime);
		mBundle.putBoolean("showNotify", showNotify);
    	return mBundle;
  }

  /**
   * The list must be non-null.
   */
  public static final  Bundle getListSaveBundle(LinkedList<PublicMessage> publicmessages)
  {
	  Bundle mBundle= new Bundle(); 
	  for(int i=0;i<publicmessages.size();i++)
	  {
		  Bundle b=publicmessages.get(i).getSaveBundle();
		  mBundle.putBundle("PublicMessage"+i, b );
	  }
	  return mBundle;
  }
  
  /**
   * b must be non-null and the count comes from b.size(), so it should hold only the keys
   * PublicMessage0 onward with none skipped.
   */
  public static final LinkedList<PublicMessage> getListBySavedBundle(Bundle b)
  {
	  LinkedList<PublicMessage> publicmessages=new LinkedList<PublicMessage>();
	  for(int i=0;i<b.size();i++)
	  {
		  publicmessages.add(new PublicMessage(b.getBundle("PublicMessage"+i)));
	  }
	  return publicmessages;
  }

public ResultNotify getNotify() {
	return notify;
}

public void setNotify(ResultNotify notify) {
	this.notify = notify;
}
}
