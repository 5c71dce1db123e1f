/*
 * Reads and writes small persistent settings through Android SharedPreferences, keeping each group
 * in its own private preferences file named by a fixed string or built from an id. Every method
 * opens its file by name from the stored Context, so nothing is cached between calls and a getter
 * sees the last committed write. Setters use commit, which writes synchronously and whose boolean
 * result is ignored. Getters return a fixed default when the key was never written.
 */
package com.drataro.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

/**
 * 用于所有数据保存的SharedPreferences类。 为了程序的美观， 使用下标0,1,2,3来简单表示所需要保存的信息。 这些信息保存在几个简单的xml文件中。
 * 
 * 每次编写一个文件，就用一个方法写出。 每次修改一个文件，需要同步修改所有相关的方法。
 * 
 * 这些数据需要长期保存。
 * 
 */
public class PreferencesService {
	/**
	 * Used only to open preference files; it is held for the lifetime of this object.
	 */
	private Context context;

	public PreferencesService(Context ctx) {
		context = ctx;
	}

	/**
	 * 0 gender.xml 保存性别的数据。
	 */
	public void saveGenderMessage(boolean type) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("gender", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("gender", type);
		editor.commit();
	}

	public boolean getGenderMessage() {
		SharedPreferences sharedPreferences = context.getSharedPreferences("gender", Context.MODE_PRIVATE);
		// An unset gender reads as true.
		return sharedPreferences.getBoolean("gender", true);
	}

	/**
	 * 1 messageid.xml 保存当前下拉框以及全局下拉框的最新以及最老的系统消息id,这样每次下拉执行的 联网更新操作将获取更新的系统消息。
	 */
	public void setNewestMessageId(int id) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("messageid", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("newestmessageid", id);
		editor.commit();
	}

	/**
	 * 获取最新的id
	 * 
	 */
	public int getNewestMessageId() {
		SharedPreferences sharedPreferences = context.getSharedPreferences("messageid", Context.MODE_PRIVATE);
		// -1 means no newest id has been stored yet; the oldest id uses the same default.
		return sharedPreferences.getInt("newestmessageid", -1);
	}

	public void setOldestMessageId(int id) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("messageid", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("oldestmessageid", id);
		editor.commit();
	}

	public int getOldestMessageId() {
		SharedPreferences sharedPreferences = context.getSharedPreferences("messageid", Context.MODE_PRIVATE);
		return sharedPreferences.getInt("oldestmessageid", -1);
	}

	/**
	 * 2 id.xml 这里保存用户的登录信息。 密码以base64保存
	 */
	public int getLoginId() {
		SharedPreferences sp = context.getSharedPreferences("id", Context.MODE_PRIVATE);
		// The id is stored as a string and parsed back here. With nothing stored, the default "-1"
		// yields -1. Only setLoginId writes this key, always from an int, so values it wrote
		// always parse.
		return Integer.valueOf(sp.getString("loginid", "-1"));
	}

	public String getLoginEmail() {
		SharedPreferences sp = context.getSharedPreferences("id", Context.MODE_PRIVATE);
		return sp.getString("loginemail", null);
	}

	public String getLoginPasswd() {

		SharedPreferences sp = context.getSharedPreferences("id", Context.MODE_PRIVATE);
		// The password is kept under the key logintime, and setLoginPasswd writes the same key;
		// the two must stay in step.
		String passwd_result = sp.getString("logintime", null);
		if (passwd_result != null) {
			// Decoding reverses the Base64 encoding done by setLoginPasswd, and both sides use the
			// platform default charset for the byte conversion.
			return new String(Base64.decode(passwd_result.getBytes(), Base64.DEFAULT));
		}
		return null;
	}

