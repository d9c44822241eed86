/*
 * Handles a scanned web-login code. It shows which web system the code names. When the user
 * presses OK, it sends the stored user name and the code to the validateAccount endpoint on a
 * worker thread. Each request posts a numeric result code to mHandler, which routes it through
 * showSucDialog on the main thread. A validation success (18) chains into confirmLogin, and its
 * success (20) opens LoginWebSuccess. The requests share the params and responseStr fields, and
 * cancelling the progress dialog makes mHandler drop the next result instead of acting on it.
 */
package com.solneren.android.athena.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.solneren.android.athena.AppLog;
import com.solneren.android.athena.Constants;
import com.solneren.android.athena.R;
import com.solneren.android.athena.Utils;
import com.solneren.android.athena.httpconnection.HttpUtil;
import com.solneren.android.athena.prasejson.ConfirmParse;
import com.solneren.android.athena.prasejson.ValidateAccountParse;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginWebSys extends Activity {
	private static final String TAG = "LoginWebSys";
	private Context mcontext;
	private Dialog mProgressDlg;
	private String qrCodeStr;
	private String responseStr;
	private JSONObject params;
	private ValidateAccountParse validateAccountParse = new ValidateAccountParse();
	private ConfirmParse confirmParse = new ConfirmParse();
	@Override
			protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				mcontext = this;
				setContentView(R.layout.loginwebsys);
				initView();
			}

	private void initView() {
		qrCodeStr = getIntent().getStringExtra("result");// 获取扫描到的信息
		Log.i(TAG, "   getIntent   result:" + qrCodeStr);
		// A code containing LOGIN loses its first five characters, the length of that word, so
		// "LOGINxyz" becomes "xyz"; this stripped value is what is shown, sent and passed on.
		if (qrCodeStr.contains("LOGIN")) {
			qrCodeStr = qrCodeStr
					.substring(5, qrCodeStr.length());
		}
		TextView websys_name = (TextView) findViewById(R.id.websys_name);
		// The label comes from the first substring that matches, in this order; a code matching
		// none keeps the layout's default text.
		if (qrCodeStr.contains("uc")) {
			websys_name.setText("UC");

		} else if (qrCodeStr.contains("crm")) {
			websys_name.setText("CRM");
		} else if (qrCodeStr.contains("fortune")) {
			websys_name.setText("FORTUNE");
		} else if (qrCodeStr.contains("ares")) {
			websys_name.setText("报表");
		}
		Button login = (Button) findViewById(R.id.ok);
		Button cancle = (Button) findViewById(R.id.cancle);
		Button backbtn = (Button) findViewById(R.id.backbtn);
		login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				validateAccount();
			}
		});
		cancle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		backbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	// 上传userName和dimeCode，给webserver验证用户名是否ok
	public void validateAccount() {
		try {
			// The user name comes from the private "userxml" preferences and is an empty string if
			// none was saved.
			SharedPreferences sp = getSharedPreferences("userxml",
					MODE_PRIVATE);
			params = new JSONObject();
			params.put("userName", sp.getString("userName", ""));
			params.put("dimeCode", qrCodeStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The progress dialog is shown before the thread starts and dismissed only after the
		// result message has been queued.
		showProgress();
		new Thread(new Runnable() {

			@Override
			public void run() {
				responseStr = HttpUtil.getContent(mcontext,
						"manageraccount/validateAccount", params);
				AppLog.v("MainActivity", "res:" + responseStr);
				// A null or empty reply counts as a network failure and is reported as 24, which
				// shows a toast rather than a dialog.
				if (responseStr != null && !responseStr.equals("")) {
					validateAccountParse.parseResponse(responseStr);
					// Status 0 means the account passed; any other status posts 19, whose dialog
					// appends the server's respDesc.
					if (validateAccountParse.status == 0) {
						mHandler.sendEmptyMessage(18);
					} else {
						mHandler.sendEmptyMessage(19);
					}
				} else {
					mHandler.sendEmptyMessage(24);

				}
				dismissProgress();
			}
		}).start();
	}
	/**
	 * Turns a result code into an action: 18 goes straight to confirmLogin with no dialog, and 20
	 * opens LoginWebSuccess with the same code and closes this screen. Every other code shows a
	 * reminder dialog with the matching message; codes with no case here leave message null.
	 */
	private void showSucDialog(int flag) {
		String message = null;
		switch (flag) {
			case 18 :
				message = getString(R.string.confirmval);
				break;
			case 19 :
				message = getString(R.string.valfail)
						+ validateAccountParse.respDesc;
				break;
			case 20 :
				message = getString(R.string.login_suc_pc);
				break;
			case 21 :
				message = getString(R.string.login_pc_fail);
				break;
			case 25 :
				message = getString(R.string.cancel_login_fail);
				break;
		}
		if (flag == 18) {
			confirmLogin();
		} else if (flag == 20) {
			Intent i = new Intent(mcontext, LoginWebSuccess.class);
			i.putExtra("result", qrCodeStr);
			startActivity(i);
			finish();
		} else {
			new AlertDialog.Builder(mcontext)
					.setTitle(getString(R.string.remind)).setMessage(message)
					.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();

								}

							}).show();
		}
	}
	/**
	 * Second login step, reached only after validation succeeded: it sends just the code to the
	 * confirm endpoint and posts 20, 21 or 24, without a progress dialog of its own.
	 */
	private void confirmLogin() {
		try {
			params = new JSONObject();
			params.put("dimeCode", qrCodeStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				responseStr = HttpUtil.getContent(mcontext,
						"manageraccount/confirm", params);
				if (responseStr != null && !responseStr.equals("")) {
					confirmParse.parseResponse(responseStr);
					if (confirmParse.status == 0) {
						mHandler.sendEmptyMessage(20);
					} else {
						mHandler.sendEmptyMessage(21);
					}
				} else {
					mHandler.sendEmptyMessage(24);

				}
			}
		}).start();
	}
	/**
	 * Reuses confirmParse for the cancelLogin reply and reports only failures: status 0 posts
	 * nothing, a non-zero status posts 25 and an empty reply posts 24.
	 */
	private void cancelLogin() {
		try {
			params = new JSONObject();
			params.put("dimeCode", qrCodeStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		showProgress();
		new Thread(new Runnable() {

			@Override
			public void run() {
				responseStr = HttpUtil.getContent(mcontext,
						"manageraccount/cancelLogin", params);

				if (responseStr != null && !responseStr.equals("")) {
					confirmParse.parseResponse(responseStr);
					if (confirmParse.status != 0) {
						mHandler.sendEmptyMessage(25);
					}
				} else {
					mHandler.sendEmptyMessage(24);
				}
				dismissProgress();
			}
		}).start();
	}
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Each cancel of the progress dialog raises this static counter by one. While it is
			// positive, each arriving message is discarded and the counter lowered, so the result
			// of an abandoned request is not shown. For example, one cancel followed by a reply:
			// the counter is 1, drops the reply and returns to 0.
			if (Constants.ifCancelProgress <= 0) {// 是否取消加载框
				switch (msg.what) {
					case 18 :
						showSucDialog(18);
						break;
					case 19 :
						showSucDialog(19);
						break;
					case 10 :
						showSucDialog(10);
						break;
					case 11 :
						showSucDialog(11);
						break;
					case 24 :
						Toast.makeText(mcontext, getString(R.string.netfail),
								Toast.LENGTH_LONG).show();
						break;
					case 20 :
						showSucDialog(20);
						break;
					case 21 :
						showSucDialog(21);
						break;
					case 25 :
						showSucDialog(25);
						break;
				}

			} else {
				Constants.ifCancelProgress--;
			}
		}
	};

	private void showProgress() {
		if (mProgressDlg == null) {
			// Only one dialog exists at a time, so a call while one is showing does nothing; Back
			// cancels it, a touch outside does not.
			mProgressDlg = Utils.createLoadingDialog(mcontext, "请稍候。。。");
			mProgressDlg.setCancelable(true);
			mProgressDlg.setCanceledOnTouchOutside(false);

			mProgressDlg
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Counts the abandoned request so that mHandler skips its result.
							Constants.ifCancelProgress++;// 取消加载框
							mProgressDlg.dismiss();
							mProgressDlg = null;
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
}
