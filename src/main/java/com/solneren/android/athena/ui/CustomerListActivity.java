/*
 * Shows the signed-in user's customers in two paged lists, normal (type 1) and deep (type 2),
 * loaded ten records at a time from the manageraccount/getCustomersByType endpoint. getListData
 * builds the request from the stored user id, the active list's page and the search text, then
 * fetches and parses the response on a worker thread. Results return to the UI thread through
 * mHandler, where code 14 calls fetchListData to push the parsed rows into the active adapter.
 * curType decides which list, page counter and page total each step uses. isLoading keeps the
 * scroll listener from asking for another page while a request is open.
 */
package com.solneren.android.athena.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solneren.android.athena.ActivityManageApplication;
import com.solneren.android.athena.Constants;
import com.solneren.android.athena.R;
import com.solneren.android.athena.Utils;
import com.solneren.android.athena.data.CustomerInfoData;
import com.solneren.android.athena.httpconnection.HttpUtil;
import com.solneren.android.athena.ownview.ClearEditText;
import com.solneren.android.athena.prasejson.CustomerInfoParse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>用户列表界面，分页显示普通用户列表和深度用户列表
 * 
 */
@SuppressLint("HandlerLeak")
public class CustomerListActivity extends Activity {

	private ClearEditText mClearEditText;
	private Button backBtn;
	private Button normalAccountBtn;
	private Button deepAccountBtn;
	private Button search;
	private ListView normalListView;
	private ListView deepListView;
	private RelativeLayout searchInput;
	private TextView searchButton;
	private TextView customerHead;//头部信息
	private TextView noData;
	
	/**
	 * Request body for the latest getListData call; it is rebuilt before each request and read by
	 * the worker thread.
	 */
	private JSONObject params;
	private String userId;
	private String responseStr;
	
	private List<CustomerInfoData> normalListData = new ArrayList<CustomerInfoData>();
	private List<CustomerInfoData> deepListData = new ArrayList<CustomerInfoData>();
	private EditText searchEdt;
	private CustomerListAdapter normalCustomerListAdapter = null;
	private CustomerListAdapter deepCustomerListAdapter = null;
	private CustomerInfoParse customerInfoParse = new CustomerInfoParse(this);	
	private Dialog mProgressDlg; //转圈动画效果
	/**
	 * Page numbers start at 1, and each list keeps its own page and total, so switching tabs does
	 * not reset the other list's paging.
	 */
	private int mNormalCurrentPage = 1;
	private int mDeepCurrentPage = 1;
	private int mNormalTotalPage;
	private int mDeepTotalPage;
	/**
	 * 1 selects the normal list and 2 the deep list; the same value is sent as the request's type.
	 */
	private int curType;	//当前显示的用户列表
	/**
	 * Set by getListData and cleared only by fetchListData; while it is true, reaching the list
	 * bottom requests nothing.
	 */
	private boolean isLoading = true;// 正在加载标志
	private String TAG = "CustomerListActivity";
	
