/*
 * Restarts the chat connection service after the device boots if the user was logged in. It reads
 * the "loginstate" flag from the "userxml" preferences, and only when it is 1 does it clear the
 * "shutdown" flag that ShutDownBroadcastReceiver sets, then start MinaConnectService.
 */
package com.solneren.android.athena.mina.receiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.solneren.android.athena.AppLog;
import com.solneren.android.athena.mina.service.MinaConnectService;

@SuppressLint("WorldWriteableFiles")
public class BootBroadcastReceiver extends BroadcastReceiver{

	private  String TAG = "BootBroadcastReceiver";
	public static boolean connectRun=false;
	
	private Context mContext;
	protected SharedPreferences preferences;
	
	public int connectTime = 0;	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		//开机广播
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			AppLog.v(TAG, "receive the boot broadcast!");
			mContext = context;
			SharedPreferences sp = mContext.getSharedPreferences("userxml",Context.MODE_PRIVATE);
	        preferences = mContext.getSharedPreferences("eim_login_set", Context.MODE_PRIVATE);
	        
	        //获取当前登录状态
			int loginstate = sp.getInt("loginstate", 0);
			// A missing key reads as 0, so a user who never logged in gets only the log line and
			// no service start.
			if (loginstate==1) {
				AppLog.i(TAG, "收到开机广播，客户端已经登陆，开始连接mina");
				SharedPreferences.Editor editor = sp.edit();
				// commit() writes synchronously, so the 0 is stored before startService is called.
				editor.putInt("shutdown", 0);//设置点击关闭的状态
				editor.commit();
				Intent i = new Intent(mContext, MinaConnectService.class);
				mContext.startService(i);
			}else{
				AppLog.i(TAG, "收到开机广播，客户端未登陆！");
			}
		}
	}
    
    public void getLoginConfig(){
    }

}
