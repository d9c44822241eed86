/*
 * Reads one page of birthday reminders from a JSON response into public fields. It reads status
 * and respDesc first, then, only for status 0, maps every remindList entry into a BrithRemindData.
 * The page is built in a local list and assigned at the end, so a failed parse leaves the previous
 * remindLists in place.
 */
package com.solneren.android.athena.prasejson;

import com.solneren.android.athena.data.BrithRemindData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析生日提醒列表（manageraccount/birthList）的一页。每次成功解析都换一个新的remindLists，
 * 调用方可以保留上一页的列表。
 */
public class BrithListParse {
	//成功
	private static final String JSON_STATUS = "status";
	//返回提示语
	private static final String JSON_RESPDESC = "respDesc";

	private static final String JSON_REMIND_LIST = "remindList";   //提醒列表
	private static final String JSON_CUSTOMER_ID = "customerId";   //客户ID
	private static final String JSON_NAME = "name";                //客户姓名
	private static final String JSON_MOBILE = "mobile";            //手机号
	private static final String JSON_BIRTHDAY = "birthday";        //生日 MM-dd
	private static final String JSON_DAYS = "days";                //距生日天数

	public int status;
	public String respDesc;
	public List<BrithRemindData> remindLists = new ArrayList<BrithRemindData>();

	public void parseResponse(String responseStr) {
		try {
			JSONObject jsonObj = new JSONObject(responseStr);
			this.status = jsonObj.getInt(JSON_STATUS);
			this.respDesc = jsonObj.getString(JSON_RESPDESC);
			// A nonzero status returns before remindList is read, so remindLists keeps its
			// previous contents.
			if (this.status != 0) {
				return;
			}
			JSONArray list = jsonObj.getJSONArray(JSON_REMIND_LIST);
			List<BrithRemindData> lists = new ArrayList<BrithRemindData>();
			for (int i = 0; i < list.length(); i++) {
				JSONObject temp = list.getJSONObject(i);
				BrithRemindData data = new BrithRemindData();
				data.setCustomerId(temp.getLong(JSON_CUSTOMER_ID));
				data.setName(temp.getString(JSON_NAME));
				data.setMobile(temp.getString(JSON_MOBILE));
				data.setBirthday(temp.getString(JSON_BIRTHDAY));
				data.setDays(temp.getInt(JSON_DAYS));
				lists.add(data);
			}
			this.remindLists = lists;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
