/*
 * One chat message entry: its text, which side it sits on, a gender flag, send state and the
 * drawable ids used to draw it. generateRes derives the head and bubble drawables from girl_boy
 * and type; setters do not call it, so call it again after changing either. Entries and lists
 * round-trip through Bundles, with lists stored as nested Bundles keyed "ChatContent" plus an
 * index. getContentString(int) builds the outgoing JSON text.
 */
package com.drataro.domain;

import android.os.Bundle;

import com.drataro.R;

import org.json.JSONObject;

import java.util.LinkedList;
import java.util.List;

public class ChatContent {
private int id;
private String contentString;
private int headimageRes;
private int backgroundRes;
private int type;
public static final int CHATCONTENT_TYPE_LEFT=0;
public static final int CHATCONTENT_TYPE_RIGHT=1;
private int index;
private int girl_boy;
private boolean isLoading;
private long time;
private boolean issuccess;

public Bundle getSaveBundle()
{
	Bundle mBundle=new Bundle();
	mBundle.putInt("id", id);
	mBundle.putInt("type", type);
	mBundle.putInt("girl_boy", girl_boy);
	mBundle.putInt("headimageRes", headimageRes);
	mBundle.putInt("backgroundRes", backgroundRes);
	mBundle.putLong("time", time);
	mBundle.putBoolean("issuccess", issuccess);
	mBundle.putBoolean("isLoading", isLoading);
	mBundle.putString("contentString", contentString);
	return mBundle;
}

/**
 * Drawable ids are restored as stored instead of recomputed. index is not saved, so a restored
 * entry has index 0 rather than the -1 the other constructors set.
 */
public ChatContent(Bundle sb) {
	id=sb.getInt("id");
	type=sb.getInt("type");
	girl_boy=sb.getInt("girl_boy");
	headimageRes=sb.getInt("headimageRes");
	backgroundRes=sb.getInt("backgroundRes");
	time=sb.getLong("time");
	issuccess=sb.getBoolean("issuccess");
	isLoading=sb.getBoolean("isLoading");
	contentString=sb.getString("contentString");
    }

public int getId() {
	return id;
}

public void setId(int id) {
	this.id = id;
}

public long getTime() {
	return time;
}

public void setTime(long time) {
	this.time = time;
}

public boolean isIssuccess() {
	return issuccess;
}

public void setIssuccess(boolean issuccess) {
	this.issuccess = issuccess;
}

public ChatContent()
{
	index=-1;
	generateRes();
}
public ChatContent(String content,int contentType,int girl_boy)
{
	index=-1;
	this.type = contentType;
	this.girl_boy = girl_boy;
	contentString=content;
	isLoading=true;
	issuccess=false;
	generateRes();
}
public void generateRes()
{
	// girl_boy 0 selects the girl drawables and any other value the boy ones. A type other than
	// the two constants leaves backgroundRes as it was, which is 0 on a fresh entry.
	if(girl_boy==0)
	{
		headimageRes=R.drawable.icon_girlhead;
		if(type==CHATCONTENT_TYPE_LEFT)
		{
		backgroundRes= R.drawable.background_chat_content_girl_left;
		}else if(type==CHATCONTENT_TYPE_RIGHT)
		{
			backgroundRes= R.drawable.background_chat_content_girl_right;
		}
	}else
	{
		headimageRes=R.drawable.icon_boyhead;
		if(type==CHATCONTENT_TYPE_LEFT)
		{
		backgroundRes= R.drawable.background_chat_content_boy_left;
		}else if(type==CHATCONTENT_TYPE_RIGHT)
		{
			backgroundRes= R.drawable.background_chat_content_boy_right;
		}
	}
	
}
public int getGirl_boy() {
	return girl_boy;
}
public void setGirl_boy(int girl_boy) {
	this.girl_boy = girl_boy;
}
public int getHeadImageRes() {
	return headimageRes;
}

public int getBackgroundRes() {
	return backgroundRes;
}

public String getContentString() {
	return contentString;
}
/**
 * Uses the type argument, not the field. The content is quoted and escaped as a JSON string.
 */
public String getContentString(int type) {
	// Example: content say "hi" with type 1 gives {"content":"say \"hi\"","type":"1"}, with the
	// type written as a JSON string.
	return "{\"content\":"+JSONObject.quote(contentString)+",\"type\":\""+type+"\"}";
}
public void setContentString(String contentString) {
	this.contentString = contentString;
}

public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

public boolean isLoading() {
	return isLoading;
}

public void setLoading(boolean isLoading) {
	this.isLoading = isLoading;
}

public int getIndex() {
	return index;
}

public void setIndex(int index) {
	this.index = index;
}

/**
 * The list must be non-null; keys run from ChatContent0 onward.
 */
public static Bundle getListSaveBundle(  List<ChatContent >chatcontents) {
	Bundle mBundle= new Bundle(); 
		for(int i=0;i<chatcontents.size();i++)
		{
			Bundle b=chatcontents.get(i).getSaveBundle();
			mBundle.putBundle("ChatContent"+i, b );
		}
	return mBundle;
}

public static final LinkedList<ChatContent> getListBySavedBundle(Bundle b) {
	LinkedList<ChatContent> chatcontents = new LinkedList<ChatContent>();
	if(b!=null)
	{
		// The count comes from b.size(), so the Bundle must hold only the contiguous ChatContent
		// keys.
		for(int i=0;i<b.size();i++)
		{
			chatcontents.add(new ChatContent(b.getBundle("ChatContent"+i)));
		}
	}
	return chatcontents;
}

}
