/*
 * Static client for a socket-based chat and account service. It keeps the server endpoints and the
 * credentials in static fields and opens the chat and message-center connections. Each request
 * method builds a request task, looks up the sender registered in MessageFactory for its TYPE and
 * OP pair, and executes it. The two listener methods attach one callback to each response task,
 * and replies reach the app through it. Login state is kept in the private "mina"
 * SharedPreferences file: a stored session id makes checkOnLine send an online check, and an empty
 * one makes it send a full login.
 */
package com.garnoro.jinlusupport.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.garnoro.jinlusupport.AppLog;
import com.garnoro.jinlusupport.chat.interfaces.NormalResponseListenerInterface;
import com.garnoro.jinlusupport.chat.interfaces.ResponseListenerInterface;
import com.garnoro.jinlusupport.chat.task.MessageFactory;
import com.garnoro.jinlusupport.chat.task.MessageTask;
import com.garnoro.jinlusupport.chat.task.request.ChatMsgSendTask;
import com.garnoro.jinlusupport.chat.task.request.CheckOlineRequestTask;
import com.garnoro.jinlusupport.chat.task.request.HandRequestTask;
import com.garnoro.jinlusupport.chat.task.request.LoggedRequestTask;
import com.garnoro.jinlusupport.chat.task.request.MsgCenterRequestTask;
import com.garnoro.jinlusupport.chat.task.request.QueryFileTypeListRequestTask;
import com.garnoro.jinlusupport.chat.task.request.SendFileRequestTask;
import com.garnoro.jinlusupport.chat.task.request.UploadFileToCrmRequestTask;
import com.garnoro.jinlusupport.chat.task.response.ChatFileMsgResponseTask;
import com.garnoro.jinlusupport.chat.task.response.ChatMsgResponseTask;
import com.garnoro.jinlusupport.chat.task.response.ChatMsgSendResponseTask;
import com.garnoro.jinlusupport.chat.task.response.CheckMessageResponseTask;
import com.garnoro.jinlusupport.chat.task.response.CheckOlineResponseTask;
import com.garnoro.jinlusupport.chat.task.response.HandResponseTask;
import com.garnoro.jinlusupport.chat.task.response.LoggedResponseTask;
import com.garnoro.jinlusupport.chat.task.response.LogoutResponseTask;
import com.garnoro.jinlusupport.chat.task.response.MsgCenterFailedResponseTask;
import com.garnoro.jinlusupport.chat.task.response.MsgCenterResponseTask;
import com.garnoro.jinlusupport.chat.task.response.QueryFileTypeListResponseTask;
import com.garnoro.jinlusupport.chat.task.response.SendFileResponseTask;
import com.garnoro.jinlusupport.chat.task.response.SysMsgResponseTask;
import com.garnoro.jinlusupport.chat.task.response.UploadFileToCrmResponseTask;
import com.garnoro.jinlusupport.data.BankCardData;
import com.garnoro.jinlusupport.filesend.SendFileConnectSession;
import com.garnoro.jinlusupport.normal.task.request.AddBankcardRequestTask;
import com.garnoro.jinlusupport.normal.task.request.ApplyBuyRequestTask;
import com.garnoro.jinlusupport.normal.task.request.BankcardListReqeustTask;
import com.garnoro.jinlusupport.normal.task.request.CityListRequestTask;
import com.garnoro.jinlusupport.normal.task.request.ModifyDealPwdRequestTask;
import com.garnoro.jinlusupport.normal.task.request.PaymentRequestTask;
import com.garnoro.jinlusupport.normal.task.request.SetDealPwdRequestTask;
import com.garnoro.jinlusupport.normal.task.request.TimeAxisRequestTask;
import com.garnoro.jinlusupport.normal.task.response.AddBankCardResponseTask;
import com.garnoro.jinlusupport.normal.task.response.ApplyBuyResponseTask;
import com.garnoro.jinlusupport.normal.task.response.BankListResponseTask;
import com.garnoro.jinlusupport.normal.task.response.CityListResponseTask;
import com.garnoro.jinlusupport.normal.task.response.ModifyDealPwdResponseTask;
import com.garnoro.jinlusupport.normal.task.response.PaymentResponseTask;
import com.garnoro.jinlusupport.normal.task.response.SetDealPasswordResponseTask;
import com.garnoro.jinlusupport.normal.task.response.TimeAxisResponseTask;
import com.garnoro.jinlusupport.util.Constants;

