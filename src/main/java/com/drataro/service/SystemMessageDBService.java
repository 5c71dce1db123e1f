/*
 * Stores and reads system messages in the systemmessage table of the database opened by
 * AccountDBOpenHelper. Each method takes its own handle from the shared helper and runs one
 * bound-parameter statement or query, and most close that handle before returning, so callers hold
 * no connection between calls. Rows map column for column onto SystemMessage fields, with the
 * imgurl field stored in the imageurl column. getLatedMessageId gives the highest stored id, or 0
 * for an empty table, which SystemMessageService sends with each poll.
 */
package com.drataro.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.drataro.dbhelper.AccountDBOpenHelper;
import com.drataro.domain.SystemMessage;

import java.util.ArrayList;
import java.util.List;

public class SystemMessageDBService {

	/**
	 * Shared by every method; each call asks it for a database handle rather than keeping one open
	 * in this object.
	 */
	private AccountDBOpenHelper dbOpenHelper;
	public SystemMessageDBService(Context context){
		this.dbOpenHelper = new AccountDBOpenHelper(context);
	}	   
	/**
	 * 保存一条系统消息
	 */
	public void saveSystemMessage(SystemMessage sm){
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		// The five placeholders take the five values in column order, so imgurl lands in the
		// imageurl column.
		db.execSQL("insert into systemmessage(id, title, time, content, imageurl) values(?,?,?,?,?)", new Object[]{sm.id, sm.title, sm.time, sm.content, sm.imgurl});
		db.close();
	}
	/**
	 * 在一个事务中保存多条系统消息
	 */
	public void saveSystemMessageList(List<SystemMessage> systemMessagelist){
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		// Success is marked only after every insert has run, so endTransaction commits the whole
		// batch at once; an empty list commits an empty transaction.
		db.beginTransaction();
		for(int i=0;i<systemMessagelist.size();i++){
			db.execSQL("insert into systemmessage(id, title, time, content, imageurl) values(?,?,?,?,?)", 
												new Object[]{systemMessagelist.get(i).id, 
															 systemMessagelist.get(i).title, 
															 systemMessagelist.get(i).time, 
															 systemMessagelist.get(i).content, 
															 systemMessagelist.get(i).imgurl});
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}
	
	
	
	/**
	 * 删除系统消息
	 */
	public void deleteSystemMessage(int id){
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		db.execSQL("delete from systemmessage where id=?", new Object[]{id});
		db.close();

	}
	public void deleteAllSystemMessage(){
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		// No where clause, so every stored system message is removed.
		db.execSQL("delete from systemmessage");
		db.close();
	}
	/**
	 * 通过id 查找系统消息，找不到时返回null
	 */
	public SystemMessage findSystemMessage(Integer id){
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		SystemMessage systemMessage = null;
		// rawQuery takes string arguments, so the id is converted first; a null id throws
		// NullPointerException here before any query runs.
		Cursor cursor = db.rawQuery("select * from systemmessage where id=?", new String[]{id.toString()});
		systemMessage = new SystemMessage();
		// Only the first matching row is read; when there is none the object built above is
		// dropped and null is returned.
		if (cursor.moveToFirst()) {
			systemMessage.id=cursor.getInt(cursor.getColumnIndex("id"));
			systemMessage.title=cursor.getString(cursor.getColumnIndex("title"));
			systemMessage.time=cursor.getString(cursor.getColumnIndex("time"));
			systemMessage.content=cursor.getString(cursor.getColumnIndex("content"));
			systemMessage.imgurl=cursor.getString(cursor.getColumnIndex("imageurl"));
			cursor.close();
			db.close();
		}else{
			db.close();
			systemMessage = null;
		}
		return systemMessage;
	}
	
	/**
	 * 获取所有系统消息，按id排序
	 */
	public List<SystemMessage> getAllSystemMessage() 
	{  
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		SystemMessage systemMessage=null;
	     List<SystemMessage> systemMessages = new ArrayList<SystemMessage>();
	     // Ascending id order, so the list starts with the smallest id; an empty table gives an
	     // empty list, not null.
	     Cursor cursor = db.rawQuery("select * from systemmessage order by id",null);  
	     
	     // The cursor starts before the first row, so moveToNext visits each row exactly once.
	     while(cursor.moveToNext())  
	     {  
	    	systemMessage=new SystemMessage();
			systemMessage.id=cursor.getInt(cursor.getColumnIndex("id"));
			systemMessage.title=cursor.getString(cursor.getColumnIndex("title"));
			systemMessage.time=cursor.getString(cursor.getColumnIndex("time"));
			systemMessage.content=cursor.getString(cursor.getColumnIndex("content"));
			systemMessage.imgurl=cursor.getString(cursor.getColumnIndex("imageurl"));
			systemMessages.add(systemMessage);  
	     }  
	     cursor.close();  
	     db.close();
	     return systemMessages;
	}
	
	public int getLatedMessageId(){
		 SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		 // Descending order with limit 1 leaves just the row with the largest id; for example ids
		 // 3, 7 and 5 give 7.
		 Cursor cursor = db.rawQuery("select * from systemmessage order by id desc limit 1", new String[]{});
		 try{
			 if(cursor.moveToFirst()){
				 return cursor.getInt(cursor.getColumnIndex("id"));
			 }
			 return 0;
		 }finally{
			 cursor.close();
		 }
	}
	
}
