/*
 * Lists salary reminders page by page, ten per request. On creation it reads the total page count
 * from the Intent. getListData then sends the stored user id, the page number and the finance-day
 * setting from RemindSettingActivity to manageraccount/creditList on a worker thread. The parsed
 * page goes through mHandler to fetchListData, which either shows the no-data view or appends the
 * page to the adapter. MyScrollListener asks for the next page when the list reaches its end,
 * gated by isLoading and mTotalPage.
 */
package com.solneren.android.athena.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solneren.android.athena.ActivityManageApplication;
import com.solneren.android.athena.AppLog;
import com.solneren.android.athena.R;
import com.solneren.android.athena.Utils;
import com.solneren.android.athena.data.SalaryRemindData;
import com.solneren.android.athena.httpconnection.HttpUtil;
import com.solneren.android.athena.prasejson.SalaryListParse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("WorldWriteableFiles")
public class SalaryRemindListActivity extends Activity {
	private ListView listView;
	private Button backBtn;
	private TextView noDataRemind, remindHead;
	private Context mContext;
	private List<SalaryRemindData> listData = new ArrayList<SalaryRemindData>();
	private SalaryRemindListAdapter remindListAdapter = null;
	private SalaryListParse salaryListParse = new SalaryListParse();
	
	/**
	 * A 1-based page number sent as pageNo. Only the scroll listener advances it.
	 */
	private int mCurrentPage = 1;
	
	/**
	 * Comes from the "totalPageNum" extra and is 0 when absent. In that case 1 + 1 <= 0 is false,
	 * so no page after the first is fetched.
	 */
	private int mTotalPage;
	/**
	 * Starts true so that scroll callbacks before the first response load nothing. It is set true
	 * again for each request and cleared only in fetchListData.
	 */
	private boolean isLoading = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityManageApplication.getInstance().setCurContext(this);
		mTotalPage = this.getIntent().getIntExtra("totalPageNum", 0);
		mContext = this;
		AppLog.i("totalpage", "totalPage:" + mTotalPage);
		setContentView(R.layout.remind_list);
		initContentView();
		initAdapter();
		getListData();
		ActivityManageApplication.getInstance().addActivity(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	public void initAdapter() {
		if (listData.size() > 0) {
			listData.clear();
		}
		remindListAdapter = new SalaryRemindListAdapter(this, listData, false, R.layout.salary_remind_list_adapter);
		listView.setAdapter(remindListAdapter);
	}
	
	public void initContentView() {
		noDataRemind = (TextView) findViewById(R.id.nodata);
		remindHead = (TextView) findViewById(R.id.remind_head);
		remindHead.setText(getString(R.string.salary_remind_list));
		listView = (ListView) findViewById(R.id.remindlist);
		listView.setOnScrollListener(new MyScrollListener());
		backBtn = (Button) findViewById(R.id.backbtn);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private String userId;
	private JSONObject params;
	private String responseStr;
	
	/**
	 * Builds the request for mCurrentPage, shows the loading dialog, then runs the request on a
	 * new thread. The thread reports a code to mHandler: 16 when parsing gives status 0, 17 for
	 * any other status, and 24 for a null or empty body.
	 */
	public void getListData() {
		isLoading = true;
		SharedPreferences sp = this.getSharedPreferences("userxml", Context.MODE_PRIVATE);
		// When no id has been stored, this is "", and the request is sent with an empty id.
		userId = sp.getString("id", "");
		try {
			listData = new ArrayList<SalaryRemindData>();
			params = new JSONObject();
			params.put("id", userId);
			params.put("pageNo", mCurrentPage);
			params.put("pageSize", 10);
			// The finance-day setting is sent so the server returns reminders matching the
			// interval the user chose in RemindSettingActivity.
			params.put("financeDay", RemindSettingActivity.getFinanceDay(mContext));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		showProgress();
		new Thread(new Runnable() {

			@Override
			public void run() {
				responseStr = HttpUtil.getContent(SalaryRemindListActivity.this, "manageraccount/creditList", params);
				AppLog.i("MainActivity", "res:" + responseStr);
				if (responseStr != null && !responseStr.equals("")) {
					salaryListParse.parseResponse(responseStr);
					if (salaryListParse.status == 0) {
						listData = salaryListParse.remindLists;
						mHandler.sendEmptyMessage(16);
					}else {
						mHandler.sendEmptyMessage(17);
					}
				} else {
					mHandler.sendEmptyMessage(24);
				}
				// The dialog is dismissed after the message has been queued, on every branch.
				dismissProgress();
			}

		}).start();
	}
	
	public void fetchListData() {
		// The no-data view replaces the list only when this page is empty and the adapter already
		// holds nothing. An empty later page simply appends nothing.
		if(salaryListParse.remindLists.size() == 0 && remindListAdapter.isEmpty()){
			listView.setVisibility(View.GONE);
			noDataRemind.setVisibility(View.VISIBLE);
		}else{
			remindListAdapter.addBriefs(salaryListParse.remindLists);
		}
		// This is the only place isLoading is cleared. After a 17 or 24 response it stays true,
		// and scrolling fetches no more pages.
		isLoading = false;
	}
	
	public Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 16:
				fetchListData();
				break;
			case 24:
				Toast.makeText(SalaryRemindListActivity.this, getString(R.string.netfail), Toast.LENGTH_LONG).show();
				listView.setVisibility(View.GONE);
				noDataRemind.setVisibility(View.VISIBLE);
				break;
			case 17:
				Toast.makeText(SalaryRemindListActivity.this, salaryListParse.respDesc, Toast.LENGTH_LONG).show();
				listView.setVisibility(View.GONE);
				noDataRemind.setVisibility(View.VISIBLE);
				break;
			}
		}

	};
	
	private Dialog mProgressDlg;
	
	private void showProgress() {
        if (mProgressDlg == null) {
            mProgressDlg = Utils.createLoadingDialog(this, "请稍候。。。");
            mProgressDlg.setCancelable(true);
            mProgressDlg.setCanceledOnTouchOutside(false);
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

	private class MyScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			boolean isBottom;

			// For example, with first=5, visible=5 and total=10, 10 >= 10 counts as the bottom. An
			// empty list (0 >= 0) also counts as the bottom.
			if (firstVisibleItem + visibleItemCount >= totalItemCount) {
				isBottom = true;
			} else {
				isBottom = false;
			}
			if(isBottom && !isLoading){
				// For example, with mTotalPage 3 and mCurrentPage already 3, 4 <= 3 fails and
				// nothing is requested.
				if(mCurrentPage+1<=mTotalPage){
					mCurrentPage++;
					// onScroll fires repeatedly, but getListData sets isLoading to true before it
					// returns. Later callbacks therefore skip until the page has been handled.
					getListData();
				}					
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}
}
