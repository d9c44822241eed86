/*
 * Reads a JSON reply's status code and message into public fields that callers read after
 * parseResponse.
 */
package com.solneren.android.athena.prasejson;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmParse {
        //成功
	public static final String JSON_STATUS = "status";
        //返回提示语
	public static final String JSON_RESPDESC = "respDesc";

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
