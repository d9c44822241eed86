/*
 * Copies status and respDesc from a JSON reply into public fields; callers read them once
 * parseResponse returns.
 */
package com.solneren.android.athena.prasejson;

import org.json.JSONException;
import org.json.JSONObject;

public class ValidateAccountParse {
//成功
public static final String JSON_STATUS = "status";
//返回提示语
public static final String JSON_RESPDESC = "respDesc";



public int status;
public String respDesc;


public void parseResponse(String responseStr) {
	try {
		JSONObject jsonObj = new JSONObject(responseStr);
		this.status = jsonObj.getInt(JSON_STATUS);
		this.respDesc = jsonObj.getString(JSON_RESPDESC);
	} catch (JSONException e) {
		// A parse error is only logged, not rethrown.
		e.printStackTrace();
	}
}
}
