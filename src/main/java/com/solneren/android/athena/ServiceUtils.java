/*
 * Queries Android for running services and reports whether the app is in the background; the
 * background check delegates entirely to ResponseListener.
 */
package com.solneren.android.athena;

import android.app.ActivityManager;
import android.content.Context;

import com.solneren.android.athena.mina.listener.ResponseListener;

import java.util.List;

/**
 * 服务与应用状态
 */
public class ServiceUtils {

	/**
	 * 服务是否在运行
	 * @param serviceName 服务的类名，如 "MinaConnectService"
	 */
	public static boolean isServiceRunning(Context context, String serviceName) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service rather than a capped list.
		List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo info : services) {
			// Matching is on the class name after a dot, so a service with that simple name in any
			// package counts.
			if (info.service.getClassName().endsWith("." + serviceName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 应用是否已退到后台（与聊天监听中的判断相同）
	 */
	public static boolean isApplicationBroughtToBackground(final Context context) {
		return ResponseListener.isApplicationBroughtToBackground(context);
	}
}
