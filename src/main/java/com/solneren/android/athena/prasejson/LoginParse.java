/*
 * Fills the public fields from one JSON login response in a single pass, and callers read status
 * first and then the other fields.
 */
package com.solneren.android.athena.prasejson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析登录接口（manageraccount/login）。status 0 成功，-10 需要短信验证码，其他为失败，
 * 失败时只有status和respDesc，账号各项只在成功时读取。
 */
public class LoginParse {
	//成功
	private static final String JSON_STATUS = "status";
	//返回提示语
	private static final String JSON_RESPDESC = "respDesc";

	private static final String JSON_ID = "id";                         //业务经理ID
	private static final String JSON_NAME = "name";                     //姓名
	private static final String JSON_CRM_ACCESS_FLAG = "crmAccessFlag"; //CRM权限，"0"为无
	private static final String JSON_RESET_PW = "resetPw";              //"1"为密码已被重置，须修改
	private static final String JSON_DAYS = "days";                     //距密码失效天数

	public int status;
	public String respDesc;
	public String id;
	public String name;
	public String crmAccessFlag;
	public String resetPw;
	public int days;

	public void parseResponse(String responseStr) {
		try {
			JSONObject jsonObj = new JSONObject(responseStr);
			this.status = jsonObj.getInt(JSON_STATUS);
			this.respDesc = jsonObj.getString(JSON_RESPDESC);
			// For -10 and any failure status, id, name, crmAccessFlag, resetPw and days keep
			// whatever they held before, which is null or 0 on a fresh instance.
			if (this.status == 0) {
				this.id = jsonObj.getString(JSON_ID);
				this.name = jsonObj.getString(JSON_NAME);
				this.crmAccessFlag = jsonObj.getString(JSON_CRM_ACCESS_FLAG);
				this.resetPw = jsonObj.getString(JSON_RESET_PW);
				this.days = jsonObj.getInt(JSON_DAYS);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