	/**
	 * 处理post结束执行的消息
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Code 14 means the response parsed with status 0, 15 means the server answered with a
			// non-zero status (its respDesc is shown), and 24 means the response was null or
			// empty.
			switch (msg.what) {
			case 14:
				fetchListData();
				break;
			case 15:
				Toast.makeText(CustomerListActivity.this,
						customerInfoParse.respDesc,
						Toast.LENGTH_LONG).show();
				noData.setVisibility(View.VISIBLE);
				break;
			case 24:
				Toast.makeText(CustomerListActivity.this,
						getString(R.string.netfail), Toast.LENGTH_LONG).show();
				noData.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The deep list is the one requested first.
		curType = 2;
		setContentView(R.layout.customer_list);
		initContentView();
		initAdapter();
		getListData();
		ActivityManageApplication.getInstance().addActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers again on each resume and records this activity as the current context.
		ActivityManageApplication.getInstance().addActivity(this);
		ActivityManageApplication.getInstance().setCurContext(this);
	}
	
	public void initContentView() {
		searchButton = (TextView)findViewById(R.id.search_btn);
		searchEdt = (EditText)findViewById(R.id.search_edt);
		searchInput = (RelativeLayout)findViewById(R.id.search_input);
		search = (Button)findViewById(R.id.search);
		noData = (TextView)findViewById(R.id.nodata);
		backBtn = (Button)findViewById(R.id.backbtn);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		final LinearLayout accountTab = (LinearLayout)findViewById(R.id.account_tab);
		normalAccountBtn = (Button)findViewById(R.id.normal_customer);
		normalAccountBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				curType = 1;
				accountTab.setBackgroundResource(R.drawable.account_tab_click);
				normalAccountBtn.setTextColor(getResources().getColor(
						R.color.white));
				deepAccountBtn.setTextColor(getResources().getColor(
						R.color.orange));
				// Fetches only when the normal list has no rows yet; otherwise the list already
				// loaded is just shown again.
				if (normalCustomerListAdapter.isEmpty()) {
					getListData();
				} 
				normalListView.setVisibility(View.VISIBLE);
				deepListView.setVisibility(View.GONE);
			}
		});
		deepAccountBtn = (Button)findViewById(R.id.deep_customer);
		deepAccountBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				curType = 2;
				accountTab.setBackgroundResource(R.drawable.account_tab);
				normalAccountBtn.setTextColor(getResources().getColor(
						R.color.orange));
				deepAccountBtn.setTextColor(getResources().getColor(
						R.color.white));
				if(deepCustomerListAdapter.isEmpty()) {
					getListData();
				} 
				deepListView.setVisibility(View.VISIBLE);
				normalListView.setVisibility(View.GONE);
			}
		});
		// 点击客户，查看该客户的投资（两个列表相同）
		AdapterView.OnItemClickListener openInvestments = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Reads the item from whichever list was clicked, so one listener serves both
				// lists.
				CustomerInfoData customer = (CustomerInfoData) parent.getItemAtPosition(position);
				startActivity(new Intent(CustomerListActivity.this, SalaryDetailActivity.class).putExtra("customer_id", customer.getId())
						.putExtra("customer_name", customer.getName()).putExtra("customer_mobile", customer.getMobile()));
			}
		};
		normalListView = (ListView)findViewById(R.id.normal_list);
		normalListView.setOnScrollListener(new MyScrollListener());
		normalListView.setOnItemClickListener(openInvestments);
	
		deepListView = (ListView)findViewById(R.id.deep_list);
		deepListView.setOnScrollListener(new MyScrollListener());
		deepListView.setOnItemClickListener(openInvestments);
		
		searchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// A new search restarts only the visible list at page 1 and drops its rows; the
				// other list keeps its earlier results.
				if(curType == 1) {
					normalCustomerListAdapter.resetList();
					mNormalCurrentPage = 1;
				} else if (curType == 2) {
					deepCustomerListAdapter.resetList();
					mDeepCurrentPage = 1;
				}
				//根据查询条件重新更新列表
				getListData();
			}
		});
		search.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Each press toggles the search row and its icon.
				if(searchInput.getVisibility() == View.VISIBLE) {
					searchInput.setVisibility(View.GONE);
					search.setBackgroundResource(R.drawable.search_icon);
				} else {
					searchInput.setVisibility(View.VISIBLE);
					search.setBackgroundResource(R.drawable.up);
				}
				
				
			}
		});
		
		mClearEditText = (ClearEditText)findViewById(R.id.filter_edit);
		mClearEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
	}

	/**
	 * 标题栏和搜索框的高度根据屏幕高度动态变化
	 */
	public void setViewHw() {
		//重设标题bar高度
		RelativeLayout title = (RelativeLayout) findViewById(R.id.title);
		// Title height is 8% of the display height, rounded; for a height of 1000 it is (int)(80 +
		// 0.5) = 80 px, and the search row gets 6%, or 60 px.
		LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				(int)(Constants.displayHeight * 0.08f + 0.5f));
	    title.setLayoutParams(titleParams);
	    LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(
	    		RelativeLayout.LayoutParams.MATCH_PARENT, 
	    		(int)(Constants.displayHeight * 0.06f + 0.5f));
	    searchParams.setMargins(15, 15, 15, 15);
	    searchInput.setLayoutParams(searchParams);
	}

	public void initAdapter() {
		// Empties the backing lists before both adapters are built on them, type 1 for normal and
		// type 2 for deep.
		if(normalListData.size() > 0)
			normalListData.clear();
		if(deepListData.size() > 0)
			deepListData.clear();
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		normalCustomerListAdapter = new CustomerListAdapter(this, normalListData, 1);
		normalListView.setAdapter(normalCustomerListAdapter);
		deepCustomerListAdapter = new CustomerListAdapter(this, deepListData, 2);
		deepListView.setAdapter(deepCustomerListAdapter);
	}
	
	public void getListData() {
		isLoading = true;
		// When no id is stored, an empty string is sent.
		SharedPreferences sp = getSharedPreferences("userxml", MODE_PRIVATE);
		userId = sp.getString("id", "");
		try {
			params = new JSONObject();
			params.put("id", userId);
			if(curType == 1) {
				params.put("pageNo", mNormalCurrentPage);
			} else if(curType == 2) {
				params.put("pageNo", mDeepCurrentPage);
			}
			// Page size 10 must match the divisor used below to compute the page totals.
			params.put("pageSize", 10);
			// The search text filters by name; an empty field sends an empty name.
			params.put("name", searchEdt.getText().toString());
			params.put("type", curType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.showProgress();
		// The request and parsing run on a new thread, and results go back to the UI thread as
		// mHandler messages.
		new Thread(new Runnable() {
			@Override
			public void run() {
				responseStr = HttpUtil.getContent(CustomerListActivity.this,
						"manageraccount/getCustomersByType", params);
				// A null or empty body counts as a network failure (code 24).
				if (responseStr == null || responseStr.equals("")) {
					mHandler.sendEmptyMessage(24);
				} else {
					customerInfoParse.parseResponse(responseStr);
					if (customerInfoParse.status == 0) {
						if(curType == 1) {
							normalListData = customerInfoParse.infoLists;
							// Total pages is the ceiling of count / 10: a count of 23 gives 2 + 1
							// = 3 pages, 20 gives exactly 2, and 0 gives 0.
							if((customerInfoParse.count % 10) > 0) {
								mNormalTotalPage = (customerInfoParse.count / 10) + 1;
							} else {
								mNormalTotalPage = customerInfoParse.count / 10;
							}
						} else if (curType == 2) {
							deepListData  = customerInfoParse.infoLists;
							if((customerInfoParse.count % 10) > 0) {
								mDeepTotalPage = (customerInfoParse.count / 10) + 1;
							} else {
								mDeepTotalPage = customerInfoParse.count / 10;
							}
						}
						mHandler.sendEmptyMessage(14);
					} else if(customerInfoParse.status != 0) {
						mHandler.sendEmptyMessage(15);
					}
				}
				// Runs after every outcome, so the loading dialog closes on success and on
				// failure.
				dismissProgress();
			}
		}).start();
	}
	
	public void fetchListData() {
		if(curType == 1) {
			// The no-data text appears only when this page is empty and the adapter holds nothing
			// from earlier pages; otherwise the page goes to updateListView.
			if (customerInfoParse.infoLists.size() == 0
					&& normalCustomerListAdapter.isEmpty()) {
				noData.setVisibility(View.VISIBLE);
			} else {
				normalCustomerListAdapter
						.updateListView(customerInfoParse.infoLists);
				noData.setVisibility(View.GONE);
			}
		} else if(curType == 2) {
			if (customerInfoParse.infoLists.size() == 0
					&& deepCustomerListAdapter.isEmpty()) {
				noData.setVisibility(View.VISIBLE);
			} else {
				deepCustomerListAdapter
						.updateListView(customerInfoParse.infoLists);
				noData.setVisibility(View.GONE);
			}
		}
		// This line runs only after a successful response, and it is what lets the scroll listener
		// request the next page.
		isLoading = false;
	}
	
	/**
	 * 显示转圈动画
	 */
	private void showProgress() {
		// Only one dialog exists at a time; a call while one is showing does nothing.
		if (null == mProgressDlg) {
			mProgressDlg = Utils.createLoadingDialog(
					this,
					"请稍候。。。");
			mProgressDlg.setCancelable(true);// 可以按取消
			mProgressDlg.setCanceledOnTouchOutside(false);
			// Cancelling the dialog with back closes the whole screen, not just the request.
			mProgressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					CustomerListActivity.this.finish();
					
				}
			});
			mProgressDlg.show();
			
		}
	}
	
	/**
	 * 结束转圈动画
	 */
	private void dismissProgress() {
		if (mProgressDlg != null) {
			mProgressDlg.dismiss();
			// Clearing the field lets the next showProgress create a fresh dialog.
			mProgressDlg = null;
		}
	}
	
	/**
	 * <p>ListView 滑动到底部加载更多事件
	 * 
	 */
	private class MyScrollListener implements AbsListView.OnScrollListener {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
		}
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			boolean loadMoreEnable = false;
			// 是否滚到底部
			if (firstVisibleItem + visibleItemCount >= totalItemCount) {
				loadMoreEnable = true;
			}
			// 滑到底部且有更多记录
			if (loadMoreEnable && !isLoading) {
				if(curType == 1) {
					// Requests the next page only while it does not exceed the total; with 3
					// pages, reaching page 3 stops further loads, and a total of 0 never loads.
					if (mNormalCurrentPage + 1 <= mNormalTotalPage) {
						mNormalCurrentPage++;
						getListData();
					}

				} else if(curType == 2) {
					if (mDeepCurrentPage + 1 <= mDeepTotalPage) {
						mDeepCurrentPage++;
						getListData();
					}
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false shows no options menu.
		return false;
	}

}
