/*
 * Shows a splash layout for 2500 ms, then opens LoginActivity and finishes itself. Before that it
 * registers with the app-wide activity manager, cancels notification id 0 and resets the update
 * state to 0, and it passes an incoming offline flag on to the login screen.
 */
package com.solneren.android.athena.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.solneren.android.athena.ActivityManageApplication;
import com.solneren.android.athena.AppLog;
import com.solneren.android.athena.R;

public class SplashScreen extends Activity {
	Intent mainIntent = null;
	private String notiFlag = "";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// 将每个Activity都添加到管理类中
		ActivityManageApplication.getInstance().addActivity(this);
		// 保存当前Activity
		ActivityManageApplication.getInstance().setCurContext(this);

		// 取消id为0的通知
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(0);
		// 设置版本状态更新状态为0
		ActivityManageApplication.getInstance().setUpdateState(0);
		setContentView(R.layout.splashview);
		// The Handler is created in onCreate on the main thread, so the runnable runs there after
		// the delay.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				Intent mainIntent = new Intent(SplashScreen.this, LoginActivity.class);
				try {
					notiFlag = getIntent().getStringExtra("notiflag");// 获取下线标记,"1"下线标记
					// The literal-first equals treats a missing extra (null) as "not offline";
					// only "1" copies the flag onto the login intent.
					if ("1".equals(notiFlag)) {// 如果是下线标记
						Bundle data = new Bundle();
						data.putString("notiflag", "1");
						mainIntent.putExtras(data);
					}
					AppLog.i("TAG", "下线标记:" + notiFlag);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Finishing right after starting login keeps the splash out of the back stack.
				SplashScreen.this.startActivity(mainIntent);
				SplashScreen.this.finish();
			}
		}, 2500);
	}

	public int useTime;
	public Context mContext;
}
