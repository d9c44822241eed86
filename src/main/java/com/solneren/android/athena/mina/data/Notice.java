/*
 * Parcelable bean for one notification, with fields that match the notice table columns.
 * MessageManager counts a sender's rows with status 1 as unread, and deletes them together with
 * that sender's chat history.
 */
package com.solneren.android.athena.mina.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 通知（会话通知 noticeType 3）
 * status: 1 未读, 0 已读
 */
public class Notice implements Parcelable {

	private String title;
	private int noticeType;
	private String content;
	private String from;
	private int status;
	private String noticeTime;

	public Notice() {
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getNoticeType() {
		return noticeType;
	}

	public void setNoticeType(int noticeType) {
		this.noticeType = noticeType;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getNoticeTime() {
		return noticeTime;
	}

	public void setNoticeTime(String noticeTime) {
		this.noticeTime = noticeTime;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// createFromParcel must read in exactly this order; strings and ints are interleaved, so
		// swapping two fields would misread data rather than fail.
		dest.writeString(title);
		dest.writeInt(noticeType);
		dest.writeString(content);
		dest.writeString(from);
		dest.writeInt(status);
		dest.writeString(noticeTime);
	}

	/**
	 * Rebuilds a notice by reading the fields in the written order into a fresh instance.
	 */
	public static final Parcelable.Creator<Notice> CREATOR = new Parcelable.Creator<Notice>() {
		@Override
		public Notice createFromParcel(Parcel source) {
			Notice notice = new Notice();
			notice.title = source.readString();
			notice.noticeType = source.readInt();
			notice.content = source.readString();
			notice.from = source.readString();
			notice.status = source.readInt();
			notice.noticeTime = source.readString();
			return notice;
		}

		@Override
		public Notice[] newArray(int size) {
			return new Notice[size];
		}
	};
}
