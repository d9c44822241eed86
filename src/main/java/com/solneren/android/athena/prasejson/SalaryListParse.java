/*
 * Reads one page of investment maturity reminders from a JSON response. It reads status and
 * respDesc, then, for status 0, maps every remindList entry field by field into a
 * SalaryRemindData. Entries go into a local list that replaces remindLists only after the whole
 * array is read.
 */
package com.solneren.android.athena.prasejson;

import com.solneren.android.athena.data.SalaryRemindData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析投资到期提醒列表（manageraccount/creditList）的一页。每次成功解析都换一个新的
 * remindLists，调用方可以保留上一页的列表。
 */
public class SalaryListParse {
	//成功
	private static final String JSON_STATUS = "status";
	//返回提示语
	private static final String JSON_RESPDESC = "respDesc";

	private static final String JSON_REMIND_LIST = "remindList";   //提醒列表
	private static final String JSON_CUSTOMER_ID = "customerId";   //客户ID
	private static final String JSON_NAME = "name";                //客户姓名
	private static final String JSON_MOBILE = "mobile";            //手机号
	private static final String JSON_PRODUCT_NAME = "productName"; //产品名称
	private static final String JSON_INVEST_AMT = "investAmt";     //投资金额
	private static final String JSON_END_DATE = "endDate";         //到期日期
	private static final String JSON_DAYS = "days";                //距到期天数

	public int status;
	public String respDesc;
	public List<SalaryRemindData> remindLists = new ArrayList<SalaryRemindData>();

	public void parseResponse(String responseStr) {
		try {
			JSONObject jsonObj = new JSONObject(responseStr);
			this.status = jsonObj.getInt(JSON_STATUS);
			this.respDesc = jsonObj.getString(JSON_RESPDESC);
			// A nonzero status leaves remindLists as it was, so the caller sees the previous page
			// rather than an empty list.
			if (this.status != 0) {
				return;
			}
			JSONArray list = jsonObj.getJSONArray(JSON_REMIND_LIST);
			List<SalaryRemindData> lists = new ArrayList<SalaryRemindData>();
			for (int i = 0; i < list.length(); i++) {
				JSONObject temp = list.getJSONObject(i);
				SalaryRemindData data = new SalaryRemindData();
				data.setCustomerId(temp.getLong(JSON_CUSTOMER_ID));
				data.setName(temp.getString(JSON_NAME));
				data.setMobile(temp.getString(JSON_MOBILE));
				data.setProductName(temp.getString(JSON_PRODUCT_NAME));
				// The amount is kept as a string, and no number is built from it here.
				data.setInvestAmt(temp.getString(JSON_INVEST_AMT));
				data.setEndDate(temp.getString(JSON_END_DATE));
				data.setDays(temp.getInt(JSON_DAYS));
				lists.add(data);
			}
			// Reached only when every entry parsed. One bad entry throws before this line, and the
			// partial list is dropped.
			this.remindLists = lists;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