import org.apache.mina.core.future.ConnectFuture;

/**
 * All state is static, so the single instance returned by getInstanse only guards construction;
 * every request method is static and needs no instance.
 */
public class MinaChatUtils {

	private static final String TAG = "MinaChatUtils";

	/**
	 * Chat server endpoint, written by initMinaConnect and read back through getIP and getPort.
	 */
	protected static String IP_ADDRESS;
	protected static int PORT;

	/**
	 * Message-center endpoint, written by initMsgCenterConnect; protected access also lets other
	 * classes in this package read it.
	 */
	protected static String IP_ADDRESS_MSGCENTER;
	protected static int PORT_MSGCENTER;

	// 单例模式
	private static MinaChatUtils mIntance;
	// 初始化连接
	public static ConnectFuture future;

	/**
	 * Credentials held in memory for checkOnLine and Login, which take no arguments, so
	 * initMinaConnect has to run first or they see nulls and account type zero.
	 */
	private static String username, password;

	/**
	 * Context from the latest getInstanse call; it is used for toasts and device info, and
	 * getSharedPreOfMina falls back to it when given null.
	 */
	public static Context mcontext;

	// 初始化Mina
	public static MinaChatUtils getInstanse(Context context) {
		// The context is replaced on every call, even a null one, which is only logged, so later
		// work always uses the newest caller's context.
		mcontext = context;
		if (mcontext == null) {
			AppLog.e(TAG, " getInstanse   mcontext == null  ");
		}
		if (mIntance == null) {
			mIntance = new MinaChatUtils();
		}
		return mIntance;
	}


	private MinaChatUtils() {
	}

	/**
	 * Because the fields are static, the last call decides the endpoint, credentials and account
	 * type for every later request.
	 */
	public void initMinaConnect(String ip, int port, String username, String password, int type) {
		this.IP_ADDRESS = ip;
		this.PORT = port;
		MinaChatUtils.username = username;
		MinaChatUtils.password = password;
		accounttype = type;
		// If ConnectSession returns no instance, nothing connects, but the values stay stored.
		if (ConnectSession.getInstance() != null) {
			ConnectSession.getInstance().connect();
		}
	}

