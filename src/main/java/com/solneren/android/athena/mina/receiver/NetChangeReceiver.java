/*
 * On each connectivity change, reconnects the chat client when a network is up and the user had
 * logged in to the server. It checks mobile and Wi-Fi through ConnectivityManager and reads the
 * "loginstatemina" flag and the stored credentials from the "userxml" preferences. It then asks
 * the ChatConnection singleton to restart the chat connection and the message-centre connection,
 * each only when it reports itself down. MessageLinstenerService's inner receiver runs the same
 * logic.
 */
package com.solneren.android.athena.mina.receiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garnoro.jinlusupport.ChatConnection;
import com.solneren.android.athena.AppLog;

import java.util.Timer;

public class NetChangeReceiver extends BroadcastReceiver {
	private  String TAG = "NetChangeReceiver";
	private Context mContext;
	
	public SharedPreferences preferences;
	public static boolean reConnectRun=false;
	public static boolean connectRun=false;
	
	public int logintime = 1000;
	public Timer tExit;
	public int connectTime = 0;
	
	@SuppressLint("WorldWriteableFiles") 
	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
		//网络状态改变广播
		if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			AppLog.v(TAG, "网络状态切换，进行重连");
			ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// The device counts as offline only when mobile is absent or down and Wi-Fi is down;
			// any one connected network leads to the reconnect path.
			if ((mobNetInfo == null || !mobNetInfo.isConnected()) && !wifiNetInfo.isConnected()) {
				AppLog.v(TAG, "网络已经断开");
			} else {
				SharedPreferences sp = context.getSharedPreferences("userxml",Context.MODE_PRIVATE);
				Boolean loginstate = sp.getBoolean("loginstatemina", false);
				if (loginstate==false) {
					AppLog.v(TAG, "用户未登录mina服务器，不进行自动重连");
				} else {
					try {
						/**
						 * 判断连接状态
						 */
						if (!ChatConnection.getInstanse(context).minaIsConnected()) {
							AppLog.v(TAG, "开始重新连接");
							// Credentials default to empty strings if they were never saved.
							ChatConnection.getInstanse(context).startConnection("im.server.example",8080, sp.getString("userName", ""), sp.getString("password", ""), 1);
						}
						if (!ChatConnection.getInstanse(context).minaSysMessageIsConnected()) {
							ChatConnection.getInstanse(context).startMsgCenterConn("msgcenter.server.example",8083);
						}
					} catch (Exception e) {
						e.printStackTrace();
						try {
							ChatConnection.getInstanse(context).startConnection("im.server.example",8080, sp.getString("userName", ""), sp.getString("password", ""), 1);
							ChatConnection.getInstanse(context).startMsgCenterConn("msgcenter.server.example",8083);
						} catch (Exception e2) {
							e2.printStackTrace();
						}
					}
				}
			}
		}
	}
	
}
