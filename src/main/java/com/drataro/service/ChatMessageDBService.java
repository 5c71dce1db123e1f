/*
 * Stores chat messages in the chatrecord table, opened through the account database helper, and
 * reads them back page by page. Each call asks the helper for a database and leaves it open. save
 * returns the new row's id, updateById changes only the time and success state, and findByNum
 * pages backward from a given id, handing rows back oldest first.
 */
package com.drataro.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.drataro.dbhelper.AccountDBOpenHelper;
import com.drataro.domain.ChatContent;

import java.util.LinkedList;
import java.util.List;

public class ChatMessageDBService {

    private AccountDBOpenHelper dbOpenHelper;

    public ChatMessageDBService(Context context) {
        dbOpenHelper = new AccountDBOpenHelper(context);
    }

    /**
     * The success flag is stored as 1 or 0; after the insert, the row with the highest id is read
     * back and its id returned, or -1 when no row is found.
     */
    public int save(ChatContent chat) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        db.execSQL("insert into chatrecord (content, sex, time, type, issuccess) values(?,?,?,?,?)",
                new Object[]{chat.getContentString(), chat.getGirl_boy(), chat.getTime(), chat.getType(), (chat.isIssuccess() ? 1 : 0)});
        Cursor cursor = db.rawQuery("select * from chatrecord order by id desc limit 1", new String[]{});
        try {
            if (cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndex("id"));
            }
            return -1 ;
        } finally {
            cursor.close();
        }
    }

    public void deleteAll() {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        db.execSQL("delete from chatrecord");
    }

    public void deleteById(int id) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        db.execSQL("delete from chatrecord where id=?", new Object[]{id});
    }

    public void updateById(ChatContent chatContent) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        // The update runs only when a row with that id exists; content, sex and type stay
        // unchanged.
        Cursor cursor = db.rawQuery("select * from chatrecord where id=?", new String[]{"" + chatContent.getId()});
        if (cursor.moveToFirst()) {
            db.execSQL("update chatrecord set time=?, issuccess=? where id=?",
                    new Object[]{chatContent.getTime(), (chatContent.isIssuccess() ? 1 : 0), chatContent.getId()});
        }
        cursor.close();
    }

    public List<ChatContent> findByNum(int index_chat_id, int num) {
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        Cursor cursor = null;
        // An id above 0 fetches the num rows just older than it; 0 or below fetches the newest num
        // rows. With ids 1 to 10, findByNum(8, 3) reads 7, 6, 5 and returns 5, 6, 7.
        if (index_chat_id > 0){
        	cursor = db.rawQuery("select * from chatrecord where id < ? order by id desc limit ?", 
                    new String[]{index_chat_id + "", num + ""});
        }else {
        	cursor = db.rawQuery("select * from chatrecord order by id desc limit ?", 
                    new String[]{num + ""});
        }
        LinkedList<ChatContent> chatContentList = new LinkedList<ChatContent>();
        while (cursor.moveToNext()) {
            ChatContent chatContent = new ChatContent();
            chatContent.setContentString(cursor.getString(cursor.getColumnIndex("content")));
            chatContent.setGirl_boy(cursor.getInt(cursor.getColumnIndex("sex")));
            chatContent.setId(cursor.getInt(cursor.getColumnIndex("id")));
            chatContent.setLoading(false);
            chatContent.setIssuccess(cursor.getInt(cursor.getColumnIndex("issuccess"))==1);
            // time is read as text and parsed to a long, so a non-numeric value throws
            // NumberFormatException.
            chatContent.setTime(Long.parseLong(cursor.getString(cursor.getColumnIndex("time"))));
            chatContent.setType(cursor.getInt(cursor.getColumnIndex("type")));
            chatContent.generateRes();
            // 查询按 id 倒序，插到表头使结果按 id 正序排列
            chatContentList.addFirst(chatContent);
        }
        cursor.close();
        return chatContentList;
    }

}
