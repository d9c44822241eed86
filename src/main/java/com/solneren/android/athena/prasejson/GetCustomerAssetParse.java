/*
 * Parses a customer's asset reply. It reads the top-level status, message, customer id, yearly
 * rate, invested amount and expected profit, and turns the investInfos array into
 * CustomerSalaryDetailData entries. Each entry goes into listEnd when its status text contains 已回款
 * and into listIng otherwise. Both lists are reused, and each call clears them before refilling.
 */
package com.solneren.android.athena.prasejson;

import com.solneren.android.athena.data.CustomerSalaryDetailData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCustomerAssetParse {
    //成功
	private static final String JSON_STATUS = "status";
    //返回提示语
	private static final String JSON_RESP= "respDesc";
	private static final String JSON_YEARIRR= "yearIrr";      //年化收益率
	private static final String JSON_INVEST_AMT= "investAmt";   //投资金额
	private static final String JSON_INVEST_PROFIT = "investProfit";  //预期利润

    private static final String JSON_INVEST_INFOS= "investInfos";  
    private static final String JSON_INVEST_ID = "investId"; //投资产品编号
    private static final String JSON_INVEST_CODE = "investCode"; //产品代码
    private static final String JSON_PRODUCT_NAME = "productName";//产品名称
    private static final String JSON_START_DATE= "startDate";      //起始日期
    private static final String JSON_END_DATE= "endDate";
    
   
    
	public List<CustomerSalaryDetailData>  listIng = new ArrayList<CustomerSalaryDetailData>(); //在投中
	public List<CustomerSalaryDetailData>  listEnd = new ArrayList<CustomerSalaryDetailData>();//已结束
	
	public int status;
	public String respDesc;
	public String yearIrr;
	public String investAmt;
	public String investProfit;
	public long customerId;

	
	
	public void parseResponse(String responseStr){
		try {
			JSONObject jsonObj = new JSONObject(responseStr);
			this.status=jsonObj.getInt(JSON_STATUS);
			this.respDesc = jsonObj.getString(JSON_RESP);
			// customerId is read with a literal key; if it is absent, the rest of the reply is
			// skipped.
			this.customerId = jsonObj.getLong("customerId");
			this.yearIrr = jsonObj.getString(JSON_YEARIRR);
			this.investAmt = jsonObj.getString(JSON_INVEST_AMT);  //投资金额
			this.investProfit = jsonObj.getString(JSON_INVEST_PROFIT);  //预期利润
			
			// Fetched before the lists are cleared, so a reply lacking investInfos leaves both
			// previous lists intact.
			JSONArray investInfos = jsonObj.getJSONArray(JSON_INVEST_INFOS);  //投资详情

			if (listIng.size() > 0)
			{
			    listIng.clear();
			}
			
			if (listEnd.size() > 0)
			{
			    listEnd.clear();
			}
            
            for (int i = 0; i < investInfos.length(); i++)
            {
                CustomerSalaryDetailData temp = new CustomerSalaryDetailData(); 
                JSONObject object = investInfos.getJSONObject(i);
                temp.setEndDate(object.getString(JSON_END_DATE));
                temp.setInvestAmt(object.getString(JSON_INVEST_AMT));
                temp.setInvestCode(object.getString(JSON_INVEST_CODE));
                temp.setInvestId(object.getLong(JSON_INVEST_ID));
                temp.setInvestProfit(object.getString(JSON_INVEST_PROFIT));
                temp.setProductName(object.getString(JSON_PRODUCT_NAME));
                temp.setStartDate(object.getString(JSON_START_DATE));
                temp.setYearIrr(object.getString(JSON_YEARIRR));
                // This local status is the entry's text status and shadows the integer field; it
                // is also the value that decides which list the entry joins.
                String status = object.getString(JSON_STATUS);
                temp.setStatus(status);
                // Substring match: any status text containing 已回款 counts as finished, and every
                // other value counts as ongoing.
                if (status.contains("已回款"))
                {
                    listEnd.add(temp);
                } else
                {
                    listIng.add(temp);
                }
            }
		} catch (JSONException e) {
			// An error partway through the array is only logged; entries already sorted stay in
			// place and the rest are dropped.
			e.printStackTrace();
		}
	}
}