	public void initMsgCenterConnect(String ip, int port) {
		this.IP_ADDRESS_MSGCENTER = ip;
		this.PORT_MSGCENTER = port;
		// new Handler() binds to the calling thread's Looper, so this must be called on a thread
		// that has one, such as the main thread; the message-center connect then runs five seconds
		// later on that thread.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				
				AppLog.i(TAG, "开始登录消息通道");
				
				ConnectSessionMsgCenter.getInstance().connect();
			}
		}, 5000);
	}

	/**
	 * 登出
	 * @param context
	 */
	public static void logout(Context context) {
		// 清空sessionId
		saveSessionId(context, null);
		// With the session id removed, a later checkOnLine takes the full login path; both
		// connections are closed after that.
		ConnectSession.getInstance().closeSession();
		ConnectSessionMsgCenter.getInstance().closeSession();
	}

	/**
	 * 取得用户信息请求
	 */
	public static void HandRequest() throws Exception {
		// Every request method in the class follows these steps: build the task object, make sure
		// MessageFactory is initialized, fetch the sender for the TYPE/OP pair and execute it with
		// the task object.
		HandRequestTask hr = new HandRequestTask();
		MessageFactory.initialize();
		MessageTask task = MessageFactory.getTask(MessageFactory.wrap(HandRequestTask.TYPE, HandRequestTask.OP));
		task.execute(hr);
	}

	/**
	 * 检查在线状态请求
	 * 
	 * @param userName
	 * @param pwd
	 * @param type
	 * @throws Exception
	 */
	private static void checkOnline(String userName, String pwd, int type) throws Exception {
		// A null or empty stored id selects the login path; otherwise the stored id and the user
		// name go out in an online-check request.
		String sessionid = getSharedPreOfMina(mcontext).getString("mina_sessionid", null);
		AppLog.i(TAG, "---checkOnline---sessionId=" + sessionid);
		// 判断是否有sessionid,如果sessionId为空说明要进行登录流程
		if (TextUtils.isEmpty(sessionid)) {// 如果没有登录过，直接进行登录流程
			AppLog.i(TAG, "------sessionId--isEmpty---------goto loginMina");
			loginMina(userName, pwd, type);
		} else {
			// With a stored session id but no user name, nothing is sent and only an error is
			// logged.
			if (TextUtils.isEmpty(userName)) {
				AppLog.e(TAG, "------username--isEmpty---------");
			} else {
				CheckOlineRequestTask checkRequestTask = new CheckOlineRequestTask();
				// The type is narrowed to a byte, so only values from -128 to 127 pass unchanged;
				// 300, for example, becomes 44.
				checkRequestTask.setType((byte) type);
				checkRequestTask.setUserName(userName);
				checkRequestTask.setSessionId(sessionid);
				MessageFactory.initialize();
				MessageTask task = MessageFactory.getTask(MessageFactory.wrap(CheckOlineRequestTask.TYPE, CheckOlineRequestTask.OP));
				task.execute(checkRequestTask);
			}
		}

	}

	/**
	 * 登录请求
	 * 
	 * @param userName
	 * @param pwd
	 * @param type
	 * @throws Exception
	 */
	private static void loginMina(String userName, String pwd, int type) throws Exception {
		// An empty user name or password stops the login with a log entry and a toast, and nothing
		// is sent.
		if ((TextUtils.isEmpty(userName)) || (TextUtils.isEmpty(pwd))) {
			AppLog.e(TAG, "------username or password--isEmpty---------");
			Toast.makeText(mcontext, "用户名为空", Toast.LENGTH_LONG).show();
		} else {
			// The parts are joined with underscores: model X, release 9, version 1.0 and MAC m
			// give X_android_9_1.0_m. The version part is empty when the account type matches
			// neither constant or the package is not installed.
			String device = Build.MODEL + "_android_" + Build.VERSION.RELEASE + "_" + getOldVerName(mcontext, type) + "_" + getMacAddress(mcontext);
			AppLog.v(TAG, "device:" + device);
			LoggedRequestTask loginRequest = new LoggedRequestTask();
			loginRequest.setType((byte) type);
			loginRequest.setUserName(userName);
			loginRequest.setPassword(pwd);
			loginRequest.setDevice(device);
			MessageFactory.initialize();
			MessageTask task = MessageFactory.getTask(MessageFactory.wrap(LoggedRequestTask.TYPE, LoggedRequestTask.OP));
			task.execute(loginRequest);
		}
	}

	/**
	 * 发消息请求
	 * 
	 * @param from
	 * @param to
	 * @param content
	 * @param type
	 * @throws Exception
	 */
	public static void sendMessage(String from, String to, String content, int type) throws Exception {
		// The recipient is checked before the content; if either is empty, the method logs an
		// error and returns without sending.
		if (TextUtils.isEmpty(to)) {
			AppLog.e(TAG, "---sendMessage---to--isEmpty---------");
		} else if (TextUtils.isEmpty(content)) {
			AppLog.e(TAG, "--sendMessage----content--isEmpty---------");
		} else {
			ChatMsgSendTask mChatMsgSendTask = new ChatMsgSendTask();
			mChatMsgSendTask.setType((byte) type);
			mChatMsgSendTask.setFromName(from);
			mChatMsgSendTask.setTo(to);
			mChatMsgSendTask.setContent(content);
			MessageFactory.initialize();
			MessageTask task = MessageFactory.getTask(MessageFactory.wrap(ChatMsgSendTask.TYPE, ChatMsgSendTask.OP));
			task.execute(mChatMsgSendTask);
		}
	}

	/**
	 * 文件上传
	 * 
	 * @param from
	 * @param to
	 * @param filePath
	 * @param type
	 * @param fileType
	 * @param messageId
	 * @throws Exception
	 */
	public static void sendFileMessage(String from, String to, String filePath, int type, int fileType, int messageId) throws Exception {
		// A missing recipient or file path only logs an error and sends nothing; type and fileType
		// are narrowed to bytes, and messageId is passed as an int.
		if (TextUtils.isEmpty(to)) {
			AppLog.e(TAG, "---sendFileMessage---to--isEmpty---------");
		} else if (TextUtils.isEmpty(filePath)) {
			AppLog.e(TAG, "--sendFileMessage----content--isEmpty---------");
		} else {
			SendFileRequestTask mSendFileRequestTask = new SendFileRequestTask();
			mSendFileRequestTask.setFilePath(filePath);
			mSendFileRequestTask.setFileType((byte) fileType);
			mSendFileRequestTask.setFromName(from);
			mSendFileRequestTask.setTo(to);
			mSendFileRequestTask.setType((byte) type);
			mSendFileRequestTask.setMessageId(messageId);
			MessageFactory.initialize();
			MessageTask task = MessageFactory.getTask(MessageFactory.wrap(SendFileRequestTask.TYPE, SendFileRequestTask.OP));
			task.execute(mSendFileRequestTask);
		}
	}

	/**
	 * Unlike the chat sends, no argument is checked here, and any exception goes to the caller.
	 */
	public static void uploadFileToCrm(long userId, long fileId, long fileType, byte isFrom, String customer) throws Exception {
		UploadFileToCrmRequestTask mUploadFileToCrmRequestTask = new UploadFileToCrmRequestTask();
		mUploadFileToCrmRequestTask.setCustomer(customer);
		mUploadFileToCrmRequestTask.setFileId(fileId);
		mUploadFileToCrmRequestTask.setFileType(fileType);
		mUploadFileToCrmRequestTask.setIsFrom(isFrom);
		mUploadFileToCrmRequestTask.setUserId(userId);
		MessageFactory.initialize();
		MessageTask task = MessageFactory.getTask(MessageFactory.wrap(UploadFileToCrmRequestTask.TYPE, UploadFileToCrmRequestTask.OP));
		task.execute(mUploadFileToCrmRequestTask);
	}

	/**
	 * 获取文件tyoe
	 * 
	 * @throws Exception
	 */
	public static void getFileTypeList() throws Exception {
		QueryFileTypeListRequestTask mQueryFileTypeListRequestTask = new QueryFileTypeListRequestTask();
		MessageFactory.initialize();
		MessageTask task = MessageFactory.getTask(MessageFactory.wrap(QueryFileTypeListRequestTask.TYPE, QueryFileTypeListRequestTask.OP));
		task.execute(mQueryFileTypeListRequestTask);
	}

	/**
	 * The same listener is added to every chat response task and to the file-send session; the
	 * tasks that take a context get the one passed here.
	 */
	public static void setResponseListener(ResponseListenerInterface aResponseListenerInterface, Context context) {

		ChatMsgResponseTask.addResponseListener(aResponseListenerInterface);
		ChatMsgSendResponseTask.addResponseListener(aResponseListenerInterface);
		CheckMessageResponseTask.addResponseListener(aResponseListenerInterface);
		CheckOlineResponseTask.addResponseListener(aResponseListenerInterface, context);
		HandResponseTask.addResponseListener(aResponseListenerInterface);
		LoggedResponseTask.addResponseListener(aResponseListenerInterface, context);
		LogoutResponseTask.addResponseListener(aResponseListenerInterface, context);
		MsgCenterFailedResponseTask.addResponseListener(aResponseListenerInterface);
		MsgCenterResponseTask.addResponseListener(aResponseListenerInterface);
		SysMsgResponseTask.addResponseListener(aResponseListenerInterface);
		SendFileConnectSession.addResponseListener(aResponseListenerInterface, context);
		SendFileResponseTask.addResponseListener(aResponseListenerInterface, context);
		QueryFileTypeListResponseTask.addResponseListener(aResponseListenerInterface);
		UploadFileToCrmResponseTask.addResponseListener(aResponseListenerInterface);
		ChatFileMsgResponseTask.addResponseListener(aResponseListenerInterface);
	}

	/**
	 * Registers the listener with the eight account and payment response tasks.
	 */
	public static void setNormalResponseListener(NormalResponseListenerInterface listener, Context context) {
		AddBankCardResponseTask.addResponseListener(listener);
		ApplyBuyResponseTask.addResponseListener(listener);
		BankListResponseTask.addResponseListener(listener);
		CityListResponseTask.addResponseListener(listener);
		SetDealPasswordResponseTask.addResponseListener(listener);
		TimeAxisResponseTask.addResponseListener(listener);
		ModifyDealPwdResponseTask.addResponseListener(listener);
		PaymentResponseTask.addResponseListener(listener);
	}

	/**
	 * Stores the given mistiming value and then runs the online check with the in-memory
	 * credentials; exceptions are printed and swallowed, so the caller is not told of a failure.
	 */
	public static void checkOnLine(long mistiming) {

		getSharedPreOfMina(mcontext).edit().putLong("mina_mistiming", mistiming).commit();
		try {
			checkOnline(username, password, accounttype);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Always takes the login path, whatever session id is stored, using the credentials kept by
	 * initMinaConnect.
	 */
	public static void Login() {
		try {
			loginMina(username, password, accounttype);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same send steps as the chat requests, but exceptions are logged and swallowed instead of
	 * thrown.
	 */
	public static void msgCenterRequest() {
		try {
			MsgCenterRequestTask mTask = new MsgCenterRequestTask();
			MessageFactory.initialize();
			MessageTask task = MessageFactory.getTask(MessageFactory.wrap(MsgCenterRequestTask.TYPE, MsgCenterRequestTask.OP));
			task.execute(mTask);
		} catch (Exception e) {
			AppLog.e(TAG, "e:" + e);
			e.printStackTrace();
		}

	}

	/**
	 * This method and the account methods below print and swallow every exception, so a failed
	 * send is silent to the caller.
	 */
	public static void getCityList() {
		try {
			CityListRequestTask reqTask = new CityListRequestTask();
			MessageFactory.initialize();
			MessageTask task = MessageFactory.getTask(MessageFactory.wrap(CityListRequestTask.TYPE, CityListRequestTask.OP));
			task.execute(reqTask);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void getBankCardList(String userName) {
		try {
			BankcardListReqeustTask requestTask = new BankcardListReqeustTask();
			requestTask.setUserName(userName);
			MessageFactory.initialize();
			MessageTask task = MessageFactory.getTask(MessageFactory.wrap(BankcardListReqeustTask.TYPE, BankcardListReqeustTask.OP));
			task.execute(requestTask);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * page and pagesize are passed on unchanged, with no range check here.
	 */
	public static void getTimeAxis(String phone, int page, int pagesize) {
		try {
			TimeAxisRequestTask requestTask = new TimeAxisRequestTask();
			requestTask.setUserName(phone);
			requestTask.setPage(page);
			requestTask.setPageSize(pagesize);
			MessageFactory.initialize();
			MessageTask task = MessageFactory.getTask(MessageFactory.wrap(TimeAxisRequestTask.TYPE, TimeAxisRequestTask.OP));
			task.execute(requestTask);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null bankCardData throws inside the try and is only printed, so no request goes out.
	 */
	public static void addBankCard(String userName, BankCardData bankCardData) {
		try {
			AddBankcardRequestTask requestTask = new AddBankcardRequestTask();
			requestTask.setUserName(userName);
			requestTask.setCardNum(bankCardData.getCardNum());
			requestTask.setCityId(bankCardData.getCityId());
			requestTask.setOpenBank(bankCardData.getBankName());
			requestTask.setOpenBranch(bankCardData.getBranchName());
			requestTask.setOpenName(bankCardData.getOpenName());
			requestTask.setPhone(bankCardData.getPhone());
			MessageFactory.initialize();
			MessageTask task = MessageFactory.getTask(MessageFactory.wrap(AddBankcardRequestTask.TYPE, AddBankcardRequestTask.OP));
			task.execute(requestTask);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void setDealPassword(String userName, String password, String code) {
		try {
			SetDealPwdRequestTask requestTask = new SetDealPwdRequestTask();
			requestTask.setUserName(userName);
			requestTask.setPassword(password);
			requestTask.setCode(code);
			MessageFactory.initialize();
			MessageTask task = MessageFactory.getTask(MessageFactory.wrap(SetDealPwdRequestTask.TYPE, SetDealPwdRequestTask.OP));
			task.execute(requestTask);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void applyBuy(String userName, String productId, String productName, String amt) {
		try {
			ApplyBuyRequestTask requestTask = new ApplyBuyRequestTask();
			requestTask.setUserName(userName);
			requestTask.setMoney(amt);
			requestTask.setProductId(productId);
			requestTask.setProductName(productName);
			MessageFactory.initialize();
			MessageTask task = MessageFactory.getTask(MessageFactory.wrap(ApplyBuyRequestTask.TYPE, ApplyBuyRequestTask.OP));
			task.execute(requestTask);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void payment(String userName, long id, long bankCardId, String pwd) {
		try {
			PaymentRequestTask requestTask = new PaymentRequestTask();
			requestTask.setUserName(userName);
			requestTask.setId(id);
			requestTask.setBankCardId(bankCardId);
			requestTask.setPassword(pwd);
			MessageFactory.initialize();
			MessageTask task = MessageFactory.getTask(MessageFactory.wrap(PaymentRequestTask.TYPE, PaymentRequestTask.OP));
			task.execute(requestTask);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void modifyDealPwd(String userName, String passwordOld, String passwordNew) {
		try {
			ModifyDealPwdRequestTask requestTask = new ModifyDealPwdRequestTask();
			requestTask.setUserName(userName);
			requestTask.setPasswordOld(passwordOld);
			requestTask.setPasswordNew(passwordNew);
			MessageFactory.initialize();
			MessageTask task = MessageFactory.getTask(MessageFactory.wrap(ModifyDealPwdRequestTask.TYPE, ModifyDealPwdRequestTask.OP));
			task.execute(requestTask);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 保存 mina 的 sessionid
	 * 
	 * @param context
	 * @param sessionId
	 */
	public static void saveSessionId(Context context, String sessionId) {
		// putString with null removes the key, so after logout checkOnline reads null and
		// getSessionId reads an empty string; commit writes synchronously, so the value is saved
		// before the method returns.
		getSharedPreOfMina(context).edit().putString("mina_sessionid", sessionId).commit();
	}

	public static void saveUserName(Context context, String userName) {
		getSharedPreOfMina(context).edit().putString("mina_username", userName).commit();
	}

	public static String getUserName(Context context) {
		return getSharedPreOfMina(context).getString("mina_username", "");
	}

	public static void savePwd(Context context, String pwd) {
		getSharedPreOfMina(context).edit().putString("mina_password", pwd).commit();
	}

	public static String getSessionId(Context context) {
		return getSharedPreOfMina(context).getString("mina_sessionid", "");
	}

	/**
	 * A null context falls back to mcontext, so a null argument works only after getInstanse has
	 * stored a context.
	 */
	public static SharedPreferences getSharedPreOfMina(Context context) {
		if (context == null) {
			context = mcontext;
		}
		return context.getSharedPreferences("mina", Context.MODE_PRIVATE);
	}

	public static String getIP() {
		return IP_ADDRESS;
	}

	public static int getPort() {
		return PORT;
	}

	public static boolean isMsgCenter = false;

	public static int accounttype = 0;
	public static String CRM_PACKAGE_NAME = "com.solneren.android.athena";
	public static String CLIENT_PACKAGE_NAME = "com.solneren.android.prometheus";

	/**
	 * Reads the installed versionName of the package chosen by the account type; any other type,
	 * or a package that is not installed, gives an empty string.
	 */
	public static String getOldVerName(Context context, int type) {
		String verName = "";
		try {
			if (type == Constants.TYPE_customer_manager) {
				verName = context.getPackageManager().getPackageInfo(CRM_PACKAGE_NAME, 0).versionName;
			} else if (type == Constants.TYPE_customer) {
				verName = context.getPackageManager().getPackageInfo(CLIENT_PACKAGE_NAME, 0).versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return verName;
	}

	/**
	 * 获取mac
	 * 
	 * @param ctx
	 * @return
	 */
	public static String getMacAddress(Context ctx) {
		// Reads the MAC from the current Wi-Fi connection info; within this class the result only
		// feeds the login device string.
		WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		return info.getMacAddress();
	}
}
