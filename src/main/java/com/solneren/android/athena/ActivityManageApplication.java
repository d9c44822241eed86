/*
 * Application subclass that keeps a process-wide reference to itself plus the opened activities,
 * the current context and an update flag. getInstance returns null until onCreate has run.
 * Activities leave the list only through exit, which finishes each one and then empties the list.
 */
package com.solneren.android.athena;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.LinkedList;
import java.util.List;

/**
 * 应用程序：管理打开的界面，保存当前界面和升级状态
 */
public class ActivityManageApplication extends Application {
	private static ActivityManageApplication instance;
	private List<Activity> activityList = new LinkedList<Activity>();
	private Context curContext;
	/** 0 非升级操作, 1 升级操作 */
	private int updateState;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static ActivityManageApplication getInstance() {
		return instance;
	}

	/** 添加界面，同一界面只添加一次 */
	public void addActivity(Activity activity) {
		// Activity does not override equals, so this check is by identity.
		if (!activityList.contains(activity)) {
			activityList.add(activity);
		}
	}

	public void setCurContext(Context context) {
		curContext = context;
	}

	public Context getCurContext() {
		return curContext;
	}

	public int getUpdateState() {
		return updateState;
	}

	public void setUpdateState(int updateState) {
		this.updateState = updateState;
	}

	/** 关闭所有界面 */
	public void exit() {
		for (Activity activity : activityList) {
			activity.finish();
		}
		activityList.clear();
	}
}
