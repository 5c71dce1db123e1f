/*
 * Opens a version-1 SQLite cache in the fixed file newscommentcache.db, shared by every caller,
 * and on first creation makes one partake table of uid, nid, time and label rows.
 */
package com.drataro.dbhelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NewsCommentDBOpenHelper extends SQLiteOpenHelper {
	public NewsCommentDBOpenHelper(Context context) {
		super(context, "newscommentcache.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE partake (uid integer, nid integer,time text, label text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
