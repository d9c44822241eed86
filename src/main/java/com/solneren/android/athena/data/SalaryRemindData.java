/*
 * Plain holder for one maturity reminder. Only customerId and days are numbers; investAmt and
 * endDate stay text. An unset days reads as 0, the same as maturing today.
 */
package com.solneren.android.athena.data;

/**
 * 投资到期提醒：在提醒天数内到期的一笔投资（manageraccount/creditList的一项）。
 */
public class SalaryRemindData {
	private long customerId;	//客户ID
	private String name;	//客户姓名
	private String mobile;	//手机号，也是聊天账号
	private String productName;	//产品名称
	private String investAmt;	//投资金额
	private String endDate;	//到期日期，yyyy-MM-dd
	private int days;	//距到期天数，0为今天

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

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getInvestAmt() {
		return investAmt;
	}

	public void setInvestAmt(String investAmt) {
		this.investAmt = investAmt;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public int getDays() {
		return days;
	}

	public void setDays(int days) {
		this.days = days;
	}
}
