package com.solneren.android.athena.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.solneren.android.athena.AppLog;
import com.solneren.android.athena.Constants;
import com.solneren.android.athena.R;
import com.solneren.android.athena.Utils;
import com.solneren.android.athena.httpconnection.HttpUtil;
import com.solneren.android.athena.prasejson.GetAllInvestParse;
import com.solneren.android.athena.prasejson.GetAllInvestYieldParse;

import org.json.JSONObject;

public class VolumeofBusiness {
	private static VolumeofBusiness mVolumeofBusiness;// 本对象
	private static Context mcontext;// 上下文

	private GetAllInvestParse getAllInvestParse;// 获取累计投资
	private GetAllInvestYieldParse getAllInvestYieldParse;// 获取累计收益
	private String responseStr;// 返回
	private JSONObject params;// 参数
	private TextView allInvestTxt;// 累计投资
	private TextView allEarnTxt;// 累计收益
	public static String allInvest;// 累计投资
	public static String allEarn;// 累计收益
	private TextView yieldTxt;// 收益率

	/** 获取 VolumeofBusiness实例 */
	public static VolumeofBusiness getInstance(Context context) {
		// This is set before construction because the constructor inflates the view with this
		// context. Later calls replace the context but keep the first view.
		mcontext = context;
		if (mVolumeofBusiness == null) {
			mVolumeofBusiness = new VolumeofBusiness();
		}
		return mVolumeofBusiness;
	}

	/** VolumeofBusiness无参数构造方法 */
	public VolumeofBusiness() {
		initView();
	}

	public View getView() {
		return view;
	}

	private View view;

	/** 控件初始化 */
	private void initView() {
		view = LayoutInflater.from(mcontext).inflate(R.layout.volumeofbusiness, null);
		allInvestTxt = (TextView) view.findViewById(R.id.all_invest);
		allEarnTxt = (TextView) view.findViewById(R.id.all_earnings);
		yieldTxt = (TextView) view.findViewById(R.id.yiled);
		getAllInvest();// 获取累计投资
		getAllInvestYield();// 获取累计收益
	}

	/** 获取累计投资 */
	private void getAllInvest() {
		params = new JSONObject();
		// Both requests share one dialog. The second call finds it open and does nothing, and the
		// first reply handled closes it.
		showProgress();
		new Thread(new Runnable() {

			@Override
			public void run() {
				String responseStr = HttpUtil.getContent(mcontext, "credit/getAllInvest", params);
				AppLog.i("MainActivity", "res:" + responseStr);
				// A null or empty reply is reported as a network failure (24).
				if (null != responseStr && !responseStr.equals("")) {
					getAllInvestParse = new GetAllInvestParse();
					getAllInvestParse.parseResponse(responseStr);
					// Status 0 is success; otherwise the server's description is shown.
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

	/** 获取累计收益 */
	private void getAllInvestYield() {
		params = new JSONObject();
		showProgress();
		new Thread(new Runnable() {

			@Override
			public void run() {
				String responseStr = HttpUtil.getContent(mcontext, "credit/getAllInvestYield", params);
				AppLog.i("MainActivity", "res:" + responseStr);
				if (null != responseStr && !responseStr.equals("")) {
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

	private Dialog mProgressDlg;// 加载等待
	/** 展示等待框 */
	private void showProgress() {
		if (mProgressDlg == null) {
			mProgressDlg = Utils.createLoadingDialog(mcontext, "请稍候。。。");
			mProgressDlg.setCancelable(true);
			mProgressDlg.setCanceledOnTouchOutside(false);
			mProgressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

				public void onCancel(DialogInterface dialog) {
					// Each cancel makes the handler drop one later reply.
					Constants.ifCancelProgress++;
					mProgressDlg.dismiss();
					mProgressDlg = null;
				}
			});
			mProgressDlg.show();
		}
	}

	/** 取消等待框 */
	private void dismissProgress() {
		if (mProgressDlg != null) {
			mProgressDlg.dismiss();
			mProgressDlg = null;
		}
	}

	/**
	 * Built with no looper argument, so it binds to the thread that constructs this object, and
	 * replies are applied on that thread.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// While the cancel count is positive, a reply is discarded and the count decremented.
			// Cancelling once with both requests pending drops only the first reply; the second
			// still updates the view.
			if (Constants.ifCancelProgress <= 0) {
				switch (msg.what) {
				case 24:
					Toast.makeText(mcontext, mcontext.getString(R.string.netfail), Toast.LENGTH_LONG).show();
					break;
				case 63:// 累计投资成功
					allInvest = getAllInvestParse.amt;
					allInvestTxt.setText(allInvest);
					break;
				case 64:// 累计投资失败
					Toast.makeText(mcontext, getAllInvestParse.respDesc, Toast.LENGTH_LONG).show();
					break;
				case 65:// 累计收益成功
					allEarn = getAllInvestYieldParse.amt;
					allEarnTxt.setText(allEarn);
					break;
				case 66:// 累计收益失败
					Toast.makeText(mcontext, getAllInvestYieldParse.respDesc, Toast.LENGTH_LONG).show();
					break;
				}
				dismissProgress();
			} else {
				Constants.ifCancelProgress--;
			}
		}
	};
}
