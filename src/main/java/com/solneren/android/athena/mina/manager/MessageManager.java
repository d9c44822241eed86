/*
 * Stores chat messages in the shared SQLite table and reads them back as IMMessage and
 * ChartHisBean lists. Every call reaches the database through ChatDatabase.open with the
 * application context the singleton holds. Rows are ordered by the fixed-format time string and
 * then _id, matching IMMessage.compareTo, and the queries return the newest rows first.
 */
package com.solneren.android.athena.mina.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garnoro.jinlusupport.chat.IMMessage;
import com.solneren.android.athena.mina.data.ChartHisBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天记录的保存、分页查询、状态修改和删除
 * msg_from 是聊天对象（收到的消息为发送人，发出的消息为接收人）
 */
public class MessageManager {
	private static final String TABLE = ChatDatabase.MESSAGE_TABLE;
	private static MessageManager messageManager;
	private Context context;

	private MessageManager(Context context) {
		this.context = context;
	}

	/** 每个应用一个实例（只保存 ApplicationContext，不持有界面） */
	public static synchronized MessageManager getInstance(Context context) {
		Context app = context.getApplicationContext();
		// A new instance is made only when a different application context object is passed.
		if (messageManager == null || messageManager.context != app) {
			messageManager = new MessageManager(app);
		}
		return messageManager;
	}

	/**
	 * Fetched on every call rather than cached, so a helper that ChatDatabase has replaced is
	 * always used.
	 */
	private SQLiteDatabase db() {
		return ChatDatabase.open(context);
	}

	/**
	 * 保存一条消息
	 * @return 新记录的 id，失败时为 -1
	 */
	public long saveIMMessage(IMMessage message) {
		// message_id is not written; the table assigns _id, and insert returns it.
		ContentValues cv = new ContentValues();
		cv.put("msg_from", message.getFrom());
		cv.put("fromname", message.getFromname());
		cv.put("content", message.getContent());
		cv.put("time", message.getTime());
		cv.put("type", message.getType());
		cv.put("msgIdOnServer", message.getMsgIdOnServer());
		cv.put("msg_status", message.getMsg_status());
		cv.put("msgType", message.getMsgType());
		cv.put("ifshowtime", message.getIfshowtime() ? 1 : 0);
		// insert returns -1 instead of throwing when the row cannot be written.
		return db().insert(TABLE, null, cv);
	}

	/**
	 * 最后插入的消息的 id（聊天记录表发出过的最大 id），没有时为 -1
	 */
	public int selectLastInsertId() {
		// sqlite_sequence exists because the table uses AUTOINCREMENT; seq is the highest _id ever
		// issued and does not go down when rows are deleted.
		Cursor cursor = db().rawQuery("select seq from sqlite_sequence where name=?",
				new String[] { TABLE });
		try {
			// Before the first insert the table has no sequence row, so the result is -1.
			return cursor.moveToFirst() ? cursor.getInt(0) : -1;
		} finally {
			cursor.close();
		}
	}

	/** 替换消息内容（文件消息的路径#文件id） */
	public void updateFileId(int messageId, String content) {
		ContentValues cv = new ContentValues();
		cv.put("content", content);
		// Rows are matched by _id, which is IMMessage.message_id; an unknown id updates nothing.
		db().update(TABLE, cv, "_id=?", new String[] { String.valueOf(messageId) });
	}

	/** 文件发送状态（2 发送失败） */
	public void updateFileState(int messageId, int status) {
		// Delegates to updateStatus like updateMsgStatus; the two differ only in name.
		updateStatus(String.valueOf(messageId), status);
	}

	/** 发送状态（2 发送失败, 3 重发） */
	public void updateMsgStatus(int messageId, int status) {
		updateStatus(String.valueOf(messageId), status);
	}

	/** 消息状态（语音 0 未读, 1 已读） */
	public void updateStatus(String messageId, int status) {
		ContentValues cv = new ContentValues();
		cv.put("msg_status", status);
		// Only msg_status changes; an id with no row changes nothing.
		db().update(TABLE, cv, "_id=?", new String[] { messageId });
	}

