/*
 * Opens a version-1 SQLite database under a caller-chosen file name and creates one usermessage
 * table in it. Several files can therefore hold the same layout, which is identical to the
 * usermessage table in AccountDBOpenHelper.
 */
package com.drataro.dbhelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UserMessageDBOpenHelper extends SQLiteOpenHelper {

	public UserMessageDBOpenHelper(Context context, String name) {
		super(context, name, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE usermessage (userid integer ,name varchar(20),birthday text , gender integer, nickname text NULL, monologue text NULL, hobby text NULL,university integer, major integer, grade integer, voiceURL text NULL, voicelen integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
}
