/*
 * Turns callbacks from the chat connection layer into stored records, app broadcasts and
 * status-bar notifications. Incoming chat and file messages are saved through MessageManager and
 * recorded as notices through NoticeManager. They are then announced with "roster.*" broadcast
 * intents. A notification is shown only when the user is not already chatting with the sender,
 * judged from Constant.CHATINGRUN and Constant.CHATJID. File send results rewrite the stored
 * message content, which is a '#'-joined string. A forced logout clears saved login state, stops
 * the listener service, and then either posts a notification (app in background) or asks uiHandler
 * to show a dialog on the main thread.
 */
package com.solneren.android.athena.mina.listener;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.garnoro.jinlusupport.AppLog;
import com.garnoro.jinlusupport.chat.ConnectSession;
import com.garnoro.jinlusupport.chat.IMMessage;
import com.garnoro.jinlusupport.chat.MinaChatUtils;
import com.garnoro.jinlusupport.chat.interfaces.ResponseListenerInterface;
import com.garnoro.jinlusupport.chat.task.response.MsgCenterResponseTask;
import com.garnoro.jinlusupport.filesend.SendFileConnectSession;
import com.garnoro.jinlusupport.util.FileUtil;
import com.solneren.android.athena.ActivityManageApplication;
import com.solneren.android.athena.ClientSession;
import com.solneren.android.athena.R;
import com.solneren.android.athena.mina.Constant;
import com.solneren.android.athena.mina.data.Notice;
import com.solneren.android.athena.mina.manager.MessageManager;
import com.solneren.android.athena.mina.manager.NoticeManager;
import com.solneren.android.athena.mina.service.MessageLinstenerService;
import com.solneren.android.athena.mina.util.DateUtil;
import com.solneren.android.athena.ui.ChatActivity;
import com.solneren.android.athena.ui.LoginActivity;
import com.solneren.android.athena.ui.ScannerActivity;
import com.solneren.android.athena.ui.SettingActivity;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class ResponseListener implements ResponseListenerInterface {
	public static final String TAG = "ResponseListener";
	/**
	 * Set again at the start of each callback that calls setNotiType, which depends on it; it
	 * stays null until one of those callbacks has run.
	 */
	private NotificationManager notificationManager;
    private Context mContext;
    
    /**
     * Created without a Looper argument, so it binds to the looper of the thread that builds this
     * listener. Callbacks post here to reach that thread: 61 shows the forced-logout dialog, 62
     * shows a long toast, and other codes are ignored.
     */
    public Handler	uiHandler=new Handler() { 
    	public void handleMessage(android.os.Message msg) {
    		super.handleMessage(msg);
    		switch (msg.what) {
    		case 61:
    			showQuitAlert();
    			break;
    		case 62:
    			Toast.makeText(mContext, "对方不在线，将无法及时回复，请等待或选择其他联系方式", Toast.LENGTH_LONG).show();
    			break;
    		default:
    			break;
    		}
    	};
    };
	
    public ResponseListener(Context mContext) {
        this.mContext=mContext;
    }
	
	@Override
	public void receivedNewMessage(IMMessage message) {
		AppLog.v(TAG,"receivedNewMessage");
		
		notificationManager=(NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		
		if(message.getType()==12){
			// The name is derived from the current time to the second, so two images arriving in
			// the same second get the same file name.
			String nametime=DateUtil.date2Str(Calendar.getInstance(), "yyyyMMddHHmmss");
			String mFileName = FileUtil.createFileOnSD(
							"/Athena/file/img/", nametime + ".jpg");

			try {
				// A failure here is only logged; the content below is rewritten with the file name
				// whether or not the write succeeded.
				FileUtil.compressAndSave(message.getContent(), mFileName);
			} catch (Exception e) {
				e.printStackTrace();
				AppLog.e(TAG, "BroadcastReceiver  compressAndSave  e:" + e);
			}
			// The content becomes "fileName#originalContent#serverMsgId", for example
			// "<dir>/x.jpg#abc#42". That string is what the else branch passes to updateFileId.
			message.setContent(mFileName + "#" + message.getContent()+"#"+message.getMsgIdOnServer());// 替换content为要显示的图片文件名
		}
		
		if(message.getType()==11){
			//创建会话并保存消息记录
			NoticeManager noticeManager=NoticeManager.getInstance(mContext); 
			Notice notice=new Notice();//向通知表中添加记录
			notice.setTitle("会话信息");
			notice.setNoticeType(3);
			notice.setContent(message.getContent());
			notice.setFrom(message.getFrom());
			
			// Status 1 marks the notice unread. It stays unset when the chat screen is open on
			// this same sender.
			if(!Constant.CHATINGRUN||!Constant.CHATJID.equals(message.getFrom())){//判断用户没在跟聊天界面跟当前好友聊天,如果用户不在则显示未读
				notice.setStatus(1);
				
			}
			notice.setNoticeTime(message.getTime());
			long noticeId=noticeManager.saveNotice(notice);
			// Received messages are stored with msg_status 0, as in receivedFileMsg.
			message.setMsg_status(0);
			//保证操作MessageTable向这个表保存收到的信息
			SharedPreferences sp=mContext.getSharedPreferences("userxml", Context.MODE_PRIVATE);
			// A message whose sender equals the saved userName is marked msgType 1, the value
			// receivedFileMsg uses for the user's own messages.
			if(message.getFrom().equals(sp.getString("userName", ""))){
				message.setMsgType(1);
			}
			MessageManager.getInstance(mContext).saveIMMessage(message);
			// A notice id of -1 skips the broadcast and the notification, but the message itself
			// has already been saved above.
			if(noticeId!=-1){
				// 发送销息
				
				Intent intent = new Intent("roster.newmessage");
				intent.putExtra("immessage.key", message);
				intent.putExtra("notice", notice);
				mContext.sendBroadcast(intent);

				String noticeContent=notice.getContent();
				
				// The same test as the unread check, so a notification appears exactly when the
				// notice was marked unread.
				if(!Constant.CHATINGRUN||!Constant.CHATJID.equals(message.getFrom())){
					setNotiType(R.drawable.icon_new,
	    	    			mContext.getResources().getString(R.string.new_message),
	    	    			message.getFromname()+":"+noticeContent,
	    	    			ChatActivity.class,message.getFrom(),message.getFromname());
				}
			}
		}else{
			MessageManager.getInstance(mContext).updateFileId(message.getMessage_id(), message.getContent());
			Intent intent = new Intent("roster.refreshfilemessage");
			mContext.sendBroadcast(intent);
		}
	}
	@Override
	public void loginSuccess() {
		AppLog.v(TAG,"loginSuccess");
		// Both values are read back from "userxml". logoutPassiveForCrm resets loginstatemina to
		// false; commit writes synchronously.
		SharedPreferences sp = mContext.getSharedPreferences("userxml",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("loginstatemina", true);// 保存登陆状态
		editor.putString("minasessionid", MinaChatUtils.getSessionId(mContext));
		editor.commit();
	}
	@Override
	public void loginFaild(String reason) {
		AppLog.v(TAG,"loginFaild");	
	}
	@Override
	public void logoutPassive() {
		AppLog.v(TAG,"logoutPassive");	
	}
	
	@Override
	public void getMistiming(long mistiming) {
		AppLog.v(TAG,"getMistiming");
		// Stored in a static field so other code can use the offset without holding this listener.
		ClientSession.timeDifference=mistiming;
	}
	
	@Override
	public void receivedSysMessage(IMMessage message) {
		AppLog.v(TAG,"receivedSysMessage");
		notificationManager=(NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// A click opens ScannerActivity, with the sender passed as the "to" extra.
		setNotiType(R.drawable.icon_new,
    			"星河理财",
    			"系统消息:"+message.getContent(),
    			ScannerActivity.class,message.getFrom(),message.getFromname());
		
	}
	@Override
	public void receivedMsgCenterList(List<MsgCenterResponseTask> msglist) {
		AppLog.v(TAG,"receivedMsgCenterList");
		notificationManager=(NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// 显示最后一条消息
		setNotiType(R.drawable.icon_new,
    			"星河理财",
    			"系统消息:"+msglist.get(msglist.size()-1).getContent(),
    			ScannerActivity.class,"","");
	}
	@Override
	public void getFileTypeListCallBack(Map<String, Long>fileTypeList) {
		AppLog.v(TAG,"getFileTypeListCallBack");	
		// Replaces the shared map reference outright; entries are not merged.
		ClientSession.fileTypeList=fileTypeList;
	}
	
	@Override
	public void uploadFileToCrmCallBack(int result, String reason) {
		AppLog.v(TAG,"uploadFileToCrmCallBack");
		Intent intent = new Intent("roster.uptocrmresult");
		intent.putExtra("result", result);
		// result and reason are forwarded unchanged for receivers to interpret.
		intent.putExtra("reason", reason);
		mContext.sendBroadcast(intent);
	}
	@Override
	public void sendFileCallBack(String filePath, long fileId, int messageId) {
		AppLog.v(TAG,"sendFileCallBack");
		AppLog.v(TAG, "filePath:"+filePath);
		AppLog.v(TAG, "fileId:"+fileId);
		// Every "big" is removed from the path to form the first field. For example,
		// "/img/big_a.jpg" gives "/img/_a.jpg#/img/big_a.jpg", and newContent appends "#905" for
		// fileId 905. oldContent is only logged.
		String oldContent=filePath.replace("big", "")+"#"+filePath;
		String newContent=oldContent+"#"+fileId;
		AppLog.v(TAG, "oldContent:"+oldContent);
		AppLog.v(TAG, "newContent:"+newContent);
		MessageManager.getInstance(mContext).updateFileId(messageId,newContent);
		
		Intent intent = new Intent("roster.refreshmessage");
		mContext.sendBroadcast(intent);
		
	}
	@Override
	public void sendFileFailed(String filePath, long fileId, int messageId) {
		AppLog.v(TAG,"sendFileFailed");
		AppLog.v(TAG, "filePath:"+filePath);
		// Uses the application's current context instead of mContext, so that context must be
		// non-null when a send fails.
		Context context=ActivityManageApplication.getInstance().getCurContext();
		String oldContent=filePath.replace("big", "")+"#"+filePath+"#"+fileId;
		// Drops the trailing file id, returning the stored content to its two-field form after the
		// state is set to 2.
		String newContent=filePath.replace("big", "")+"#"+filePath;
		AppLog.v(TAG, "oldContent:"+oldContent);
		AppLog.v(TAG, "newContent:"+newContent);
		MessageManager.getInstance(context).updateFileState(messageId, 2);
		MessageManager.getInstance(context).updateFileId(messageId,newContent);
		Intent intent = new Intent("roster.sendfilefaild");
		context.sendBroadcast(intent);
	}
	@Override
	public void requestOverTimeCb(int failType, int protocolId, String comment) {
		AppLog.v(TAG,"requestOverTimeCb");
		// failType, protocolId and comment are not put into the intent, so receivers learn only
		// that a timeout happened.
		Intent intent = new Intent("roster.requestovertime");
		

		mContext.sendBroadcast(intent);
	}
	@Override
	public void receivedFileMsg(SendFileConnectSession downLoadFileConnect) {
		// 收到文件类消息
		
		IMMessage messageBody = downLoadFileConnect.getReceiveFileMessage();// 获取收到消息
		// Content becomes "extension#serverMsgId#messageId", for example ".jpg#42#7". Other types
		// keep their content.
		messageBody.setMsg_status(0);// 设置收到消息的状态
		// 保证操作MessageTable向这个表保存收到的信息
		SharedPreferences sp = mContext.getSharedPreferences("userxml",
				Context.MODE_PRIVATE);
		if (messageBody.getFrom().equals(sp.getString("userName", ""))) {
			messageBody.setMsgType(1);// 自己发出的消息
		}

		switch (messageBody.getType()) {
		case 12:// 图片消息
			messageBody.setContent(".jpg" + "#"
					+ messageBody.getMsgIdOnServer()+"#"+downLoadFileConnect.getMessageId());
			break;
		case 13:// 语音消息
			messageBody.setContent(".amr" + "#"
					+ messageBody.getMsgIdOnServer()+"#"+downLoadFileConnect.getMessageId());
			break;
		default:
			break;
		}
		MessageManager.getInstance(mContext).saveIMMessage(messageBody);
		// The id is read back with selectLastInsertId right after saving, so no other insert may
		// run between these two calls.
		messageBody.setMessage_id(MessageManager.getInstance(mContext).selectLastInsertId());
		
		//保存信息通知表
		
		notificationManager=(NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		NoticeManager noticeManager=NoticeManager.getInstance(mContext); 
		Notice notice=new Notice();//向通知表中添加记录
		notice.setTitle("会话信息");
		notice.setNoticeType(3);
		notice.setContent(messageBody.getContent());
		notice.setFrom(messageBody.getFrom());
		
		if(!Constant.CHATINGRUN||!Constant.CHATJID.equals(messageBody.getFrom())){//判断用户没在跟聊天界面跟当前好友聊天,如果用户不在则显示未读
			notice.setStatus(1);
			
		}
		notice.setNoticeTime(messageBody.getTime());
		long noticeId=noticeManager.saveNotice(notice);
		
		if(noticeId!=-1){
			// 发送销息
			
			Intent intent = new Intent("roster.newmessage");
			intent.putExtra("immessage.key", messageBody);
			intent.putExtra("notice", notice);
			mContext.sendBroadcast(intent);

			// The first '#' field is the extension for types 12 and 13, so ".amr" and ".jpg" are
			// shown as the voice and image labels. Other content shows its first field as it is.
			String noticeContent=notice.getContent().split("#")[0];
			if(noticeContent.contains(".amr")){
				noticeContent="[语音]";
			}else if(noticeContent.contains(".jpg")){
				noticeContent="[图片]";
			}
			if(!Constant.CHATINGRUN||!Constant.CHATJID.equals(messageBody.getFrom())){
				setNotiType(R.drawable.icon_new,
    	    			mContext.getResources().getString(R.string.new_message),
    	    			messageBody.getFromname()+":"+noticeContent,
    	    			ChatActivity.class,messageBody.getFrom(),messageBody.getFromname());
			}
		}
		// Called last, after storing and notifying, and also when the notice save returned -1.
		downLoadFileConnect.createMinaConnect();
	}
	
	private void setNotiType(int iconId, String contentTitle,String contentText,Class activity,String from,String nickName) {
        // The "to" and "toname" extras tell the opened activity which conversation to show.
        // Request code 0 with FLAG_UPDATE_CURRENT makes later notifications for the same activity
        // replace the extras of the earlier PendingIntent.
        Intent notifyIntent = new Intent(mContext, activity);
        // 把会话对象传给要打开的Activity
        Bundle bundle=new Bundle();
        bundle.putString("to", from);
        bundle.putString("toname", nickName);
        
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notifyIntent.putExtras(bundle);
        
        PendingIntent appIntent = PendingIntent.getActivity(mContext, 0, notifyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Notification myNoti = new Notification();
        //点击自动消失
        myNoti.flags = Notification.FLAG_AUTO_CANCEL;
        //设置通知显示的图标
        myNoti.icon = iconId;
        //设置通知时在状态条显示的文字情况
        myNoti.tickerText = contentTitle;
        /*
         *通知时发出的默认声音
         */
        myNoti.defaults = Notification.DEFAULT_SOUND;//调用系统自带声音  
        //设置通知的事件消息
        myNoti.setLatestEventInfo(mContext, contentTitle, contentText, appIntent);
        // Every notification here uses id 0, so each new one replaces the previous one in the
        // status bar.
        notificationManager.notify(0, myNoti);
    }
	
	public static boolean isApplicationBroughtToBackground(final Context context) {
	    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    // Returns true only when the top activity of the most recent task belongs to another
	    // package. An empty task list yields false, the same as foreground.
	    List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
	    if (!tasks.isEmpty()) {
	        ComponentName topActivity = tasks.get(0).topActivity;
	        if (!topActivity.getPackageName().equals(context.getPackageName())) {
	            return true;
	        }
	    }
	    return false;
	}

	@Override
	public void logoutPassiveForCrm() {
		AppLog.v(TAG,"logoutPassiveForCrm");
		// The session is torn down first: app logout, saved login flags cleared, then the listener
		// service stopped. Only after that does the user get told.
		SettingActivity.logout(mContext);
		SharedPreferences sp = mContext.getSharedPreferences("userxml",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("loginstatemina", false);// 保存登陆状态
		editor.putInt("loginstate", 0);
		editor.commit();
		
		Intent i = new Intent(mContext, MessageLinstenerService.class);
		mContext.stopService(i);
		
		try {
			AppLog.v(TAG,"收到被踢消息，断开nima连接");
			// In the background the user gets a notification that reopens LoginActivity with
			// "notiflag" set. In the foreground a dialog is shown through uiHandler, because this
			// callback may not run on the main thread.
			if(isApplicationBroughtToBackground(mContext)){
				NotificationManager notificationManager=(NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		        Intent notifyIntent = new Intent(mContext, LoginActivity.class);
		        Bundle bundle=new Bundle();
		        bundle.putString("notiflag", "1");
		        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        notifyIntent.putExtras(bundle);
		        PendingIntent appIntent = PendingIntent.getActivity(mContext, 0, notifyIntent,
		                PendingIntent.FLAG_UPDATE_CURRENT);

		        Notification myNoti = new Notification();
		        //点击自动消失
		        myNoti.flags = Notification.FLAG_AUTO_CANCEL;
		        //设置通知显示的图标
		        myNoti.icon = R.drawable.icon_new;
		        //设置通知时在状态条显示的文字情况
		        myNoti.tickerText = "下线通知";
		        /*
		         *通知时发出的默认声音
		         */
		        myNoti.defaults = Notification.DEFAULT_SOUND;//调用系统自带声音  
		        //设置通知的事件消息
		        myNoti.setLatestEventInfo(mContext, "下线通知", "您的账号在另一台设备上登录,如非本人操作,请确认账号是否安全！", appIntent);
		        notificationManager.notify(0, myNoti);
		        // close(true) closes the session immediately. Any exception from this chain is
		        // caught below.
		        ConnectSession.getInstance().getFuture().getSession().close(true);
			    ActivityManageApplication.getInstance().exit();
			}else{
				// 通过handler在主线程弹出下线提示框
				uiHandler.sendEmptyMessage(61);
			}
		} catch (Exception e) {
			e.printStackTrace();
			AppLog.v(TAG,"被踢下线出现异常");
			ActivityManageApplication.getInstance().exit();
	        System.exit(0);
		}
	}
	
	public void showQuitAlert() {
		// Both buttons cancel notification 0 and call exit. Re-login starts LoginActivity before
		// exiting, while the other button also ends the process with System.exit(0).
		new AlertDialog.Builder(mContext).setTitle("警告")
				.setMessage("您的账号已在其他设备登录，被迫下线，请确保是本人登录，如有任何异常请尽快更改密码或采取安全措施!")
				.setPositiveButton("重新登录", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				// 跳转到登录界面
				Intent intent = new Intent(mContext, LoginActivity.class);
				mContext.startActivity(intent);
				NotificationManager notificationManager=(NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(0);
				ActivityManageApplication.getInstance().exit();
			}
		}).setNegativeButton("知道了",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				NotificationManager notificationManager=(NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(0);
				ActivityManageApplication.getInstance().exit();
				System.exit(0);
			}
		}).show();
	}
	
}
