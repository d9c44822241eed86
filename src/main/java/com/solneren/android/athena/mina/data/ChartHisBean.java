/*
 * Row model for the recent-contacts list. MessageManager fills from, name, content, noticeTime and
 * noticeSum from the chat and notice tables. The edit and choice flags are never read from or
 * written to the database and default to false.
 */
package com.solneren.android.athena.mina.data;

/**
 * 最近联系人：与某人的最后一条消息和未读数
 */
public class ChartHisBean {

	/** 联系人用户名 */
	private String from;
	/**
	 * Filled from the fromname column of that contact's latest message.
	 */
	private String name;
	/** 最后一条消息 */
	private String content;
	/** 未读通知数 */
	private int noticeSum;
	/** 最后一条消息的时间 "yyyy-MM-dd HH:mm:ss SSS" */
	private String noticeTime;
	/** 编辑状态（显示选择框） */
	private boolean ifEditState;
	/** 是否选中 */
	private boolean ifChoiceState;

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getNoticeSum() {
		return noticeSum;
	}

	public void setNoticeSum(int noticeSum) {
		this.noticeSum = noticeSum;
	}

	public String getNoticeTime() {
		return noticeTime;
	}

	public void setNoticeTime(String noticeTime) {
		this.noticeTime = noticeTime;
	}

	public boolean isIfEditState() {
		return ifEditState;
	}

	public void setIfEditState(boolean ifEditState) {
		this.ifEditState = ifEditState;
	}

	public boolean isIfChoiceState() {
		return ifChoiceState;
	}

	public void setIfChoiceState(boolean ifChoiceState) {
		this.ifChoiceState = ifChoiceState;
	}
}
