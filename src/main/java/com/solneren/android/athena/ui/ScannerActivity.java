/*
 * Shows the CRM home screen's counters for birthday reminders, due-date reminders, customers and
 * unread chat messages, and opens the matching lists, chat and scanner. Every onResume recounts
 * unread messages from MessageManager on the UI thread. It also starts a background thread that
 * makes two server requests and posts the result back through mHandler: message 14 means success
 * and 24 means failure. The counts stay in fields so that openList can turn them into a page count
 * for the reminder lists.
 */
package com.solneren.android.athena.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.solneren.android.athena.ActivityManageApplication;
import com.solneren.android.athena.AppLog;
import com.solneren.android.athena.R;
import com.solneren.android.athena.httpconnection.HttpUtil;
import com.solneren.android.athena.httpconnection.UrlStrings;
import com.solneren.android.athena.mina.data.ChartHisBean;
import com.solneren.android.athena.mina.manager.MessageManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CRM 主页：生日提醒、到期提醒、客户、未读聊天消息的数目，以及各列表和扫一扫的入口
 */
public class ScannerActivity extends Activity {
	private static final String TAG = "ScannerActivity";
	/** 提醒列表每页条数 */
	private static final int PAGE_SIZE = 10;
	/** 未读聊天消息数 */
	public static int unreadSum = 0;
	private Context mContext;
	private TextView brithRemindNum;
	private TextView salaryRemindNum;
	private TextView customerNum;
	private TextView unreadMsgNum;
	/**
	 * Written by the worker thread in getCounts, and read on the UI thread by mHandler and
	 * openList; they stay 0 until the first successful reply.
	 */
	private int birthCount;
	private int creditCount;
	private int customerCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.scanner_main);
		initContentView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityManageApplication.getInstance().setCurContext(this);
		ActivityManageApplication.getInstance().addActivity(this);
		// Both kinds of counter are refreshed on every return to this screen, so counts changed on
		// other screens show up.
		showUnreadSum();
		getCounts();
	}

	public void initContentView() {
		brithRemindNum = (TextView) findViewById(R.id.brith_remind_num);
		salaryRemindNum = (TextView) findViewById(R.id.salary_remind_num);
		customerNum = (TextView) findViewById(R.id.customer_num);
		unreadMsgNum = (TextView) findViewById(R.id.unread_msg_num);
		findViewById(R.id.backbtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.birth_remind).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openList(BrithRemindListActivity.class, birthCount);
			}
		});
		findViewById(R.id.salary_remind).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openList(SalaryRemindListActivity.class, creditCount);
			}
		});
		findViewById(R.id.user_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(mContext, CustomerListActivity.class));
			}
		});
		findViewById(R.id.chat_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(mContext, ChatListActivity.class));
			}
		});
		findViewById(R.id.scan_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(mContext, DimenScanActivity.class));
			}
		});
	}

	/** 打开提醒列表，并告诉它总页数 */
	private void openList(Class<?> listActivity, int count) {
		Intent intent = new Intent(mContext, listActivity);
		// Rounds up: count 0 gives 0 pages, 10 gives 1 and 11 gives 2. A tap before getCounts has
		// answered still sees count 0.
		intent.putExtra("totalPageNum", (count + PAGE_SIZE - 1) / PAGE_SIZE);
		startActivity(intent);
	}

	/** 未读聊天消息数：各联系人未读数之和 */
	private void showUnreadSum() {
		// Reset first because unreadSum is static and outlives this activity; without the reset,
		// the sums from earlier resumes would pile up.
		unreadSum = 0;
		for (ChartHisBean bean : MessageManager.getInstance(mContext).getRecentContactsWithLastMsg()) {
			unreadSum += bean.getNoticeSum();
		}
		unreadMsgNum.setText(String.valueOf(unreadSum));
	}

	/** 取提醒数和客户数 */
	private void getCounts() {
		// The user id comes from the userxml preferences; when it is missing, an empty id is sent.
		SharedPreferences sp = getSharedPreferences("userxml", Context.MODE_PRIVATE);
		final JSONObject params = new JSONObject();
		try {
			params.put("id", sp.getString("id", ""));
			params.put("birthDay", RemindSettingActivity.getBirthDay(mContext));
			params.put("financeDay", RemindSettingActivity.getFinanceDay(mContext));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Network access runs off the UI thread, and results return only through mHandler, since
		// the TextViews must be set on the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Both requests share one params object and run one after the other. Any
					// failure, including a reply that lacks a key, lands in the catch and shows
					// the same toast.
					JSONObject remind = request(UrlStrings.getRemindInfos, params);
					JSONObject customers = request(UrlStrings.getUserNumInfos, params);
					// The fields are assigned before message 14 is sent, so the handler reads the
					// new values; if either request fails, none of the three is changed.
					birthCount = remind.getInt("birthCount");
					creditCount = remind.getInt("creditCount");
					customerCount = customers.getInt("count");
					mHandler.sendEmptyMessage(14);
				} catch (Exception e) {
					AppLog.e(TAG, "获取数目失败:" + e);
					mHandler.sendEmptyMessage(24);
				}
			}
		}).start();
	}

	/** 请求并检查应答状态，失败时抛出异常 */
	private JSONObject request(String path, JSONObject params) throws Exception {
		String responseStr = HttpUtil.getContent(mContext, path, params);
		// A null or empty reply counts as a network failure, and a status other than 0 throws with
		// the server's respDesc as the message.
		if (responseStr == null || responseStr.equals("")) {
			throw new Exception(getString(R.string.netfail));
		}
		JSONObject json = new JSONObject(responseStr);
		if (json.getInt("status") != 0) {
			throw new Exception(json.getString("respDesc"));
		}
		return json;
	}

	/**
	 * Built during construction on the UI thread, so the no-argument Handler uses that thread's
	 * looper and handleMessage runs where the TextViews may be set.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 14:
				brithRemindNum.setText(String.valueOf(birthCount));
				salaryRemindNum.setText(String.valueOf(creditCount));
				customerNum.setText(String.valueOf(customerCount));
				break;
			case 24:
				// On failure the counters keep their old values; only the network-failure text is
				// shown, and the logged reason is not.
				Toast.makeText(mContext, getString(R.string.netfail), Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
	};
}
