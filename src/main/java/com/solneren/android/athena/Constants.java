/*
 * Plain static fields shared across screens; nothing persists them, so they return to their
 * defaults when the process restarts.
 */
package com.solneren.android.athena;

/**
 * 应用中共用的状态
 */
public class Constants {
	/** 大于0时丢弃下一次网络请求的结果（等待框被取消） */
	public static int ifCancelProgress = 0;
	/** 从主页按返回键回到登录页 */
	public static boolean isMainReturn = false;
	/** 屏幕宽高（像素） */
	public static int displayWidth;
	public static int displayHeight;
}
