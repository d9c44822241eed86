/*
 * Shows two platform-wide totals fetched from the server, each counted up on screen by a short
 * animation. onCreate binds and sizes the views, then starts two background requests whose replies
 * are parsed and reported to mHandler as message codes. The handler updates the matching TextView
 * or shows a toast on the main thread, then closes the shared loading dialog. The global
 * Constants.ifCancelProgress counter links the dialog and the handler: each cancel of the dialog
 * makes the handler drop one later message.
 */
package com.solneren.android.athena.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solneren.android.athena.ActivityManageApplication;
import com.solneren.android.athena.AppLog;
import com.solneren.android.athena.Constants;
import com.solneren.android.athena.R;
import com.solneren.android.athena.Utils;
import com.solneren.android.athena.httpconnection.HttpUtil;
import com.solneren.android.athena.mina.util.DisplayUtil;
import com.solneren.android.athena.prasejson.GetAllInvestParse;
import com.solneren.android.athena.prasejson.GetAllInvestYieldParse;

import java.text.DecimalFormat;

import org.json.JSONObject;

public class PlatFormRecordActivity extends Activity {
	private Context mContext;
	private Dialog mProgressDlg;
	private TextView allInvestTxt;
	private TextView allEarnTxt;
	private TextView yieldTxt;
	private JSONObject params;
	private GetAllInvestParse getAllInvestParse;
	private GetAllInvestYieldParse getAllInvestYieldParse;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;

		ActivityManageApplication.getInstance().setCurContext(this);

		setContentView(R.layout.platform_record);

		initContentView();
		setViewHw();
		// Both requests call showProgress, but the second finds the dialog already open and does
		// nothing, so one dialog covers both loads.
		getAllInvest();
		getAllInvestYield();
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

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void initContentView() {
		allInvestTxt = (TextView) findViewById(R.id.all_invest);
		allEarnTxt = (TextView) findViewById(R.id.all_earnings);
		yieldTxt = (TextView) findViewById(R.id.yiled);
		TextView investTitle  = (TextView) findViewById(R.id.invest_title);
		TextView earnTitle = (TextView) findViewById(R.id.earn_title);
		TextView yieldTitle = (TextView) findViewById(R.id.yiled_title);
		// Text sizes follow screen width: DisplayUtil.px2sp turns the width in pixels into an sp
		// figure, values take 6% of it and titles 4%.
		float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        float widthPixels = getResources().getDisplayMetrics().widthPixels;
        int sp = DisplayUtil.px2sp(widthPixels , scaledDensity);
        allInvestTxt.setTextSize(sp * 0.06f);
        allEarnTxt.setTextSize(sp * 0.06f);
        yieldTxt.setTextSize(sp * 0.06f);
        investTitle.setTextSize(sp * 0.04f);
        earnTitle.setTextSize(sp * 0.04f);
        yieldTitle.setTextSize(sp * 0.04f);
		Button backBtn = (Button) findViewById(R.id.backbtn);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Sizes the title bar to 8% of Constants.displayHeight. The width matches the parent, and adding
	 * 0.5 before the int cast rounds to nearest, e.g. 1920 * 0.08 = 153.6 gives 154 px.
	 */
	public void setViewHw() {
		RelativeLayout title = (RelativeLayout) findViewById(R.id.title);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (Constants.displayHeight * 0.08f + 0.5f));
		title.setLayoutParams(params);

	}

