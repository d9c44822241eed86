package com.solneren.android.athena.mina;

/**
 * 聊天状态
 */
public class Constant {
	/** 聊天界面是否打开 */
	public static boolean CHATINGRUN = false;
	/** 正在聊天的对象（用户名），没有时为"" */
	public static String CHATJID = "";
}
