/*
 * Shows a paged list of birthday reminders fetched from the server. onCreate reads the total page
 * count from the launching intent, builds the views and an adapter over an empty list, then
 * requests page 1. getListData sends the JSON request on a worker thread, parses the reply into
 * the shared brithListParse and signals the UI thread through mHandler. On success the handler
 * appends that page to the adapter; otherwise it shows the empty view. The scroll listener asks
 * for the next page once the last row is visible, and isLoading with mCurrentPage and mTotalPage
 * keeps it from overlapping requests or passing the last page.
 */
package com.solneren.android.athena.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.solneren.android.athena.data.BrithRemindData;
import com.solneren.android.athena.httpconnection.HttpUtil;
import com.solneren.android.athena.prasejson.BrithListParse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BrithRemindListActivity extends Activity{
	
	private List<BrithRemindData> listData = new ArrayList<BrithRemindData>();

	private BrithRemindListAdapter remindListAdapter = null;
	private JSONObject params;
	private ListView listView;
	private TextView remindHead;
	private String responseStr;
	private Button backBtn;
	private Context mContext;
	private String userId;
	private TextView noData;
	/**
	 * Filled on the worker thread and read later on the UI thread by the handler: fetchListData
	 * uses remindLists and the error branch uses respDesc.
	 */
	private BrithListParse brithListParse = new BrithListParse();
	/**
	 * One-based page number sent as pageNo; only the scroll listener advances it.
	 */
	private int mCurrentPage = 1;
	/**
	 * Read from the intent extra "totalPageNum", default 0, in which case no page after the first
	 * is ever requested.
	 */
	private int mTotalPage;
	/**
	 * Starts true so scroll callbacks fired while the list first lays out cannot trigger a second
	 * request before page 1 arrives.
	 */
	private boolean isLoading = true;
	private Dialog mProgressDlg;
	
	/**
	 * Message codes are set by getListData: 24 for a null or empty response, 15 for a parsed reply
	 * with non-zero status, 14 for success.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 24:
				Toast.makeText(BrithRemindListActivity.this,
						getString(R.string.netfail), Toast.LENGTH_LONG).show();
				listView.setVisibility(View.GONE);
				noData.setVisibility(View.VISIBLE);
				break;
			case 15:
				Toast.makeText(BrithRemindListActivity.this,
						brithListParse.respDesc, Toast.LENGTH_LONG).show();
				listView.setVisibility(View.GONE);
				noData.setVisibility(View.VISIBLE);
				break;
			case 14:
				// Only this success path clears isLoading, so after a 24 or 15 reply scrolling
				// requests no more pages.
				fetchListData();
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		ActivityManageApplication.getInstance().setCurContext(
				BrithRemindListActivity.this);
		Intent intent = getIntent();
		// Must be read before getListData runs, since the scroll listener compares against it.
		mTotalPage = intent.getIntExtra("totalPageNum", 0);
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
		
	public void initContentView() {
		noData = (TextView) findViewById(R.id.nodata);
		remindHead = (TextView) findViewById(R.id.remind_head);
		remindHead.setText(getString(R.string.brith_remind_list));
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
	
	public void initAdapter(){
		if (listData.size() > 0) {
			listData.clear();
		}
		remindListAdapter = new BrithRemindListAdapter(BrithRemindListActivity.this, listData, false,
				R.layout.brith_remind_list_adapter);
		listView.setAdapter(remindListAdapter);
	}
	
	public void getListData() {
		// Set before the thread starts so scroll events during the request are ignored.
		isLoading = true;
		SharedPreferences preferences = getSharedPreferences("userxml",Context.MODE_PRIVATE);
        // Falls back to an empty id when nothing is stored; the request is still sent.
        this.userId = preferences.getString("id", "");
		try {
			params = new JSONObject();
			params.put("id", userId);
			params.put("pageNo", mCurrentPage);
			// Fixed page size of 10; mTotalPage must have been computed with the same size for
			// paging to line up.
			params.put("pageSize", 10);
			params.put("birthDay", RemindSettingActivity.getBirthDay(mContext));
			AppLog.i("TAG", "userId:" + userId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		showProgress();
		new Thread(new Runnable() {
			public void run() {
				// The network call runs off the UI thread; results return only through mHandler
				// messages.
				responseStr = HttpUtil.getContent(BrithRemindListActivity.this,"manageraccount/birthList", params);
				AppLog.i("MainActivity", "res:" + responseStr);
				if (responseStr == null || responseStr.equals("")) {
					mHandler.sendEmptyMessage(24);
				}else{
					brithListParse.parseResponse(responseStr);
					// Status 0 means success; any other value routes to code 15 with the parser's
					// description.
					if(brithListParse.status==0){
						listData = brithListParse.remindLists;
						mHandler.sendEmptyMessage(14);
					}else{
						mHandler.sendEmptyMessage(15);
					}
				
				}
				dismissProgress();
			}
		}).start();
	}
	
	public void fetchListData() {
		// The empty view appears only when this page is empty and nothing was loaded before; for
		// example an empty page 3 after two full pages leaves the list visible.
		if (brithListParse.remindLists.size() == 0 && remindListAdapter.isEmpty()) {
			listView.setVisibility(View.GONE);
			noData.setVisibility(View.VISIBLE);
		} else {
			remindListAdapter.addBriefs(brithListParse.remindLists);
		}
		isLoading = false;
	}
	
	private class MyScrollListener implements AbsListView.OnScrollListener {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// True when the last row is on screen, e.g. first 3 plus 8 visible is 11, which is at
			// least a total of 10; an empty list gives 0 + 0 >= 0, also true.
			boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
			if (loadMore && !isLoading) {
				// With mTotalPage 3 and mCurrentPage 3, 4 <= 3 fails and no request is made.
				if (mCurrentPage + 1 <= mTotalPage) {
					mCurrentPage++;
					getListData();
				}
			}
		}
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}
	}
	
	private void showProgress() {
        // A second call while the dialog exists does nothing, so only one loading dialog is shown.
        if (mProgressDlg == null) {
            mProgressDlg = Utils.createLoadingDialog(this, "请稍候。。。");
            mProgressDlg.setCancelable(true);
            mProgressDlg.setCanceledOnTouchOutside(false);
            mProgressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the dialog, e.g. with the back key, closes the whole screen
                    // rather than just the dialog.
                    finish();
                }
            });

            mProgressDlg.show();
        }
    }
	
    private void dismissProgress() {
        if (mProgressDlg != null) {
            mProgressDlg.dismiss();
            // Cleared so the next showProgress builds a new dialog.
            mProgressDlg = null;
        }
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown.
		return false;
	}
}
