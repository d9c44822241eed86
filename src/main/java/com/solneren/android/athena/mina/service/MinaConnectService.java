/*
 * Keeps the chat client's background connections open and turns their callbacks into saved
 * records, "roster.*" broadcasts and status-bar notifications. onCreate adds the response listener
 * to the ChatConnection singleton before it opens the chat connection, using the user name and
 * password stored in the "userxml" preferences, and then the message-center connection. Text,
 * image and voice messages are stored through MessageManager and NoticeManager. A notification is
 * shown only when Constant.CHATINGRUN and Constant.CHATJID say that the sender's chat is not the
 * one on screen. A forced logout either posts a notice and exits, or hands off to uiHandler so
 * that showQuitAlert runs on the main thread. The receiver reconnects after network changes only
 * once loginSuccess has stored the "loginstatemina" flag.
 */
package com.solneren.android.athena.mina.service;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.garnoro.jinlusupport.ChatConnection;
import com.garnoro.jinlusupport.chat.ConnectSession;
import com.garnoro.jinlusupport.chat.IMMessage;
import com.garnoro.jinlusupport.chat.MinaChatUtils;
import com.garnoro.jinlusupport.chat.interfaces.ResponseListenerInterface;
import com.garnoro.jinlusupport.chat.task.response.MsgCenterResponseTask;
import com.garnoro.jinlusupport.filesend.SendFileConnectSession;
import com.garnoro.jinlusupport.util.FileUtil;
import com.solneren.android.athena.ActivityManageApplication;
import com.solneren.android.athena.AppLog;
import com.solneren.android.athena.ClientSession;
import com.solneren.android.athena.R;
import com.solneren.android.athena.ServiceUtils;
import com.solneren.android.athena.mina.Constant;
import com.solneren.android.athena.mina.data.Notice;
import com.solneren.android.athena.mina.manager.MessageManager;
import com.solneren.android.athena.mina.manager.NoticeManager;
import com.solneren.android.athena.mina.receiver.CompilsoryQuitReceiver;
import com.solneren.android.athena.mina.util.DateUtil;
import com.solneren.android.athena.ui.ChatActivity;
import com.solneren.android.athena.ui.ScannerActivity;
import com.solneren.android.athena.ui.SettingActivity;
import com.solneren.android.athena.ui.SplashScreen;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * 
 * 
 * Description:消息监听服务
 */
public class MinaConnectService extends Service {
	private final String TAG = "MinaConnectService";
	/**
	 * Shared by the listener callbacks and setNotiType, each of which fetches the service again
	 * before use.
	 */
	private NotificationManager notificationManager;
	private Context mContext;
	CompilsoryQuitReceiver compilsoryQuitReceiver=new CompilsoryQuitReceiver(); 
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;
		AppLog.v(TAG, "消息监听服务启动!");
		notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// Credentials are read once here. A missing key gives an empty string, not null.
		SharedPreferences sp = this.getSharedPreferences("userxml", Context.MODE_PRIVATE);
		
