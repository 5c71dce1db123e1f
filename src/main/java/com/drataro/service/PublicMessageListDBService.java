/*
 * Caches public messages in the local publicmessagelist table and a single counter in the
 * publicmessagenum table, both reached through AccountDBOpenHelper. Methods open the database per
 * call rather than keeping a connection. Rows map onto PublicMessage fields, with intime read back
 * as text and parsed to long. getTopMessageUtil and getMessageGapUtil inspect stored ids to build
 * PublicMessageUtil ranges, and findPublicMessageByUtil turns those into range queries: either
 * rows newer than the newest stored id or rows inside a gap.
 */
package com.drataro.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.drataro.components.MyLog;
import com.drataro.dbhelper.AccountDBOpenHelper;
import com.drataro.domain.PublicMessage;
import com.drataro.utils.PublicMessageUtil;

import java.util.LinkedList;
import java.util.List;

public class PublicMessageListDBService {
	/**
	 * Shared by all methods; each call gets its readable or writable database from it.
	 */
	private AccountDBOpenHelper dbOpenHelper;

	public PublicMessageListDBService(Context context) {
		dbOpenHelper = new AccountDBOpenHelper(context);
	}

	/**
	 * 
	 * 保存公共消息
	 */
	public void savePublicMessage(PublicMessage pm) {

		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		db.execSQL(
				"insert into publicmessagelist(id, uid, content, num_good, num_comment, backgroundnum, intime, sex, intime) values(?,?,?,?,?,?,?,?,?)",
				new Object[] { pm.getId(), pm.getUid(), pm.getContent(),
						pm.getNum_good(), pm.getNum_comment(),
						pm.getBackgroundNum(), pm.getIntime(), pm.getSex(),
						pm.getIntime() + "" });
		db.close();
	}

	public void savePublicMessageList(List<PublicMessage> pmlist) {

		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		// Rows are inserted one statement at a time without a transaction, so rows inserted before
		// a failing one remain stored.
		for (int i = 0; i < pmlist.size(); i++) {
			db.execSQL(
					"insert into publicmessagelist(id, uid, content, num_good, num_comment, backgroundnum, intime,sex) values(?,?,?,?,?,?,?,?)",
					new Object[] { pmlist.get(i).getId(),
							pmlist.get(i).getUid(), pmlist.get(i).getContent(),
							pmlist.get(i).getNum_good(),
							pmlist.get(i).getNum_comment(),
							pmlist.get(i).getBackgroundNum(),
							pmlist.get(i).getIntime(), pmlist.get(i).getSex() });
		}
		db.close();
	}

	/**
	 * 
	 * 删除某一项公共消息(根据id)
	 */
	public void deletePublicMessageById(int id) {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		db.execSQL("delete from publicmessagelist where id=?",
				new Object[] { id });
		db.close();
	}

	/**
	 * 
	 * 删除某一项公共消息(根据uid)
	 */
	public void deletePublicMessageByUid(int uid) {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		db.execSQL("delete from publicmessagelist where uid=?",
				new Object[] { uid });
		db.close();
	}

	/**
	 * 
	 * 删除公共消息（根据pm对象）
	 */
	public void deletePublicMessageByMsg(PublicMessage pm) {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		// Matches on six columns only; intime and sex are not compared, so rows that differ only
		// in those are deleted too.
		db.execSQL(
				"delete from publicmessagelist where (id=? and uid=? and content=? and num_good=? and num_comment=? and backgroundnum=?)",
				new Object[] { pm.getId(), pm.getUid(), pm.getContent(),
						pm.getNum_good(), pm.getNum_comment(),
						pm.getBackgroundNum() });
		db.close();
	}

	/**
	 * 
	 * 删除所有公共消息
	 */
	public void deleteAllPublicMessage() {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		db.execSQL("delete from publicmessagelist");
		db.close();
	}

