/*
 * Mutable holder for one investment line. Amounts, rates and dates stay text exactly as set, so
 * any arithmetic or date comparison needs parsing by the caller. investId defaults to 0 and the
 * string fields stay null until their setters run.
 */
package com.solneren.android.athena.data;

/**
 * 客户的一笔投资（manageraccount/getCustomerAsset的investInfos一项），金额、收益率、日期均为后台给出的文字。
 */
public class CustomerSalaryDetailData {
	private long investId;	//投资产品编号
	private String investCode;	//产品代码
	private String productName;	//产品名称
	private String investAmt;	//投资金额
	private String investProfit;	//预期利润
	/**
	 * Kept as text; no number format is enforced here.
	 */
	private String yearIrr;	//年化收益率
	private String startDate;	//起始日期
	private String endDate;	//到期日期
	private String status;	//状态，含"已回款"即已结束

	public void setInvestId(long investId) {
		this.investId = investId;
	}

	public void setInvestCode(String investCode) {
		this.investCode = investCode;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public void setInvestAmt(String investAmt) {
		this.investAmt = investAmt;
	}

	public void setInvestProfit(String investProfit) {
		this.investProfit = investProfit;
	}

	public String getYearIrr() {
		return yearIrr;
	}

	public void setYearIrr(String yearIrr) {
		this.yearIrr = yearIrr;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
