/*
 * Holds the server addresses the client calls, as string constants. Most are built by appending a
 * path to the shared base, so changing the base moves them all together. The voice, check-code and
 * system-message addresses are complete values that do not use the base.
 */
package com.drataro.network;

/**
 * All members are compile-time constants, so classes that use them keep their own copies of the
 * values and must be recompiled after a change here.
 */
public class DrataRoUrls {

	/**
	 * Every derived address appends its path with no separator, so this base must keep its
	 * trailing slash.
	 */
	public static final String DRATARO = "http://backend.example:8080/service11/";

	/** 注册地址 */
	public static final String REGISTEURL = DRATARO+"register";

	/** 登陆地址 */
	public static final String LOGINURL = DRATARO+"login1";

	/** 发表说说地址 */
	public static final String PUBLICMESSAGEURL = DRATARO+"news1";

	/** 查看自己的信息地址 */
	public static final String MYPROFILEURL = DRATARO+"myinfo";

	/** 查看他人的信息地址 */
	public static final String TAPROFILEURL = DRATARO+"tainfo";

	/** 语音上传地址 */
	public static final String UPLOADVOCIEFILE = DRATARO+"upload";

	/** 语音下载地址 */
	public static final String DOWNLOADVOICEFILE = DRATARO+"download";

	/** 请求验证码地址 */
	public static final String REQUESTCHECKCODE = DRATARO+"confirm1";

	/** 账号验证地址 */
	public static final String VERIFYACCOUNT = DRATARO+"confirm2";

	/** 邮箱验证地址 */
	public static final String VERIFYEMAIL = DRATARO+"confirm";

	/** 评论提交地址 */
	public static final String REQUESTCOMMENT = DRATARO+"comment1";

	/** 系统消息地址 */
	public static final String REQUESTSM = DRATARO+"sysmsg";

	/** 请求匹配 */
	public static final String REQUESTMATCH = DRATARO+"chat";

	/** 我的消息 */
	public static final String MYNEWS = DRATARO+"mynews";
	
	/** 注销 */
	public static final String LOGOUT = DRATARO+"logout";

	/** 反馈信息 */
	public static final String FEEDBACK = DRATARO+"fdback";

	/** 用于版本检测 */
	public static final String NEWVERSION = DRATARO+"chknew";

	/** 举报 */
	public static final String REPORT = DRATARO+"report";

	/** 找回密码 */
	public static final String FINDPASSWD = DRATARO+"findpass";

	/** 修改密码 */
	public static final String CHANGEDPASSWD = DRATARO+"chpass";

	/** 发布新消息通知 */
	public static final String NEWSNOTIFY = DRATARO+"newsnotify";

	/** 新评论通知 */
	public static final String COMNOTIFY = DRATARO+"comnotify";

	/** 语音文件目录 */
	public static final String DOWNLOAD_VOICE = "http://backend.example:8080/yugh_e34_tmpvoice/";

	/** 验证码文件目录 */
	public static final String DOWNLOAD_CHKCODE = "http://backend.example:8080/tmpchkcode/";

	/** 系统消息 */
	public static final String SYSTEMMSG_DETIAL = " http://backend.example/sysmsg.php?id=";

}