	/**
	 * 
	 * 根据id查找某一项公共消息
	 */
	public PublicMessage findPublicMessageById(Integer id) {
		MyLog.e("PublicMessageListDBService", "dbOpenHelper == null ? "
				+ (dbOpenHelper == null));
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		// Only the first matching row is read. No match gives null rather than an empty
		// PublicMessage.
		Cursor cursor = db.rawQuery(
				"select * from publicmessagelist where id=? order by id",
				new String[] { id.toString() });
		PublicMessage pm = new PublicMessage();

		if (cursor.moveToFirst()) {
			pm.setId(cursor.getInt(cursor.getColumnIndex("id")));
			pm.setUid(cursor.getInt(cursor.getColumnIndex("uid")));
			pm.setContent(cursor.getString(cursor.getColumnIndex("content")));
			pm.setNum_good(cursor.getInt(cursor.getColumnIndex("num_good")));
			pm.setNum_comment(cursor
					.getInt(cursor.getColumnIndex("num_comment")));
			pm.setBackgroundNum(cursor.getInt(cursor
					.getColumnIndex("backgroundnum")));
			// intime is fetched as a string and parsed, so the stored value must be decimal
			// digits; a null intime makes parseLong throw.
			pm.setIntime(Long.parseLong(cursor.getString(cursor
					.getColumnIndex("intime"))));
			pm.setSex(cursor.getInt(cursor.getColumnIndex("sex")));
			cursor.close();
			db.close();
		} else {
			pm = null;
			db.close();
		}
		return pm;

	}

	/**
	 * 
	 * 根据uid查找某一项公共消息
	 */
	public PublicMessage findPublicMessageByUid(Integer uid) {
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		// Works like the id lookup but by uid. When one uid has several messages, ordering by id
		// returns the one with the smallest id.
		Cursor cursor = db.rawQuery(
				"select * from publicmessagelist where uid=? order by id",
				new String[] { uid.toString() });
		PublicMessage pm = new PublicMessage();

		if (cursor.moveToFirst()) {
			pm.setId(cursor.getInt(cursor.getColumnIndex("id")));
			pm.setUid(cursor.getInt(cursor.getColumnIndex("uid")));
			pm.setContent(cursor.getString(cursor.getColumnIndex("content")));
			pm.setNum_good(cursor.getInt(cursor.getColumnIndex("num_good")));
			pm.setNum_comment(cursor
					.getInt(cursor.getColumnIndex("num_comment")));
			pm.setBackgroundNum(cursor.getInt(cursor
					.getColumnIndex("backgroundnum")));
			pm.setIntime(Long.parseLong(cursor.getString(cursor
					.getColumnIndex("intime"))));
			pm.setSex(cursor.getInt(cursor.getColumnIndex("sex")));
			cursor.close();
			db.close();
		} else {
			pm = null;
			db.close();
		}
		return pm;

	}

	/**
	 * 
	 * 查找所有公共消息
	 */
	public LinkedList<PublicMessage> findAllPublicMessage() {
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		PublicMessage pm;
		LinkedList<PublicMessage> pmlist = new LinkedList<PublicMessage>();

		Cursor cursor = db.rawQuery(
				"select * from publicmessagelist order by id desc", null);
		while (cursor.moveToNext()) {
			pm = new PublicMessage();
			pm.setId(cursor.getInt(cursor.getColumnIndex("id")));
			pm.setUid(cursor.getInt(cursor.getColumnIndex("uid")));
			pm.setContent(cursor.getString(cursor.getColumnIndex("content")));
			pm.setNum_good(cursor.getInt(cursor.getColumnIndex("num_good")));
			pm.setNum_comment(cursor
					.getInt(cursor.getColumnIndex("num_comment")));
			pm.setBackgroundNum(cursor.getInt(cursor
					.getColumnIndex("backgroundnum")));
			pm.setIntime(Long.parseLong(cursor.getString(cursor
					.getColumnIndex("intime"))));
			pm.setSex(cursor.getInt(cursor.getColumnIndex("sex")));
			pmlist.add(pm);
		}
		cursor.close();
		db.close();
		return pmlist;
	}

