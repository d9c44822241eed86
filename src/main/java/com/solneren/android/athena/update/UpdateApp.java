/*
 * Asks the server on a background thread whether a newer version exists and, if so, shows a dialog
 * on the UI thread that opens the download URL with ACTION_VIEW. The current versionName and
 * versionCode are sent. The reply's versionName is compared segment by segment through
 * compareVersion, and only a greater one with status 0 raises the dialog. The context passed in
 * must be an Activity, because the constructor casts it and runOnUiThread, the dialog and
 * startActivityForResult all need one.
 */
package com.solneren.android.athena.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.solneren.android.athena.ActivityManageApplication;
import com.solneren.android.athena.AppLog;
import com.solneren.android.athena.httpconnection.HttpUtil;
import com.solneren.android.athena.httpconnection.UrlStrings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 版本检查：后台有更新的版本时提示下载
 */
public class UpdateApp {
	private static final String TAG = "UpdateApp";
	/** 下载交给系统处理，返回时 LoginActivity.onActivityResult 收到此请求码 */
	public static final int UPDATE_REQUEST_CODE = 20000;
	private Activity mActivity;

	public UpdateApp(Context context) {
		this.mActivity = (Activity) context;
	}

	public void checkVersion() {
		PackageInfo info = getPackageInfo();
		// Without package info, an empty name and code 0 are sent. An empty current version splits
		// into one segment that parses as 0, so any nonzero newer version wins.
		final String curVersion = info == null ? "" : info.versionName;
		final JSONObject params = new JSONObject();
		try {
			params.put("versionName", curVersion);
			params.put("versionCode", info == null ? 0 : info.versionCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = HttpUtil.getContent(mActivity, UrlStrings.getNewVersion, params);
				// A missing or empty reply ends the check silently, with no dialog and no error
				// shown.
				if (result == null || result.equals("")) {
					return;
				}
				try {
					JSONObject json = new JSONObject(result);
					// Both fields are read before status is checked, so a reply without them ends
					// in the JSONException catch.
					final String newVersion = json.getString("versionName");
					final String downloadUrl = json.getString("downloadUrl");
					AppLog.v(TAG, "当前版本:" + curVersion + " 最新版本:" + newVersion);
					if (json.getInt("status") == 0 && compareVersion(newVersion, curVersion) > 0) {
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// 登录已完成、界面已关闭时不再提示，下次打开登录界面时再检查
								if (!mActivity.isFinishing()) {
									showUpdateDialog(newVersion, downloadUrl);
								}
							}
						});
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	private void showUpdateDialog(String newVersion, final String downloadUrl) {
		new AlertDialog.Builder(mActivity).setTitle("版本更新").setMessage("发现新版本" + newVersion + "，是否立即更新？")
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						ActivityManageApplication.getInstance().setUpdateState(1);
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
						mActivity.startActivityForResult(intent, UPDATE_REQUEST_CODE);
					}
				}).setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	private PackageInfo getPackageInfo() {
		try {
			return mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/** 按点分隔的数字逐段比较版本号 */
	static int compareVersion(String a, String b) {
		// Example: compareVersion("1.10", "1.9") finds 1 equal to 1, then 10 greater than 9, and
		// returns 1, where a plain string comparison would rank 1.9 higher. "2.0" and "2" compare
		// equal because a missing segment counts as 0.
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int m = i < x.length ? parse(x[i]) : 0;
			int n = i < y.length ? parse(y[i]) : 0;
			if (m != n) {
				return m > n ? 1 : -1;
			}
		}
		return 0;
	}

	private static int parse(String part) {
		try {
			// trim lets " 4" parse as 4, and a non-numeric segment such as "3beta" counts as 0.
			return Integer.parseInt(part.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
