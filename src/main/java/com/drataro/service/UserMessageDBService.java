/*
 * Keeps a local copy of user profiles in the usermessage table, keyed by userid. updateUserMessage
 * is the upsert path: it looks up the row and either rewrites every column or falls back to
 * saveUserMessage, while updateUserSingleColumnMessage writes the one field picked by a User
 * constant. Birthdays are written as epoch milliseconds and parsed back by findUserMessage, which
 * returns a User holding only the id when no row exists, so callers never receive null.
 */
package com.drataro.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.drataro.components.MyLog;
import com.drataro.dbhelper.AccountDBOpenHelper;
import com.drataro.domain.User;

import java.util.Date;

public class UserMessageDBService {
	/**
	 * Every method obtains a fresh database handle from this helper.
	 */
	private AccountDBOpenHelper dbOpenHelper;
	public UserMessageDBService(Context context){
		this.dbOpenHelper = new AccountDBOpenHelper(context);
	}	   
	/**
	 * 添加用户信息
	 */
	public void saveUserMessage(User user){   
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		// Twelve placeholders take the twelve values in column order; the birthday goes in as the
		// decimal text of its milliseconds, for example "86400000" for one day after the epoch.
		db.execSQL("insert into usermessage(userid, name, birthday," +
											"gender, nickname, monologue, hobby, university, grade, major, voiceURL, voicelen) " +
										"values(?,?,?,?,?,?,?,?,?,?,?,?)", 
										new Object[]{user.getId(), 
													 user.getName(), 
													 ""+user.getBirthdayDate().getTime(), 
													 user.getGender(), 
													 user.getNickname(), 
													 user.getMonologue(), 
													 user.getHobby(),
													 user.getUniversity(),
													 user.getGrade(),
													 user.getMajor(),
													 user.getVoiceURL(),
													 user.getVoicelen()});
		db.close();
	}
	/**
	 * 删除用户信息
	 */
	public void deleteUserMessage(int id){
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		// Removes the profile whose userid matches.
		db.execSQL("delete from usermessage where userid=?", new Object[]{id});
	}
	/**
	 * which selects the one column written; a value matching no case changes nothing, though the
	 * database is still opened and closed.
	 */
	public void updateUserSingleColumnMessage(User user,int which){
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		switch (which) {
		case User.USER_MESSAGE_BIRTHDAY:
			// Here the birthday is bound as a long rather than text; findUserMessage reads it with
			// getString and parseLong, which accepts both forms.
			db.execSQL("update usermessage set birthday=? where userid=?", new Object[]{user.getBirthdayDate().getTime(), user.getId()});
			break;
		case User.USER_MESSAGE_NAME:
			db.execSQL("update usermessage set name=? where userid=?", new Object[]{user.getName(), user.getId()});
			break;
		case User.USER_MESSAGE_NICKNAME:
			db.execSQL("update usermessage set nickname=? where userid=?", new Object[]{user.getNickname(), user.getId()});
			break;
		case User.USER_MESSAGE_GENDER:
			db.execSQL("update usermessage set gender=? where userid=?", new Object[]{user.getGender(), user.getId()});
			break;
		case User.USER_MESSAGE_MONOLOGUE:
			db.execSQL("update usermessage set monologue=? where userid=?", new Object[]{user.getMonologue(), user.getId()});
			break;
		case User.USER_MESSAGE_HOBBY:
			db.execSQL("update usermessage set hobby=? where userid=?", new Object[]{user.getHobby(), user.getId()});
			break;
		case User.USER_MESSAGE_UNIVERSITY:
			db.execSQL("update usermessage set university=? where userid=?", new Object[]{user.getUniversity(), user.getId()});
			break;
		case User.USER_MESSAGE_MAJOR:
			db.execSQL("update usermessage set major=? where userid=?", new Object[]{user.getMajor(), user.getId()});
			break;
		case User.USER_MESSAGE_GRADE:
			db.execSQL("update usermessage set grade=? where userid=?", new Object[]{user.getGrade(), user.getId()});
			break;
		case User.USER_MESSAGE_VOICE:
			db.execSQL("update usermessage set voiceURL=? where userid=?", new Object[]{user.getVoiceURL(), user.getId()});
			break;
		case User.USER_MESSAGE_VOICELEN:
			db.execSQL("update usermessage set voicelen=? where userid=?", new Object[]{user.getVoicelen(), user.getId()});
			break;
		}
		db.close();
	}
	/**
	 * 更新用户信息，不存在时插入
	 */
	public void updateUserMessage(User user){
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		
		// The lookup decides between updating the existing row and inserting a new one.
		Cursor cursor = db.rawQuery("select * from usermessage where userid=?", new String[]{""+user.getId()});
		if(cursor.moveToFirst()){
			db.execSQL("update usermessage set name=?, birthday=?, gender=?, nickname=?, monologue=?," +
												"hobby=?, university=?, grade=?, voiceURL=?, voicelen=?, major=? " +
												"where userid=?", new Object[]{user.getName(), 
																			   user.getBirthdayDate().getTime(), 
																			   user.getGender(), 
																			   user.getNickname(), 
																			   user.getMonologue(), 
																			   user.getHobby(), 
																			   user.getUniversity(),
																			   user.getGrade(),
																			   user.getVoiceURL(),
																			   user.getVoicelen(),
																			   user.getMajor(),
																			   user.getId()});
		}else{
			// No row for this userid, so the full insert path stores every column.
			saveUserMessage(user);
		}
		cursor.close();
		db.close();
	}
	/**
	 * 通过id 查找用户信息，找不到时返回只含id的用户
	 */
	public User findUserMessage(Integer id){
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		User user = null;
		// A null id throws NullPointerException here, before the query runs.
		MyLog.i("db", id.toString());
		Cursor cursor = db.rawQuery("select * from usermessage where userid=?", new String[]{id.toString()});
		if (cursor.moveToFirst()) {
			user = new User();
		    user.setId(id);
		    user.setName(cursor.getString(cursor.getColumnIndex("name")));
			user.setGender(cursor.getInt(cursor.getColumnIndex("gender")));
			user.setNickname(cursor.getString(cursor.getColumnIndex("nickname")));
			user.setMonologue(cursor.getString(cursor.getColumnIndex("monologue")));
			user.setHobby(cursor.getString(cursor.getColumnIndex("hobby")));
			String time = cursor.getString(cursor.getColumnIndex("birthday"));
			MyLog.i("error", time);
			// A birthday that is SQL NULL or the text "null" becomes the current date; any other
			// value is parsed as milliseconds, so "86400000" gives one day after the epoch.
			if(time == null || time.equals("null")){
				MyLog.i("error", time+1);
				user.setBirthdayDate(new Date());
			}else{
				MyLog.i("error", time+2);
				user.setBirthdayDate(new Date(Long.parseLong(time)));
			}
			// University, major and grade are read back as integers.
			user.setUniversity(cursor.getInt(cursor.getColumnIndex("university")));
			user.setMajor(cursor.getInt(cursor.getColumnIndex("major")));
			user.setGrade(cursor.getInt(cursor.getColumnIndex("grade")));
			user.setVoiceURL(cursor.getString(cursor.getColumnIndex("voiceURL")));
			user.setVoicelen(cursor.getInt(cursor.getColumnIndex("voicelen")));
			cursor.close();
		}else{
			cursor.close();
			// No stored profile: the returned User carries only the id, and its other fields keep
			// their defaults.
			user = new User();
			user.setId(id);
		}
		return user;
	}
}
