/*
 * Reads a JSON reply's status, message, invested amount and expected return into public fields for
 * callers to read after parseResponse.
 */
package com.solneren.android.athena.prasejson;

import org.json.JSONException;
import org.json.JSONObject;

public class GetAllInvestParse {

      public static  int ISSUC_SUCC = 1;

      public static  int ISSUC_FAILED = 0;
	//成功
	public static final String JSON_STATUS = "status";
	//返回提示语
	public static final String JSON_RESPDESC = "respDesc";

	public static final String JSON_AMT = "amt";                //投资额

	public static final String JSON_PREMONTH = "preMonth";      //预期收益
	
	
    public int status;
    public String respDesc;
    /**
     * Amount and expected return stay strings; no numeric parsing is done.
     */
    public String amt;
    public String preMonth;


	public void parseResponse(String responseStr) {
		try {
			JSONObject jsonObj = new JSONObject(responseStr);
			this.status = jsonObj.getInt(JSON_STATUS);
			this.respDesc = jsonObj.getString(JSON_RESPDESC);
			this.amt = jsonObj.getString(JSON_AMT);
			this.preMonth = jsonObj.getString(JSON_PREMONTH);
			

		} catch (JSONException e) {
			// Errors are only logged; unreached fields keep earlier values.
			e.printStackTrace();
		}
	}

}
