/*
 * Package-private gateway that hands out the writable database for the chat and notice tables. It
 * keeps one helper per Context object and creates both tables when that helper is first made.
 * MessageManager reaches it only through open, always passing the application context.
 */
package com.solneren.android.athena.mina.manager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.solneren.android.athena.db.LogisticsSQLiteHelper;

/**
 * 聊天记录表和通知表，建在 athena.db（LogisticsSQLiteHelper）中，与 DtTable 并存。
 * 表用 "if not exists" 建立，不随数据库版本升级而删除。
 */
class ChatDatabase {
	/** 聊天记录，_id 即 IMMessage 的 message_id */
	static final String MESSAGE_TABLE = "im_msg_his";
	/** 通知，status 1 未读, 0 已读 */
	static final String NOTICE_TABLE = "im_notice";

	private static final String CREATE_MESSAGE = "create table if not exists " + MESSAGE_TABLE
			+ " (_id integer primary key autoincrement, msg_from text, fromname text, content text,"
			+ " time text, type integer, msgIdOnServer integer, msg_status integer,"
			+ " msgType integer, ifshowtime integer)";
	private static final String CREATE_NOTICE = "create table if not exists " + NOTICE_TABLE
			+ " (_id integer primary key autoincrement, title text, notice_type integer,"
			+ " content text, notice_from text, status integer, notice_time text)";

	private static LogisticsSQLiteHelper helper;
	private static Context appContext;

	/**
	 * 打开数据库（每个应用一个连接），第一次打开时建表
	 */
	static synchronized SQLiteDatabase open(Context context) {
		// The context check is by reference, so a different Context object closes the old helper
		// and opens a new one; passing the application context every time keeps a single helper.
		if (helper == null || appContext != context) {
			if (helper != null) {
				helper.close();
			}
			helper = new LogisticsSQLiteHelper(context);
			appContext = context;
			SQLiteDatabase db = helper.getWritableDatabase();
			// Runs for every new helper; "if not exists" makes repeating it harmless.
			db.execSQL(CREATE_MESSAGE);
			db.execSQL(CREATE_NOTICE);
		}
		// SQLiteOpenHelper returns its already-open database here rather than a second connection.
		return helper.getWritableDatabase();
	}
}
