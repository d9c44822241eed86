/*
 * Lets the signed-in user change the account password. On submit the form fields are checked in
 * order, then resetPsw sends the username from the "userxml" preferences, together with the old
 * and new passwords, to "manageraccount/changeUserPassword" on a background thread. A loading
 * dialog stays up while the request runs, and the reply is handled back on the UI thread. A status
 * of "0" stores the new password, logs out and opens LoginActivity; any other status shows the
 * server's respDesc. Cancelling the dialog raises the shared Constants.ifCancelProgress counter so
 * that a later result is dropped instead of shown.
 */
package com.solneren.android.athena.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solneren.android.athena.ActivityManageApplication;
import com.solneren.android.athena.Constants;
import com.solneren.android.athena.R;
import com.solneren.android.athena.Utils;
import com.solneren.android.athena.httpconnection.HttpUtil;
import com.solneren.android.athena.ui.LoginActivity;
import com.solneren.android.athena.ui.SettingActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPsw extends Activity {

	private String TAG = "ResetPsw ";
	public static Context mcontext;
	public View view;
	private Dialog mProgressDlg;
	private JSONObject params;
	private String results;
	private EditText oldpsw, psw01, psw02;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mcontext = this;
		ActivityManageApplication.getInstance().setCurContext(this);
		ActivityManageApplication.getInstance().addActivity(this);
		view = LayoutInflater.from(mcontext).inflate(
				R.layout.resetpswview, null);
		setContentView(view);
		initView();
	}

	private void initView() {
		Button backbtn = (Button) view.findViewById(R.id.backbtn);

		// These lookups go through the activity rather than view; this works because view was
		// already set as the content view in onCreate.
		oldpsw = (EditText) findViewById(R.id.psw_old);
		psw01 = (EditText) findViewById(R.id.psw_new);
		psw02 = (EditText) findViewById(R.id.psw_new02);
		TextView submitbtn = (TextView) view.findViewById(R.id.surebtn);
		
		backbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		submitbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String oldpswstr = oldpsw.getText().toString();
				String psw1 = psw01.getText().toString();
				String psw2 = psw02.getText().toString();

				// The checks stop at the first failure, so only one toast is shown; an empty old
				// password is reported even if the new ones also differ. The length rule allows 6
				// to 20 characters inclusive, so a 5-character password fails and a 20-character
				// one passes.
				if (oldpswstr == null || oldpswstr.length() == 0) {
					Toast.makeText(mcontext, "旧密码不能为空", Toast.LENGTH_SHORT).show();
				} else if (psw1 == null || psw1.length() == 0) {
					Toast.makeText(mcontext, "新密码不能为空", Toast.LENGTH_SHORT).show();
				} else if (psw1.length() < 6 || psw1.length() > 20) {
					Toast.makeText(mcontext, "密码由6-20个字母、数字或符号组成", Toast.LENGTH_LONG)
							.show();
				} else if (psw2 == null || psw2.length() == 0) {
					Toast.makeText(mcontext, "确认密码不能为空", Toast.LENGTH_SHORT).show();
				} else if (!psw1.equals(psw2)) {
					Toast.makeText(mcontext, "两次输入的密码不一致，请您重新输入", Toast.LENGTH_SHORT).show();
				} else {
					SharedPreferences sp = getSharedPreferences("userxml",
							Context.MODE_PRIVATE);
					String username = sp.getString("userName", "");
					// psw2 is passed as the new password; at this point it is known to equal psw1.
					resetPsw(username, oldpswstr, psw2);

				}
			}
		});
	}

	/**
	 * params and results are instance fields shared between the calling thread, the worker thread
	 * and the UI callback.
	 */
	public void resetPsw(String username, String oldpwd, String newpwd) {
		params = new JSONObject();
		try {
			params.put("username", username);
			params.put("oldPwd", oldpwd);
			params.put("newPwd", newpwd);
			params.put("codeId", 0);
			params.put("code", "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The dialog is shown before the thread starts. showProgress does nothing if a dialog
		// already exists.
		showProgress();
		new Thread(new Runnable() {

			@Override
			public void run() {
				results = HttpUtil.getContent(mcontext,
						"manageraccount/changeUserPassword", params);
					((Activity) mcontext).runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (Constants.ifCancelProgress > 0) {	//已取消的请求，丢弃结果
								// Each cancel discards one later result: with the counter at 1,
								// the next callback lowers it to 0 and returns, and the dialog is
								// already gone because the cancel listener dismissed it.
								Constants.ifCancelProgress--;
								return;
							}
							try {
								dismissProgress();
								// A null result is treated as a network failure.
								if (results == null) {
									Toast.makeText(mcontext, getString(R.string.netfail), Toast.LENGTH_SHORT).show();
									return;
								}
								JSONObject jsonobj = new JSONObject(results);
								String status = jsonobj.getString("status");
								String respDesc = jsonobj.getString("respDesc");
								if ("0".equals(status)) {
									Toast.makeText(mcontext, "密码修改成功,请重新登录", Toast.LENGTH_SHORT)
											.show();
									SharedPreferences sp = getSharedPreferences(
											"userxml", Context.MODE_PRIVATE);
									SharedPreferences.Editor editor = sp.edit();
									// The stored password is replaced only after the server
									// reports success.
									editor.putString("password", newpwd);
									editor.commit();

									SettingActivity.logout(mcontext);
									Intent intent = new Intent(mcontext,
											LoginActivity.class);
									mcontext.startActivity(intent);
									finish();
								} else {
									Toast.makeText(mcontext, respDesc, Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

					});
			}
		}).start();
	}

	private void showProgress() {
		// Only one dialog exists at a time; the field is cleared on cancel or dismiss, so the next
		// request builds a new one.
		if (mProgressDlg == null) {
			mProgressDlg = Utils.createLoadingDialog(this, "请稍候。。。");
			mProgressDlg.setCancelable(true);
			mProgressDlg.setCanceledOnTouchOutside(false);
			mProgressDlg
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							// The counter is raised before the dialog is dismissed so that the
							// pending request's result is discarded when it arrives.
							Constants.ifCancelProgress++;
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