	public void setLoginId(int id) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("id", Context.MODE_PRIVATE);
		SharedPreferences.Editor Editor = sharedPreferences.edit();
		Editor.putString("loginid", id + "");
		Editor.commit();
	}

	public void setLoginEmail(String email) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("id", Context.MODE_PRIVATE);
		SharedPreferences.Editor Editor = sharedPreferences.edit();
		Editor.putString("loginemail", email);
		Editor.commit();
	}

	public void setLoginPasswd(String passwd) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("id", Context.MODE_PRIVATE);
		SharedPreferences.Editor Editor = sharedPreferences.edit();
		// passwd must not be null, because getBytes is called on it.
		Editor.putString("logintime", Base64.encodeToString(passwd.getBytes(), Base64.DEFAULT));
		Editor.commit();
	}

	/**
	 * 4 chat.xml
	 * 
	 * 这里保存最近的一次聊天id
	 */
	public void setRecentChat(String id) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("chat", Context.MODE_PRIVATE);
		SharedPreferences.Editor Editor = sharedPreferences.edit();
		Editor.putString("chatid", id);
		Editor.commit();
	}

	public String getRecentChat() {
		SharedPreferences sharedPreferences = context.getSharedPreferences("chat", Context.MODE_PRIVATE);
		// The default is the four-letter string "null", not a null reference, so callers must
		// compare against that text to detect that no chat was stored.
		return sharedPreferences.getString("chatid", "null");
	}

	/**
	 * 5. 以id命名的xml
	 * 
	 * 这里保存每个id的tin的参数。
	 */
	public void setTin(int id, long tin) {
		// Each id gets its own preferences file named by its decimal form; for example, id 42 uses
		// the file "42", which holds both the tin and tatin keys.
		SharedPreferences sharedPreferences = context.getSharedPreferences(id + "", Context.MODE_PRIVATE);
		SharedPreferences.Editor Editor = sharedPreferences.edit();
		Editor.putLong("tin", tin);
		Editor.commit();
	}

	public long getTin(int id) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(id + "", Context.MODE_PRIVATE);
		return sharedPreferences.getLong("tin", -1);
	}

	public void setTaTin(int id, long tatin) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(id + "", Context.MODE_PRIVATE);
		SharedPreferences.Editor Editor = sharedPreferences.edit();
		Editor.putLong("tatin", tatin);
		Editor.commit();
	}

	public long getTaTin(int id) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(id + "", Context.MODE_PRIVATE);
		return sharedPreferences.getLong("tatin", -1);
	}

	/**
	 * 6. id.xml
	 * 
	 * 这里保存是否直接登录的选项。
	 */
	public void setDirectLogin(boolean flag) {
		// Stored in the same id file as the login id, email and password.
		SharedPreferences sharedPreferences = context.getSharedPreferences("id", Context.MODE_PRIVATE);
		SharedPreferences.Editor Editor = sharedPreferences.edit();
		Editor.putBoolean("directlogin", flag);
		Editor.commit();
	}

	public boolean isDirectLogin() {
		SharedPreferences sharedPreferences = context.getSharedPreferences("id", Context.MODE_PRIVATE);
		return sharedPreferences.getBoolean("directlogin", false);
	}

	
	

	/**
	 * 7. ft.xml
	 * 
	 * 判断是否是初次登录的页面。
	 */
	
	public void setFirstTime() {
		SharedPreferences sharedPreferences = context.getSharedPreferences("ft", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("ft", false);
		editor.putString("version", "1.6.1");
		editor.commit();
	}

	public boolean isFirstTime() {
		SharedPreferences sharedPreferences = context.getSharedPreferences("ft", Context.MODE_PRIVATE);
		String str = sharedPreferences.getString("version", null);
		// Only the stored version string decides. A missing value, or any value other than the one
		// setFirstTime writes, counts as first time, so changing that string in both places makes
		// the first-time page show again.
		if (str == null || !str.equals("1.6.1")) {
			return true;
		}
		return false;
	}

	
	/**
	 * 8. 
	 * 
	 * 保存上一次的时间。
	 */
	public long getLastChatTime(int id) {
		// The file name appends the id; for example, id 7 reads lastchattime7. -1 means no time is
		// stored, and setChatTime writes the same file and key.
		SharedPreferences sharedPreferences = context.getSharedPreferences("lastchattime"+id, Context.MODE_PRIVATE);
		return sharedPreferences.getLong("lastchattime",-1);
	}
	public void setChatTime(int id, long timeMillis) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("lastchattime"+id, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putLong("lastchattime", timeMillis);
		editor.commit();
		
	}
}