	/**
	 * Both requests run at once from onCreate. They share the (empty) params field; each reads its
	 * own reply and parses it into its own parse object.
	 */
	private void getAllInvest() {
		params = new JSONObject();
		showProgress();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs on the worker thread; the parse result is handed over through a field that
				// mHandler reads later on the main thread.
				String responseStr = HttpUtil.getContent(PlatFormRecordActivity.this, "credit/getAllInvest", params);
				AppLog.i("MainActivity", "res:" + responseStr);
				// A null or empty reply counts as a network failure (code 24); otherwise status 0
				// means success (63) and any other status means failure (64), whose respDesc is
				// shown.
				if (responseStr != null && !responseStr.equals("")) {
					getAllInvestParse = new GetAllInvestParse();
					getAllInvestParse.parseResponse(responseStr);
					if (getAllInvestParse.status == 0) {
						mHandler.sendEmptyMessage(63);
					} else {
						mHandler.sendEmptyMessage(64);
					}
				} else {
					mHandler.sendEmptyMessage(24);
				}
			}
		}).start();
	}

	private void getAllInvestYield() {
		params = new JSONObject();
		showProgress();
		new Thread(new Runnable() {
			@Override
			public void run() {
				String responseStr = HttpUtil.getContent(PlatFormRecordActivity.this, "credit/getAllInvestYield", params);
				AppLog.i("MainActivity", "res:" + responseStr);
				// Same scheme as getAllInvest with codes 65 and 66; code 24 is shared, so the
				// handler cannot tell which request failed.
				if (responseStr != null && !responseStr.equals("")) {
					getAllInvestYieldParse = new GetAllInvestYieldParse();
					getAllInvestYieldParse.parseResponse(responseStr);
					if (getAllInvestYieldParse.status == 0) {
						mHandler.sendEmptyMessage(65);
					} else {
						mHandler.sendEmptyMessage(66);
					}
				} else {
					mHandler.sendEmptyMessage(24);
				}

			}
		}).start();
	}
	/**
	 * Created during activity construction on the main thread, so it is bound to the main looper
	 * and may touch views.
	 */
	public Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// While the counter is positive, a message is swallowed and the counter drops by one.
			// For example, after one cancel with two replies pending, the first reply is dropped
			// and the second is shown.
			if (Constants.ifCancelProgress <= 0) {
				switch (msg.what) {
				case 24:
					Toast.makeText(mContext, getString(R.string.netfail), Toast.LENGTH_LONG).show();
					break;
				case 63:
					showDoubleTextDynamically(getAllInvestParse.amt, allInvestTxt);
					break;
				case 64:
					Toast.makeText(mContext, getAllInvestParse.respDesc, Toast.LENGTH_LONG).show();
					break;
				case 65:
					showDoubleTextDynamically(getAllInvestYieldParse.amt,allEarnTxt);
					break;
				case 66:
					Toast.makeText(mContext, getAllInvestYieldParse.respDesc , Toast.LENGTH_LONG).show();
					break;
				default:
					break;
				}
				// Every handled message closes the dialog, so the first reply to arrive ends the
				// loading state for both requests.
				dismissProgress();
			} else {
				Constants.ifCancelProgress--;
			}
		}
	};
	
	/**
	 * 加载进度条 */
	private void showProgress() {
		if (mProgressDlg == null) {
			mProgressDlg = Utils.createLoadingDialog(PlatFormRecordActivity.this, "请稍候。。。");
			// Back cancels the dialog; touching outside it does not.
			mProgressDlg.setCancelable(true);
			mProgressDlg.setCanceledOnTouchOutside(false);
			mProgressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Counts the cancel so the handler discards one upcoming message; nulling the
					// field lets a later showProgress create a new dialog.
					Constants.ifCancelProgress++;
					mProgressDlg.dismiss();
					mProgressDlg = null;
				}
			});
			mProgressDlg.show();
		}
	}

	/**
	 * 移除进度条 */
	private void dismissProgress() {
		if (mProgressDlg != null) {
			mProgressDlg.dismiss();
			mProgressDlg = null;
		}
	}
	/**
	 * Starts the count-up only for a nonempty amount above zero once thousands commas are removed;
	 * otherwise the TextView keeps its layout text.
	 */
	private void showDoubleTextDynamically(String incomeTotal, TextView textView) {
		if (!TextUtils.isEmpty(incomeTotal)) {
			if (Double.parseDouble(incomeTotal.replace(",", "")) > 0) {// 如果数目为0则不滚动
				TimeCount timecount = new TimeCount(1500, 30, incomeTotal, textView);
				timecount.start();
			}

		}
	}
	/**
	 * Counts a TextView up from 0 to the target. At 1500 ms with 30 ms ticks there are about 50
	 * ticks, so each adds a fiftieth of the total, and onFinish replaces the running figure with
	 * the exact server string.
	 */
	private class TimeCount extends CountDownTimer {

		double currentValue;
		double incometotal;
		String strvalue;
		String incomeTotalstr;
		double step = 1.11;
		TextView textView;

		public TimeCount(long millisInFuture, long countDownInterval, String incomeTotal, TextView textview) {
			super(millisInFuture, countDownInterval);
			this.incomeTotalstr = incomeTotal;
			this.incometotal = Double.parseDouble(incomeTotalstr.replace(",", ""));
			// E.g. "1,000.00" parses to 1000, giving a step of 20.
			this.step = incometotal / 50;
			this.textView = textview;
		}

		@Override
		public void onFinish() {
			// Shows the original string with its commas, so rounding drift in currentValue never
			// reaches the final text.
			textView.setText(incomeTotalstr + "元");
		}

		@Override
		public void onTick(long millisUntilFinished) {
			currentValue = currentValue + step;
			// "###.00" gives two decimals and no grouping, so the branches below insert commas by
			// position.
			DecimalFormat df = new DecimalFormat("###.00");
			String formatstring = df.format(currentValue);
			// Positions count from the end, where ".00" plus three digits take 6 chars. 1234.5
			// formats as "1234.50" (7 chars) and becomes "1,234.50". 12345678.9 becomes
			// "12345,678.90" after the first cut and "12,345,678.90" after the second.
			if (formatstring.length() > 9) {
				strvalue = formatstring.substring(0, formatstring.length() - 6) + "," + formatstring.substring(formatstring.length() - 6);
				strvalue = strvalue.substring(0, strvalue.length() - 6 - 3 - 1) + "," + strvalue.substring(strvalue.length() - 6 - 3 - 1);
			} else if (formatstring.length() > 6) {
				strvalue = formatstring.substring(0, formatstring.length() - 6) + "," + formatstring.substring(formatstring.length() - 6);
			} else if (formatstring.length() < 4) {
				// Values below 1 format with no leading digit, e.g. 0.5 gives ".50", shown as
				// "0.50".
				strvalue = "0" + formatstring;
			} else {
				strvalue = formatstring;
			}
			textView.setText(strvalue + "元");
		}
	}
}
