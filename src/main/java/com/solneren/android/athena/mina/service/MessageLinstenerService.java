/*
 * Runs as a started background service; onBind returns null. On creation it attaches a
 * ResponseListener to the ChatConnection singleton and opens the chat and message-centre
 * connections if they are down. It also registers two receivers on one filter:
 * CompilsoryQuitReceiver handles the forced-quit action, and the inner receiver repeats
 * NetChangeReceiver's reconnect logic. onDestroy unregisters both, so each registration in
 * onCreate must stay paired with it.
 */
package com.solneren.android.athena.mina.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.garnoro.jinlusupport.ChatConnection;
import com.solneren.android.athena.AppLog;
import com.solneren.android.athena.mina.listener.ResponseListener;
import com.solneren.android.athena.mina.receiver.CompilsoryQuitReceiver;

public class MessageLinstenerService extends Service {
	private static final String TAG = "MessageLinstenerService";

	private Context mContext;
	/**
	 * This exact instance is registered in onCreate and must be the one passed to
	 * unregisterReceiver.
	 */
	CompilsoryQuitReceiver compilsoryQuitReceiver = new CompilsoryQuitReceiver();
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;// 获取上下文
		AppLog.v(TAG, "消息监听服务启动!");
		// 获取返回数据sharedpreferences
		SharedPreferences sp = getSharedPreferences("userxml",Context.MODE_PRIVATE);
		/**
		 * 开启消息监听器
		 */
		ChatConnection.getInstanse(mContext).addConnectionListener(new ResponseListener(mContext));
		/**
		 * 连接mina服务器
		 */
		try {
			if(!ChatConnection.getInstanse(mContext).minaIsConnected()){
				ChatConnection.getInstanse(mContext).startConnection("im.server.example",8080, sp.getString("userName", ""), sp.getString("password", ""), 1);
			}
			if (!ChatConnection.getInstanse(mContext).minaSysMessageIsConnected()) {
				ChatConnection.getInstanse(mContext).startMsgCenterConn("msgcenter.server.example",8083);
			}
		} catch (Exception e) {
			// Both connections are started here with no check and no handler of their own, so an
			// exception in this block leaves onCreate before the receivers are registered.
			ChatConnection.getInstanse(mContext).startConnection("im.server.example",8080, sp.getString("userName", ""), sp.getString("password", ""), 1);
			ChatConnection.getInstanse(mContext).startMsgCenterConn("msgcenter.server.example", 8083);
		}
		/****强制退出广播   注册广播****/
		IntentFilter mFilter = new IntentFilter();
		// Both receivers get all three actions. Each one tests the action itself, so each ignores
		// the events meant for the other.
		mFilter.addAction("mina.compulsoryquit");
		mFilter.addAction("mina.newmessage");
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(compilsoryQuitReceiver, mFilter);
		
		/***网络状态广播   注册广播***/
		registerReceiver(receiver, mFilter);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onDestroy() {
		// unregisterReceiver throws IllegalArgumentException for a receiver that was never
		// registered, so these calls rely on onCreate having reached its registrations.
		super.onDestroy();
		//注销强制退出广播
		unregisterReceiver(compilsoryQuitReceiver);
		//注销网络状态广播
		unregisterReceiver(receiver);
	}
	
	/****网络状态广播    Broadcast****/
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			//网络状态改变广播
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				AppLog.v(TAG, "网络状态切换，进行重连");
				ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo mobNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				// The device counts as offline only when mobile is missing or down and Wi-Fi is
				// down.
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
							if (ChatConnection.getInstanse(context).minaIsConnected()) {
								AppLog.v(TAG, "Session未断开");
							} else {
								AppLog.v(TAG, "开始重新连接");
								ChatConnection.getInstanse(context).startConnection("im.server.example",8080, sp.getString("userName", ""), sp.getString("password", ""), 1);
							}
							// The message-centre link is checked on its own, whatever the state of
							// the chat session.
							if (!ChatConnection.getInstanse(context).minaSysMessageIsConnected()) {
								ChatConnection.getInstanse(context).startMsgCenterConn("msgcenter.server.example",8083);
							}
						} catch (Exception e) {
							e.printStackTrace();
							// After a failed check both connections are restarted untested; a
							// second failure is only printed.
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
	};
}
