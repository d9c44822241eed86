/*
 * Shows a warning dialog when the "mina.compulsoryquit" broadcast arrives, telling the user the
 * account was signed in on another device. The dialog is built on the foreground context kept by
 * ActivityManageApplication. One button opens LoginActivity; the other shuts the application down.
 */
package com.solneren.android.athena.mina.receiver;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.solneren.android.athena.ActivityManageApplication;
import com.solneren.android.athena.AppLog;
import com.solneren.android.athena.ui.LoginActivity;

/***
 * 强制退出广播
 */
public class CompilsoryQuitReceiver extends BroadcastReceiver {
	private static final String TAG = "CompilsoryQuitReceiver";
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("mina.compulsoryquit")){
			AppLog.v(TAG, "收到强制退出广播");
			// The receiver is registered by a service, whose context has no window for a dialog:
			// it is shown on the screen in front.
			Context screen = ActivityManageApplication.getInstance().getCurContext();
			// With no screen in front there is nothing to attach a dialog to, so the broadcast is
			// dropped without any prompt.
			if (screen != null) {
				showQuitAlert(screen);
			}
		}
	}
	
	/**
	 * 强制退出提示框 <br>
	 */
	public void showQuitAlert(final Context context) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle("警告")
				.setMessage("您的账号在另一台设备上登录,如非本人操作,请确认账号是否安全！")
				.setPositiveButton("重新登录",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// 没有其他操作，只链接登录Activity
								Intent intent=new Intent(context,LoginActivity.class);
								context.startActivity(intent);
							}
						})
				.setNegativeButton("知道了",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// 关闭应用程序
								ActivityManageApplication.getInstance().exit();
								System.exit(0);
							}
						}).show();
		
	}
}
