/*
 * Opens a version-1 SQLite database named MainActivity.id plus ".db", so each id value gets its
 * own file, and creates five tables the first time that file is made.
 */
package com.drataro.dbhelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.drataro.activities.MainActivity;

public class AccountDBOpenHelper extends SQLiteOpenHelper {
	public AccountDBOpenHelper(Context context) {
		super(context, MainActivity.id + ".db", null, 1);
	}

	/**
	 * onCreate runs only when the file does not yet exist, so table changes here do not reach
	 * files already on a device. The usermessage table matches the layout in
	 * UserMessageDBOpenHelper.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE publicmessagelist (id integer, uid integer,"
				+ "content varchar(104), num_good integer, num_comment integer, backgroundnum integer, intime text, sex integer)");
		db.execSQL("CREATE TABLE publicmessagenum (num integer null)");
		db.execSQL("CREATE TABLE systemmessage (id integer primary key,title varchar(20),time varchar(20), content text NULL, imageurl text NULL)");
		db.execSQL("CREATE TABLE usermessage (userid integer ,name varchar(20),birthday text , gender integer, nickname text NULL, monologue text NULL, hobby text NULL,university integer, major integer, grade integer, voiceURL text NULL, voicelen integer)");
		db.execSQL("CREATE TABLE chatrecord (id integer primary key autoincrement, type integer,sex integer, content text NULL, time text, issuccess integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