		//1.连接长连接
		ChatConnection.getInstanse(mContext).addConnectionListener(listener);
		// If either start call throws, both calls run again outside any try, so a second failure
		// leaves onCreate with the exception.
		try {
			ChatConnection.getInstanse(mContext).startConnection("im.example", 8080,
					sp.getString("userName", ""), sp.getString("password", ""), 1);
			
			//2.连接消息中心收取系统消息
			ChatConnection.getInstanse(mContext).startMsgCenterConn("msgcenter.example", 8083);
		} catch (Exception e) {
			ChatConnection.getInstanse(mContext).startConnection("im.example", 8080,
					sp.getString("userName", ""), sp.getString("password", ""), 1);
			ChatConnection.getInstanse(mContext).startMsgCenterConn("msgcenter.example", 8083);
		}
		IntentFilter filter = new IntentFilter();  
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);  
	}

	/**
	 * A field initializer runs before onCreate, so addConnectionListener always gets a non-null
	 * listener.
	 */
	private ResponseListenerInterface listener = new ResponseListenerInterface() {

		@Override
		public void receivedNewMessage(IMMessage message) {
			AppLog.v(TAG, "receivedNewMessage");
			// 接收到新消息，发送通知更新
			notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			// For type 12 the content is passed to FileUtil.compressAndSave and written to a file
			// named by the current time in yyyyMMddHHmmss form. The content then becomes
			// "localPath#originalContent#serverMsgId", even when saving failed.
			if (message.getType() == 12) {
				//首先将传输过来的b64String保存为本地文件
				String nametime = DateUtil.date2Str(Calendar.getInstance(),"yyyyMMddHHmmss");						
				String mFileName = FileUtil.createFileOnSD("/Athena/file/img/",nametime+".jpg");
				try {
					FileUtil.compressAndSave(message.getContent(), mFileName);
				} catch (Exception e) {
					e.printStackTrace();
					AppLog.e(TAG, "BroadcastReceiver  compressAndSave  e:" + e);
				}
				message.setContent(mFileName + "#" + message.getContent()  + "#" + message.getMsgIdOnServer());
			}
			// Every type except 11, type 12 included, only updates the stored record found by
			// message_id and asks screens to refresh. Only type 11 goes on to create a notice and
			// a notification.
			if (message.getType() != 11) { // 非文本消息，更新文件信息

				MessageManager.getInstance(mContext).updateFileId(message.getMessage_id(), message.getContent());
				Intent intent = new Intent("roster.refreshfilemessage");
				mContext.sendBroadcast(intent);
			} else {
				NoticeManager noticeManager = NoticeManager.getInstance(mContext);
				Notice notice = new Notice();
				notice.setTitle("会话信息");
				notice.setNoticeType(3);
				notice.setContent(message.getContent());
				notice.setFrom(message.getFrom());
				// Status 1 is set only when the chat with this sender is not open. Otherwise the
				// notice keeps the status Notice starts with.
				if (!(Constant.CHATINGRUN && Constant.CHATJID.equals(message.getFrom()))) { // 不是正在聊天的对象
					notice.setStatus(1);				
				}
				notice.setNoticeTime(message.getTime());
				long noticeId = noticeManager.saveNotice(notice);
				message.setMsg_status(0);
				SharedPreferences sp = mContext.getSharedPreferences("userxml", Context.MODE_PRIVATE);
				// A message whose sender equals the logged-in user name gets msgType 1, marking it
				// as sent from the user's own account.
				if(message.getFrom().equals(sp.getString("userName", "")))
					message.setMsgType(1);
				MessageManager.getInstance(mContext).saveIMMessage(message);

				// saveNotice returns -1 to mean the notice was not saved. The message is already
				// stored, but no broadcast or notification follows.
				if (noticeId != -1) {
					Intent intent = new Intent("roster.newmessage");
					intent.putExtra("immessage.key", message);
					intent.putExtra("notice", notice);
					mContext.sendBroadcast(intent);

					String noticeContent = notice.getContent();
					if (!(Constant.CHATINGRUN && Constant.CHATJID.equals(message.getFrom()))) { // 不是正在聊天的对象
						// The notification text is "fromname:content", and tapping it opens
						// ChatActivity for this sender.
						setNotiType(R.drawable.icon_new, mContext
								.getResources().getString(R.string.new_message), message.getFromname()+":"+noticeContent, ChatActivity.class, message.getFrom(), message.getFromname());
					}
				}
			}
		}

		@Override
		public void loginSuccess() {
			AppLog.v(TAG, "loginSuccess");
			SharedPreferences sp = mContext.getSharedPreferences("userxml", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("loginstatemina", true);
			editor.putString("minasessionid",MinaChatUtils.getSessionId(mContext));
			editor.commit();
		}

		@Override
		public void loginFaild(String reason) {
			AppLog.v(TAG, "loginFaild");
		}

		@Override
		public void logoutPassive() {
			AppLog.v(TAG, "logoutPassive");
		}

		@Override
		public void logoutPassiveForCrm() {
			AppLog.v(TAG, "logoutPassiveForCrm");
			// Runs logout before either branch, so local login state is cleared even if a later
			// step throws.
			SettingActivity.logout(mContext);
			try {
				AppLog.v(TAG, "收到被踢消息，断开nima连接");
				//第一步，判断是否运行在后台
				if (ServiceUtils.isApplicationBroughtToBackground(mContext)) {
					//发送通知栏消息
					NotificationManager mNotifyManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
					Intent notifyIntent = new Intent(mContext,SplashScreen.class);
					Bundle bundle = new Bundle();
					bundle.putString("notiflag", "1");
					notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					notifyIntent.putExtras(bundle);
					PendingIntent appIntent = PendingIntent.getActivity(mContext, 0,notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					Notification myNoti = new Notification();
					myNoti.flags = Notification.FLAG_AUTO_CANCEL;
					myNoti.icon = R.drawable.icon_new;
					myNoti.tickerText = "下线通知";
					myNoti.defaults = Notification.DEFAULT_SOUND;
					myNoti.setLatestEventInfo(mContext, "下线通知", "您的账号在另一台设备上登录,如非本人操作,请确认账号是否安全！", appIntent);
					// Uses id 0, the same id setNotiType uses, so this notice replaces any chat
					// notification. showQuitAlert later cancels id 0.
					mNotifyManager.notify(0, myNoti);
					// The session is closed only in the background branch. The foreground branch
					// leaves it to the dialog buttons, which exit the app.
					ConnectSession.getInstance().getFuture().getSession().close(true);
					ActivityManageApplication.getInstance().exit();
				} else {
					//显示警告框
					uiHandler.sendEmptyMessage(61);
				}
			} catch (Exception e) {
				// Any exception on either path ends with every activity closed and the process
				// stopped.
				e.printStackTrace();
				AppLog.v(TAG, "被踢下线出现异常");
				ActivityManageApplication.getInstance().exit();
				System.exit(0);
			}
		}
		
		@Override
		public void sendFileCallBack(String filePath, long fileId,int messageId) {
			AppLog.v(TAG, "sendFileCallBack");
			// Every "big" in the path is removed to form the first part. For example
			// "/a/bigpic.jpg" with fileId 42 gives "/a/pic.jpg#/a/bigpic.jpg#42".
			String oldContent=filePath.replace("big", "")+"#"+filePath;
			String newContent=oldContent+"#"+fileId;
			
			MessageManager.getInstance(mContext).updateFileId(messageId, newContent);
			Intent intent = new Intent("roster.refreshmessage");
			mContext.sendBroadcast(intent);
		}

		@Override
		public void sendFileFailed(String filePath, long fileId,int messageId) {
			AppLog.v(TAG, "sendFileFailed");
			AppLog.v(TAG, "filePath:"+filePath);
			// oldContent is only logged. The stored content keeps the two path parts without a
			// fileId, and file state 2 is saved first.
			String oldContent=filePath.replace("big", "")+"#"+filePath+"#"+fileId;
			String newContent=filePath.replace("big", "")+"#"+filePath;
			AppLog.v(TAG, "oldContent:"+oldContent);
			AppLog.v(TAG, "newContent:"+newContent);
			MessageManager.getInstance(mContext).updateFileState(messageId, 2);
			MessageManager.getInstance(mContext).updateFileId(messageId, newContent);
			Intent intent = new Intent("roster.sendfilefaild");
			mContext.sendBroadcast(intent);
		}

		@Override
		public void getFileTypeListCallBack(Map<String, Long> fileTypeList) {
			AppLog.v(TAG, "getFileTypeListCallBack");
			// Replaces the shared static map wholesale, so other code sees the new list at once.
			ClientSession.fileTypeList = fileTypeList;
		}

		@Override
		public void uploadFileToCrmCallBack(int result,String reason) {
			AppLog.v(TAG, "uploadFileToCrmCallBack");
			Intent intent = new Intent("roster.uptocrmresult");
			intent.putExtra("result", result);
			intent.putExtra("reason", reason);
			mContext.sendBroadcast(intent);
		}

		@Override
		public void getMistiming(long mistiming) {
			AppLog.v(TAG, "getMistiming");
			// Stored in a static field of ClientSession for other code to read.
			ClientSession.timeDifference = mistiming;
		}
		
		@Override
		public void receivedSysMessage(IMMessage message) {
			// Tapping a system message opens ScannerActivity, with the sender passed as the "to"
			// and "toname" extras.
			setNotiType(R.drawable.icon_new, "示例应用", "系统消息:"+message.getContent(), ScannerActivity.class, message.getFrom(), message.getFromname());
		}

		@Override
		public void receivedMsgCenterList(List<MsgCenterResponseTask> msglist) {
			AppLog.v(TAG, "receivedMsgCenterList");
			notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			// Only the last item of the list is shown. An empty list shows nothing.
			if (msglist.size() > 0) {
				setNotiType(R.drawable.icon_new, "示例应用", "系统消息:"+msglist.get(msglist.size() - 1).getContent(), ScannerActivity.class,"", "");
			}
		}

		@Override
		public void requestOverTimeCb(int failType, int protocolId,
				String comment) {
			AppLog.v(TAG, "requestOverTimeCb");
			Intent intent = new Intent("roster.requestovertime");
			mContext.sendBroadcast(intent);
		}

		@Override
		public void receivedFileMsg(SendFileConnectSession downLoadFileConnect) {
			// The downloaded message arrives already filled in, and it is stored before any notice
			// is built.
			IMMessage messageBody = downLoadFileConnect.getReceiveFileMessage();
			messageBody.setMsg_status(0);
			SharedPreferences sp = mContext.getSharedPreferences("userxml", Context.MODE_PRIVATE);
			if(messageBody.getFrom().equals(sp.getString("userName", "")))
				messageBody.setMsgType(1);
			switch (messageBody.getType()) {
			case 12:
				// Content becomes "extension#serverMsgId#downloadMessageId". Other types keep
				// their content as it came.
				messageBody.setContent(".jpg"+"#"+messageBody.getMsgIdOnServer() + "#" + downLoadFileConnect.getMessageId());
				break;
			case 13:
				messageBody.setContent(".amr"+"#"+messageBody.getMsgIdOnServer() + "#" + downLoadFileConnect.getMessageId());
				break;
			}
			MessageManager.getInstance(mContext).saveIMMessage(messageBody);
			//还回消息的id，以免被覆盖
			messageBody.setMessage_id(MessageManager.getInstance(mContext).selectLastInsertId());
			
			notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			NoticeManager noticeManager = NoticeManager.getInstance(mContext);
			Notice notice = new Notice();
			notice.setTitle("会话信息");
			notice.setNoticeType(3);
			notice.setContent(messageBody.getContent());
			notice.setFrom(messageBody.getFrom());
			if (!(Constant.CHATINGRUN && Constant.CHATJID.equals(messageBody.getFrom()))) { // 没有在聊天
				notice.setStatus(1);				
			}
			notice.setNoticeTime(messageBody.getTime());
			long noticeId = noticeManager.saveNotice(notice);
			if (noticeId != -1) {
				Intent intent = new Intent("roster.newmessage");
				intent.putExtra("immessage.key", messageBody);
				intent.putExtra("notice", notice);
				mContext.sendBroadcast(intent);

				// The notice text comes from the first "#" segment. A ".amr" segment shows "[语音]"
				// and a ".jpg" segment shows "[图片]". Any other segment is shown as it is.
				String fileName = notice.getContent().split("#")[0];
				String noticeContent=fileName;
				if (fileName.contains(".amr")) {
					noticeContent="[语音]";
				} else if (fileName.contains(".jpg")) {
					noticeContent="[图片]";
				}
				if (!(Constant.CHATINGRUN && Constant.CHATJID.equals(messageBody.getFrom()))) { // 不是正在聊天的对象
					setNotiType(R.drawable.icon_new, mContext
							.getResources().getString(R.string.new_message), messageBody.getFromname()+":"+noticeContent, ChatActivity.class, messageBody.getFrom(), messageBody.getFromname());
				}
			}
			// Runs after storing even when saveNotice returned -1.
			downLoadFileConnect.createMinaConnect();
		}
	};
	
	/**
	 * Posts a single auto-cancel notification with sound that opens the given activity with "to"
	 * and "toname" extras.
	 */
	private void setNotiType(int iconId, String contentTitle,
			String contentText, Class activity, String from,String nickName) {
		Context context = mContext;
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent notifyIntent = new Intent(context, activity);
		Bundle bundle = new Bundle();
		bundle.putString("to", from);
		bundle.putString("toname", nickName);
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notifyIntent.putExtras(bundle);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent per activity class and
		// overwrites its extras, so tapping always opens the latest sender.
		PendingIntent appIntent = PendingIntent.getActivity(context, 0,
				notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification myNoti = new Notification();
		myNoti.flags = Notification.FLAG_AUTO_CANCEL;
		myNoti.icon = iconId;
		myNoti.tickerText = contentTitle;
		myNoti.defaults = Notification.DEFAULT_SOUND;
		myNoti.setLatestEventInfo(context, contentTitle, contentText, appIntent);
		// Id 0 means each call replaces the last notification, so only one shows at a time.
		notificationManager.notify(0, myNoti);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reconnects only when a mobile or Wi-Fi network is connected and a login to the chat
			// server has succeeded.
			if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)){ 
				AppLog.v(TAG, "网络状态切换，进行重连");
				ConnectivityManager manager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo mobNetInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);   
				NetworkInfo wifiNetInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);   
				if ((mobNetInfo == null || !mobNetInfo.isConnected()) && !wifiNetInfo.isConnected()) {
					AppLog.v(TAG, "网络已经断开");
				}else{
					SharedPreferences sp = context.getSharedPreferences("userxml",Context.MODE_PRIVATE);
					if(!sp.getBoolean("loginstatemina", false)){
						AppLog.v(TAG, "用户未登录mina服务器，不进行自动重连");
					}else{
						//重连之前，先查看当前的连接状态，若已经重连，不需要进行重连
						try {
							// Each connection is restarted only if it reports being down, so a
							// change that keeps a live link causes no new login.
							if(!ChatConnection.getInstanse(context).minaIsConnected()){
								AppLog.v(TAG, "开始重新连接");
								ChatConnection.getInstanse(context)
								.startConnection("im.example", 8080,
										sp.getString("userName", ""), sp.getString("password", ""), 1);
							}
							if(!ChatConnection.getInstanse(context).minaSysMessageIsConnected()){
								ChatConnection.getInstanse(context).startMsgCenterConn("msgcenter.example", 8083);
							}
						} catch (Exception e) {
							e.printStackTrace();
							try {
								ChatConnection.getInstanse(context).startConnection("im.example", 8080,sp.getString("userName", ""), sp.getString("password", ""), 1);
								ChatConnection.getInstanse(context).startMsgCenterConn("msgcenter.example", 8083);
							} catch (Exception ee) {
								ee.printStackTrace();
							}
						}
					}
				}
			}
		}
	};
	
	/**
	 * Holds the current activity, taken from ActivityManageApplication, so the dialog's button
	 * listeners can use it after showQuitAlert returns.
	 */
	Context context;
	public void showQuitAlert(){
		context=ActivityManageApplication.getInstance().getCurContext();
		// With no current activity no dialog appears, and the app keeps running after the forced
		// logout.
		if (context!=null){
			new AlertDialog.Builder(context).setTitle("警告").setMessage("您的账号已在其他设备登录，被迫下线，请确保是本人登录，如有任何异常请尽快更改密码或采取安全措施!")
			.setPositiveButton("重新登录", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// SplashScreen is started before the activities are closed, so the user lands
					// on a fresh login flow.
					Intent intent = new Intent(context, SplashScreen.class);
					context.startActivity(intent);
					NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					mNotifyManager.cancel(0);
					ActivityManageApplication.getInstance().exit();
				}
			}).setNegativeButton("知道了", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					mNotifyManager.cancel(0);
					ActivityManageApplication.getInstance().exit();
					// Unlike the other button, this one also stops the process after closing the
					// activities.
					System.exit(0);
				}
			}).show();		
		}
	}		
	
	//接收其他线程的信息，在主线程中操作UI
	public Handler uiHandler = new Handler(){
		// Built without a Looper argument, so messages run on the thread that created the service,
		// the main thread. That makes it right for dialogs and toasts.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Sent by logoutPassiveForCrm when the app is in the foreground.
			case 61://被踢下线
				showQuitAlert();
				break;
			case 62://接受方不在线
				Toast.makeText(mContext, "对方不在线，将无法及时回复，请等待或选择其他联系方式", Toast.LENGTH_LONG).show();
			default:
				break;
			}
		} 
	};
	@Override
	public void onDestroy() {
		super.onDestroy();
		AppLog.v(TAG, "MinaConnectService Destroy!");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY is passed in the flags position, and the method returns what
		// Service.onStartCommand returns for these arguments.
		return super.onStartCommand(intent, Service.START_STICKY, startId);
	}

}
