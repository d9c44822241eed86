/*
 * Turns a JSON customer-list reply into a status, a message, a total count and a list of
 * CustomerInfoData objects, one for each element of the infos array. Callers invoke parseResponse
 * and then read the public fields and infoLists. The list is reused across calls and refilled each
 * time.
 */
package com.solneren.android.athena.prasejson;

import android.content.Context;

import com.solneren.android.athena.data.CustomerInfoData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerInfoParse {
    public CustomerInfoParse()
    {
        
    }
    public CustomerInfoParse(Context context)
    {
        mContext = context;
    }
    /**
     * Reused across calls: each successful read of the infos array clears it before refilling, so
     * it holds only the latest reply's customers.
     */
    public List<CustomerInfoData>  infoLists = new ArrayList<CustomerInfoData>();
    //成功
    private static final String JSON_STATUS = "status";
    //返回提示语
    private static final String JSON_RESP = "respDesc";

    private static final String JSON_COUNT = "count";       //总数
    private static final String JSON_INFOS = "infos";       //客户信息
    
    private static final String JSON_AR_ADDR_DETAIL = "arAddrDetail";  //地址
    private static final String JSON_AR_CITY = "arCity";               //城市 
    private static final String JSON_AR_COUNTY = "arCounty";           //区县
    private static final String JSON_AR_PROVINCE = "arProvince";       //省份
    private static final String JSON_CR_SEX = "crSex";                 //性别
    private static final String JSON_EMAIL = "email";                  //邮箱
    private static final String JSON_ID = "id";                        
    private static final String JSON_ID_NUM = "idnum";                 //证件号码
    private static final String JSON_ID_TYPE = "idType";               //证件类别
    private static final String JSON_IS_MEMBER = "isMember";           //是否注册
    private static final String JSON_MANAGER = "manager";              //业务经理ID
    private static final String JSON_MOBILE = "mobile";                //手机号
    private static final String JSON_NAME = "name";                    //姓名
    private static final String JSON_STATE = "state";                   //客户状态
    private static final String JSON_TYPE = "type";                    //类型

    
    public int status;  
    public String respDesc;
    /**
     * Taken from the reply's count key, not from the array length, so it can differ from
     * infoLists.size().
     */
    public int count;
    
    public Context mContext;

    public void parseResponse(String responseStr) {
        try {
            JSONObject jsonObj = new JSONObject(responseStr);
            this.status = jsonObj.getInt(JSON_STATUS);
            this.respDesc = jsonObj.getString(JSON_RESP);
            this.count = jsonObj.getInt(JSON_COUNT);
            // The array is fetched before the list is cleared, so a reply without infos leaves the
            // previous list untouched.
            JSONArray infos = jsonObj.getJSONArray(JSON_INFOS);
            if (infoLists.size() > 0)
            {
                infoLists.clear();
            }
            // Every key below is required: one missing or wrongly typed field throws, which ends
            // the loop, keeps the customers already added and drops the rest.
            for (int i = 0; i < infos.length(); i++)
            {
                JSONObject temp = infos.getJSONObject(i);
                CustomerInfoData info = new CustomerInfoData();
                info.setMobile(temp.getString(JSON_MOBILE));
                info.setArAddrDetail(temp.getString(JSON_AR_ADDR_DETAIL));
                info.setArCity(temp.getString(JSON_AR_CITY));
                info.setArCounty(temp.getString(JSON_AR_COUNTY));
                info.setArProvince(temp.getString(JSON_AR_PROVINCE));
                info.setCrSex(temp.getString(JSON_CR_SEX));
                info.setEmail(temp.getString(JSON_EMAIL));
                // id and manager are read as long values, while the other fields are read as
                // strings.
                info.setId(temp.getLong(JSON_ID));
                info.setIdNum(temp.getString(JSON_ID_NUM));
                info.setIdType(temp.getString(JSON_ID_TYPE));
                info.setIsMember(temp.getString(JSON_IS_MEMBER));
                info.setManager(temp.getLong(JSON_MANAGER));
                info.setName(temp.getString(JSON_NAME));
                info.setState(temp.getString(JSON_STATE));
                info.setType(temp.getString(JSON_TYPE));
                infoLists.add(info);
            }
        } catch (JSONException e) {
            // Failures are only logged; fields assigned before the failing key keep their new
            // values and later ones keep old ones.
            e.printStackTrace();
        }

    }
    
}
