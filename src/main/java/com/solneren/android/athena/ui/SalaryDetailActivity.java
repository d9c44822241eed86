/*
 * Shows one customer's asset details. On creation it reads the customer id, name and mobile from
 * the launching Intent, builds the views and two list adapters, then fetches data on a worker
 * thread. The worker runs the response through GetCustomerAssetParse, stores the parser's two
 * lists in the activity fields and sends a code to mHandler. On the main thread, mHandler then
 * fills the yield and capital texts and both adapters. Two tab buttons switch which list is
 * visible, and a chat button opens ChatActivity addressed to the customer's mobile.
 */
package com.solneren.android.athena.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solneren.android.athena.ActivityManageApplication;
import com.solneren.android.athena.R;
import com.solneren.android.athena.Utils;
import com.solneren.android.athena.data.CustomerSalaryDetailData;
import com.solneren.android.athena.httpconnection.HttpUtil;
import com.solneren.android.athena.prasejson.GetCustomerAssetParse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SalaryDetailActivity extends Activity {
	
	private Context mContext;
	private ListView salaryListIng, salaryListEnd;
	/**
	 * The lists first handed to the adapters in initAdapter. The worker thread later points these
	 * fields at the parser's lists, and fetchListData then appends those into the adapters.
	 */
	private List<CustomerSalaryDetailData> salaryListDataIng, salaryListDataEnd;
	private SalaryDetailListAdapter salaryDetailListAdapterIng, salaryDetailListAdapterEnd;
	/**
	 * Shared by two threads: the worker thread parses into it, and the handler later reads
	 * investProfit, investAmt and respDesc. Those reads happen only after the worker has sent its
	 * message.
	 */
	private GetCustomerAssetParse customerSalaryInfoParse = new GetCustomerAssetParse();
	private JSONObject params;
	private String responseStr;
	private Button backBtn, chatBtn;
	private long customerId;
	private TextView yeildTxt, capitalTxt, customerNameTxt;
	private Button ingSalaryBtn, endSalaryBtn;
	private LinearLayout salaryBtnPart;
	private String customerName, customerMobile;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityManageApplication.getInstance().setCurContext(this);
		ActivityManageApplication.getInstance().addActivity(this);
		mContext = this;
		// The id defaults to 0 when the extra is absent, and that value is sent as is in the
		// request.
		customerId = getIntent().getLongExtra("customer_id", 0);
		customerName = getIntent().getStringExtra("customer_name");
		customerMobile = getIntent().getStringExtra("customer_mobile");
		// This call must come before initContentView, because the findViewById calls there look up
		// views of this layout.
		setContentView(R.layout.salary_detail);
		initContentView();
		// initAdapter needs the ListViews found by initContentView. getSalaryData must run after
		// it, because fetchListData appends into the adapters created here.
		initAdapter();
		getSalaryData();
	}
	
	private void initContentView(){
		backBtn = (Button) findViewById(R.id.backbtn);
		chatBtn = (Button) findViewById(R.id.chatbtn);
		yeildTxt = (TextView) findViewById(R.id.yeild);
		capitalTxt = (TextView) findViewById(R.id.capital);
		salaryListIng = (ListView) findViewById(R.id.salary_list_ing);
		salaryListEnd = (ListView) findViewById(R.id.salary_list_end);
		ingSalaryBtn = (Button) findViewById(R.id.salary_ing);
		endSalaryBtn = (Button) findViewById(R.id.salary_end);
		salaryBtnPart = (LinearLayout) findViewById(R.id.salary_btn_part);
		customerNameTxt = (TextView) findViewById(R.id.customer_name);
		customerNameTxt.setText(customerName);
		backBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				finish();
			}
			
		});
		
		chatBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(SalaryDetailActivity.this, ChatActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("to", customerMobile);
				bundle.putString("toname", customerName);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			
		});
		
		// The Ing tab shows salaryListIng, hides salaryListEnd, and swaps the tab strip background
		// and the two text colours. The End handler below does the mirror image.
		ingSalaryBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				salaryBtnPart.setBackgroundResource(R.drawable.salary_tab);
				salaryListIng.setVisibility(View.VISIBLE);
				salaryListEnd.setVisibility(View.GONE);
				ingSalaryBtn.setTextColor(getResources().getColor(R.color.white));
				endSalaryBtn.setTextColor(getResources().getColor(R.color.blue_new));
			}
			
		});
		
		endSalaryBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				salaryBtnPart.setBackgroundResource(R.drawable.salary_tab_click);
				salaryListIng.setVisibility(View.GONE);
				salaryListEnd.setVisibility(View.VISIBLE);
				ingSalaryBtn.setTextColor(getResources().getColor(R.color.blue_new));
				endSalaryBtn.setTextColor(getResources().getColor(R.color.white));
			}
			
		});
	}
	
	private void initAdapter(){
		salaryListDataIng = new ArrayList<CustomerSalaryDetailData>();
		salaryDetailListAdapterIng = new SalaryDetailListAdapter(mContext, salaryListDataIng);
		salaryListIng.setAdapter(salaryDetailListAdapterIng);
		
		salaryListDataEnd = new ArrayList<CustomerSalaryDetailData>();
		salaryDetailListAdapterEnd = new SalaryDetailListAdapter(mContext, salaryListDataEnd);
		salaryListEnd.setAdapter(salaryDetailListAdapterEnd);
	}
	
	/**
	 * Builds the {"customerId": id} request, shows the loading dialog, then calls
	 * HttpUtil.getContent on a new thread, which returns the response body. The result is reported
	 * as a code: 67 when parsing gives status 0, 68 for any other status, and 24 for a null or
	 * empty body.
	 */
	private void getSalaryData(){
		try {
			params = new JSONObject();
			params.put("customerId", customerId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		showProgress();
		new Thread(new Runnable(){

			@Override
			public void run() {
				responseStr = HttpUtil.getContent(SalaryDetailActivity.this, "manageraccount/getCustomerAsset", params);
				if (responseStr != null && !responseStr.equals("")) {
					customerSalaryInfoParse.parseResponse(responseStr);
					if (customerSalaryInfoParse.status == 0) {
						salaryListDataIng = customerSalaryInfoParse.listIng;
						salaryListDataEnd = customerSalaryInfoParse.listEnd;
						mHandler.sendEmptyMessage(67);
					}else{
						mHandler.sendEmptyMessage(68);
					}
				}else{
					mHandler.sendEmptyMessage(24);
				}
				// The dialog is dismissed after a message has been queued, on every branch.
				dismissProgress();
			}
			
		}).start();
		
	}
	
	/**
	 * Runs on the main thread from handler case 67. It appends rather than replaces, so a second
	 * call would add the same rows again.
	 */
	private void fetchListData(){
		yeildTxt.setText(customerSalaryInfoParse.investProfit);
		capitalTxt.setText(customerSalaryInfoParse.investAmt);
		salaryDetailListAdapterIng.addBriefs(salaryListDataIng);
		salaryDetailListAdapterEnd.addBriefs(salaryListDataEnd);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private Dialog mProgressDlg;
	
	/**
	 * A non-null mProgressDlg means a dialog is already showing, so repeated calls do nothing
	 * until dismissProgress clears the field.
	 */
	private void showProgress() {
        if (mProgressDlg == null) {
            mProgressDlg = Utils.createLoadingDialog(this, "请稍候。。。");
            mProgressDlg.setCancelable(true);
            mProgressDlg.setCanceledOnTouchOutside(false);
            // Because the dialog is cancelable, pressing back cancels it, and that closes the
            // activity instead of leaving an empty screen.
            mProgressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dlg) {
                    finish();
                }
            });
            mProgressDlg.show();
        }
    }
	
	private void dismissProgress() {
        if (mProgressDlg != null) {
            mProgressDlg.dismiss();
            mProgressDlg = null;
        }
    }
	
	/**
	 * Created during construction of the activity, so it runs on the main thread's looper and
	 * handleMessage can safely update views.
	 */
	public Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 67:
				fetchListData();
				break;
			case 24:
				Toast.makeText(SalaryDetailActivity.this, getString(R.string.netfail), Toast.LENGTH_LONG).show();
				break;
			case 68:
				// respDesc is the message from the parsed response that carried a non-zero status.
				Toast.makeText(SalaryDetailActivity.this, customerSalaryInfoParse.respDesc, Toast.LENGTH_LONG).show();
				break;
			}
		}
		
	};
}
