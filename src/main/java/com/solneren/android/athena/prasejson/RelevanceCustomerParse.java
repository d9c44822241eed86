/*
 * Reads a JSON reply's status code and message into public fields that callers read after
 * parseResponse.
 */
package com.solneren.android.athena.prasejson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析关联客户接口
 *
 */
public class RelevanceCustomerParse {
	//成功
	private static final String JSON_STATUS = "status";
	//返回提示语
	private static final String JSON_RESPDESC = "respDesc";

	public int status;
	public String respDesc;
	
	
	public void parseResponse(String responseStr){
		try {
			JSONObject jsonObj = new JSONObject(responseStr);
			this.status=jsonObj.getInt(JSON_STATUS);
			this.respDesc = jsonObj.getString(JSON_RESPDESC);
		} catch (JSONException e) {
			// Errors are only logged; fields not yet assigned keep earlier values.
			e.printStackTrace();
		}
	}
}
