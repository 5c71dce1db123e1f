/*
 * Records in the partake table, through NewsCommentDBOpenHelper, which messages the current user
 * has commented on and with which label, and looks that label up by nid.
 */
package com.drataro.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.drataro.activities.MainActivity;
import com.drataro.dbhelper.NewsCommentDBOpenHelper;
import com.drataro.domain.PublicMessageComment;

import java.util.Date;

/**
 *  笑话
 *  存储那些评论过的笑话的nid和label
 *   */
public class NewsCacheHandler {

	public static void addCommentedNews(Context context,PublicMessageComment cmt){
		NewsCommentDBOpenHelper dbh=new NewsCommentDBOpenHelper(context);
		SQLiteDatabase db=dbh.getWritableDatabase();
		
		if(cmt.getLabel()==null){
			db.close();
			return;
		}
		
		// Inserts only when no row exists yet for this MainActivity.id and nid, storing the
		// current time in milliseconds as text; a comment without a label is never recorded.
		Cursor cursor=db.rawQuery("select * from partake where uid = ? and nid = ?", new String[]{MainActivity.id+"",cmt.getNid()+""});
		if(!cursor.moveToFirst()){//如果还不存在，插入，这样可以防止重复插入多条记录
			
			db.execSQL("insert into partake (uid, nid, label, time) values(?,?,?,?)", 
					new Object[]{MainActivity.id,cmt.getNid(),cmt.getLabel(),new Date().getTime()+""});

		}
		cursor.close();
		db.close();
	}
	
	public static String getLabel(Context context,int nid){
		NewsCommentDBOpenHelper dbh=new NewsCommentDBOpenHelper(context);
		SQLiteDatabase db=dbh.getWritableDatabase();
		String label=null;
		// Matches on nid only, so any user's row can supply the label; the result is null when no
		// row exists.
		Cursor cursor=db.rawQuery("select * from partake where nid=? limit 1", new String[]{nid+""});
		if(cursor.moveToFirst()){
			
			label=cursor.getString(cursor.getColumnIndex("label"));
		
		}
		db.close();
		cursor.close();
		return label;
	}
		
}
