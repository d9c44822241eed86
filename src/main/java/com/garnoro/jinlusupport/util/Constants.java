/*
 * Shared string keys, a file path, date patterns and integer codes, kept as static final fields so
 * other classes use one definition; the class holds no state and no behaviour.
 */
package com.garnoro.jinlusupport.util;

public class Constants {

	public static final String fileParentPath = "/Athena/file/";
	public static final String Mina_username = "mina_username";
	public static final String Mina_password = "mina_password";
	public static final String Mina_mistiming = "mina_mistiming";
	public static final String Mina_sessionid = "mina_sessionid";
	
	/**
	 * Date pattern letters; the trailing SSS adds milliseconds after a space, which is the only
	 * difference from TIME_FORMART_SECEND below.
	 */
	public static final String DATE_FORMART = "yyyy-MM-dd HH:mm:ss SSS";
	public static final String TIME_FORMART_SECEND = "yyyy-MM-dd HH:mm:ss";
	
	public static final String MY_NEWS = "my.news";
	public static final String MY_NEWS_DATE = "my.news.date";
	
	public static final String UNREAD_MSGNUM = "unread_msgnum";
	
	public static final String Mina_NEWMESSAGE = "mina_newmsg";

	/**
	 * The two user types are told apart only by these values, 0 and 1.
	 */
	public static final int TYPE_customer = 0;
	public static final int TYPE_customer_manager = 1;

	/**
	 * The codes run 41 to 46, then 49 and 50, so each value in this group is distinct.
	 */
	public static final int MINA_CHECK_ONLINE = 41;//检测在线
	public static final int MINA_LOGING = 42;//登陆中
	public static final int MINA_LOGIN_FAILD = 43;//登陆失败
	public static final int MINA_LOGIN_SUCCEED = 44;//登陆成功
	public static final int MINA_LOGOUT = 45;//注销
	public static final int MINA_LOGOUT_PASSIVE = 46;//被动注销(mina如断网或网络异常后断开服务端)
	public static final int MINA_NEWMESSAGE = 49;//新的消息
	public static final int MINA_SYS_NEWMESSAGE = 50;//新的系统消息
	
	public static final String imagetype = "[b64+image]";
	public static final String audiotype = "[b64+audio]";
	
	

}
