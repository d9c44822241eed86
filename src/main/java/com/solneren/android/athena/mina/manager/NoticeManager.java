/*
 * Stores notices in the notice table and changes their status, using one shared instance bound to
 * the application context. getInstance creates or replaces that instance. Each write gets the
 * database from ChatDatabase.open and runs a single insert or update.
 */
package com.solneren.android.athena.mina.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.solneren.android.athena.mina.data.Notice;

/**
 * 通知的保存和状态修改
 */
public class NoticeManager {
	private static NoticeManager noticeManager;
	private Context context;

	private NoticeManager(Context context) {
		this.context = context;
	}

	/** 每个应用一个实例（只保存 ApplicationContext，不持有界面） */
	public static synchronized NoticeManager getInstance(Context context) {
		// The comparison is against the application context, so callers from any activity of the
		// app share one instance, and a new one is built only when that context differs.
		Context app = context.getApplicationContext();
		if (noticeManager == null || noticeManager.context != app) {
			noticeManager = new NoticeManager(app);
		}
		return noticeManager;
	}

	private SQLiteDatabase db() {
		return ChatDatabase.open(context);
	}

	/**
	 * 保存通知
	 * @return 新记录的 id，失败时为 -1
	 */
	public long saveNotice(Notice notice) {
		ContentValues cv = new ContentValues();
		cv.put("title", notice.getTitle());
		cv.put("notice_type", notice.getNoticeType());
		cv.put("content", notice.getContent());
		cv.put("notice_from", notice.getFrom());
		cv.put("status", notice.getStatus());
		cv.put("notice_time", notice.getNoticeTime());
		return db().insert(ChatDatabase.NOTICE_TABLE, null, cv);
	}

	/**
	 * 修改某人发来的全部通知的状态（0 已读）
	 */
	public void updateStatusByFrom(String from, int status) {
		ContentValues cv = new ContentValues();
		cv.put("status", status);
		// Every row whose notice_from equals from gets the new status, and no match changes
		// nothing.
		db().update(ChatDatabase.NOTICE_TABLE, cv, "notice_from=?", new String[] { from });
	}
}
