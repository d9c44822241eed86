/*
 * Plain holder for one birthday reminder, set and read through getters and setters. birthday stays
 * a string and days is not range-checked, so an unset days reads as 0, the same as a birthday
 * today.
 */
package com.solneren.android.athena.data;

/**
 * 生日提醒：生日在提醒天数内的一位客户（manageraccount/birthList的一项）。
 */
public class BrithRemindData {
	private long customerId;	//客户ID
	private String name;	//客户姓名
	private String mobile;	//手机号，也是聊天账号
	private String birthday;	//生日，MM-dd
	private int days;	//距生日天数，0为今天

	public long getCustomerId() {
		return customerId;
	}

	public void setCustomerId(long customerId) {
		this.customerId = customerId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public int getDays() {
		return days;
	}

	public void setDays(int days) {
		this.days = days;
	}
}