	/**
	 * 与某人的聊天记录，一页 pageSize 条，从最新的往前。
	 * pageNum 从 1 开始，0 与 1 相同（都是最新的一页）；
	 * skip 为打开聊天界面后新收到的条数，这些已在界面上，翻页时跳过。
	 */
	public List<IMMessage> getMessageListByFrom(String from, int pageNum, int pageSize, int skip) {
		// Page numbers below 1 clamp to 1.
		int page = pageNum < 1 ? 1 : pageNum;
		// Example: pageNum 2, pageSize 20 and skip 3 give offset 23, which returns rows 24 to 43
		// counting from the newest.
		int offset = (page - 1) * pageSize + skip;
		List<IMMessage> list = new ArrayList<IMMessage>();
		// The page comes back newest first; a view that shows the oldest at the top has to reverse
		// it or sort it with compareTo.
		Cursor cursor = db().rawQuery("select * from " + TABLE
				+ " where msg_from=? order by time desc, _id desc limit ? offset ?",
				new String[] { from, String.valueOf(pageSize), String.valueOf(offset) });
		try {
			while (cursor.moveToNext()) {
				IMMessage message = new IMMessage();
				message.setMessage_id(cursor.getInt(cursor.getColumnIndex("_id")));
				message.setFrom(cursor.getString(cursor.getColumnIndex("msg_from")));
				message.setFromname(cursor.getString(cursor.getColumnIndex("fromname")));
				message.setContent(cursor.getString(cursor.getColumnIndex("content")));
				message.setTime(cursor.getString(cursor.getColumnIndex("time")));
				message.setType(cursor.getInt(cursor.getColumnIndex("type")));
				message.setMsgIdOnServer(cursor.getLong(cursor.getColumnIndex("msgIdOnServer")));
				message.setMsg_status(cursor.getInt(cursor.getColumnIndex("msg_status")));
				message.setMsgType(cursor.getInt(cursor.getColumnIndex("msgType")));
				// saveIMMessage stores this flag as 1 or 0.
				message.setIfshowtime(cursor.getInt(cursor.getColumnIndex("ifshowtime")) == 1);
				list.add(message);
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	/**
	 * 删除与某人的聊天记录和他的会话通知
	 */
	public void delChatHisWithSb(String from) {
		SQLiteDatabase db = db();
		// Removes the contact's messages, then every notice whose notice_from equals the same
		// value.
		db.delete(TABLE, "msg_from=?", new String[] { from });
		db.delete(ChatDatabase.NOTICE_TABLE, "notice_from=?", new String[] { from });
	}

	/**
	 * 最近联系人：每人最后一条消息和未读通知数，最近的在前
	 */
	public List<ChartHisBean> getRecentContactsWithLastMsg() {
		List<ChartHisBean> list = new ArrayList<ChartHisBean>();
		// For each msg_from, the inner subquery picks the single latest row by time and then _id,
		// and the outer row is kept only if it is that row, so each contact appears once. The
		// unread count comes from notices with status 1, not from msg_status, so a contact with no
		// such notices gets 0. Contacts are then sorted by their latest message, newest first.
		Cursor cursor = db().rawQuery("select m.msg_from, m.fromname, m.content, m.time,"
				+ " (select count(*) from " + ChatDatabase.NOTICE_TABLE
				+ " n where n.notice_from = m.msg_from and n.status = 1)"
				+ " from " + TABLE + " m where m._id = (select l._id from " + TABLE
				+ " l where l.msg_from = m.msg_from order by l.time desc, l._id desc limit 1)"
				+ " order by m.time desc, m._id desc", null);
		try {
			while (cursor.moveToNext()) {
				ChartHisBean bean = new ChartHisBean();
				// Columns are read by position, in the select order: contact, name, content, time,
				// unread count.
				bean.setFrom(cursor.getString(0));
				bean.setName(cursor.getString(1));
				bean.setContent(cursor.getString(2));
				bean.setNoticeTime(cursor.getString(3));
				bean.setNoticeSum(cursor.getInt(4));
				list.add(bean);
			}
		} finally {
			cursor.close();
		}
		return list;
	}
}