	/**
	 * 
	 * 查找符合条件的公共消息
	 */
	public LinkedList<PublicMessage> findPublicMessageByUtil(PublicMessageUtil pmu) {
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		PublicMessage pm;
		LinkedList<PublicMessage> pmlist = new LinkedList<PublicMessage>();
		Cursor cursor;
		// An nidTop of -1 is the marker set by getTopMessageUtil. It fetches only ids strictly
		// above nidBottom, that is, messages newer than the newest stored one.
		if (pmu.getNidTop() == -1) {
			cursor = db.rawQuery(
					"select * from publicmessagelist where id > ? order by id desc",
					new String[] { pmu.getNidBottom() + "" });
		} else {
			
			// SQL BETWEEN is inclusive at both ends and matches rows only when its first bound is
			// not greater than its second.
			cursor = db.rawQuery(
					"select * from publicmessagelist where id between ? and ? order by id desc",
					new String[] { pmu.getNidTop() + "",
							pmu.getNidBottom() + "" });
		}
		while (cursor.moveToNext()) {
			pm = new PublicMessage();
			pm.setId(cursor.getInt(cursor.getColumnIndex("id")));
			pm.setUid(cursor.getInt(cursor.getColumnIndex("uid")));
			pm.setContent(cursor.getString(cursor.getColumnIndex("content")));
			pm.setNum_good(cursor.getInt(cursor.getColumnIndex("num_good")));
			pm.setNum_comment(cursor
					.getInt(cursor.getColumnIndex("num_comment")));
			pm.setBackgroundNum(cursor.getInt(cursor
					.getColumnIndex("backgroundnum")));
			pm.setIntime(Long.parseLong(cursor.getString(cursor
					.getColumnIndex("intime"))));
			pm.setSex(cursor.getInt(cursor.getColumnIndex("sex")));
			pmlist.add(pm);
		}
		cursor.close();
		db.close();
		return pmlist;
	}

	/**
	 * 
	 * 获得消息跳号的PublicMessageUtil
	 */
	public PublicMessageUtil getMessageGapUtil() {
		LinkedList<PublicMessage> pmlist = findAllPublicMessage();

		// Walks adjacent pairs of the newest-first list. With fewer than two rows the loop does
		// not run, and an empty util is returned.
		for (int i = 0; i < pmlist.size() - 1; i++) {
			// A gap exists when the next lower id is not exactly one less. For example, ids 9 then
			// 6 give 8 > 6, so a util built from 9 and 6 is returned.
			if ((pmlist.get(i).getId() - 1) > (pmlist.get(i + 1).getId())) {
				return new PublicMessageUtil(pmlist.get(i)
						.getId(), pmlist.get(i + 1).getId());
			} else if ((i == pmlist.size() - 2)
					&& (pmlist.get(i + 1).getId() > 1)) {
				// On the last pair, with no gap found, a smallest id above 1 means older ids are
				// missing, so the range runs from it down to 0. For example, ids 5, 4, 3 give a
				// util from 3 and 0.
				return new PublicMessageUtil(pmlist.get(i + 1)
						.getId(), 0);
			}
		}
		// Reached when the ids run without gaps down to 1, or when there are fewer than two rows.
		return new PublicMessageUtil();
	}

	/**
	 * 获取得到最新消息的PublicMessageUtil
	 */
	public PublicMessageUtil getTopMessageUtil() {
		PublicMessageUtil pmu;
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		Cursor cursor = db
				.rawQuery(
						"select * from publicmessagelist order by id desc limit 1",
						new String[] {});

		// Only the id of the newest row is read. Setting nidTop to -1 makes
		// findPublicMessageByUtil fetch rows above that id.
		if (cursor.moveToFirst()) {
			pmu = new PublicMessageUtil();
			pmu.setNidTop(-1);
			pmu.setNidBottom(cursor.getInt(cursor.getColumnIndex("id")));
			
		} else {
			db.close();
			// An empty table gives a PublicMessageUtil built with its no-argument constructor,
			// with no bounds set here.
			pmu = new PublicMessageUtil();
		}

		return pmu;

	}

	public void updatePublicMessage(PublicMessage pm) {
		// 只修改点赞数目和评论数目
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		Cursor cursor = db.rawQuery(
				"select * from publicmessagelist where id=?",
				new String[] { pm.getId() + "" });
		// A row is updated only if it already exists; a message not yet cached is not inserted.
		if (cursor.moveToFirst()) {
			db.execSQL(
					"update publicmessagelist set num_good=?, num_comment=? where id=?",
					new Object[] { pm.getNum_good(), pm.getNum_comment(),
							pm.getId() });
		}
		cursor.close();
		db.close();
	}

	public int getLastShowedMessageNum() {
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from publicmessagenum",
				new String[] {});
		int result = 0;
		// Reads num from the first row; an empty table gives 0.
		if (cursor.moveToFirst()) {
			result = cursor.getInt(cursor.getColumnIndex("num"));
		} else {
			db.close();
		}
		return result;
	}

	public void setLastShowedMessageNum(int num) {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		// An UPDATE without WHERE changes every row and does nothing on an empty table, so a row
		// must already exist for the value to be saved.
		db.execSQL("update publicmessagenum set num=?", new Object[] { num });
		db.close();
	}
}
