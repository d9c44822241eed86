/*
 * On the shutdown broadcast, synchronously commits "shutdown" = 1 to the "userxml" preferences,
 * which BootBroadcastReceiver later resets to 0, then ends the process.
 */
package com.solneren.android.athena.mina.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * 关闭（关机）时的广播
 */
public class ShutDownBroadcastReceiver extends BroadcastReceiver{

	public void onReceive(Context context, Intent intent) {
		SharedPreferences sp=context.getSharedPreferences("userxml", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("shutdown", 1);//设置点击关闭的状态
		editor.commit();	//退出时提交数据
		System.exit(0);	//退出程序
	}  
}
