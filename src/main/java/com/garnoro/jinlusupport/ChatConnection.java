/*
 * Facade the app calls to drive the Mina chat client. A lazily created singleton holds the last
 * Context given to getInstanse, and nearly every method forwards straight to MinaChatUtils,
 * passing that Context where the call needs one. Links are opened with startConnection and
 * startMsgCenterConn. Listeners are attached with addConnectionListener and addNormalListener.
 * Link state is read back from the ConnectSession and ConnectSessionMsgCenter singletons.
 * downFileFromServer is the only method with logic of its own: it turns a received file message
 * into a new SendFileConnectSession.
 */
package com.garnoro.jinlusupport;

import android.content.Context;
import android.content.SharedPreferences;

import com.garnoro.jinlusupport.chat.ConnectSession;
import com.garnoro.jinlusupport.chat.ConnectSessionMsgCenter;
import com.garnoro.jinlusupport.chat.IMMessage;
import com.garnoro.jinlusupport.chat.MinaChatUtils;
import com.garnoro.jinlusupport.chat.interfaces.NormalResponseListenerInterface;
import com.garnoro.jinlusupport.chat.interfaces.ResponseListenerInterface;
import com.garnoro.jinlusupport.data.BankCardData;
import com.garnoro.jinlusupport.filesend.SendFileConnectSession;

import org.apache.mina.core.future.ConnectFuture;

/**
 *此类为Mina连接的入口
 */
public class ChatConnection{
	private static final String TAG = "ChatConnection";
	private static ChatConnection mIntance;
	/**
	 * Static and shared by every instance method; each getInstanse or setInstanse call overwrites
	 * it, so MinaChatUtils always receives the Context from the most recent caller.
	 */
	public static Context mcontext;

	/**
	 * The Context is stored before the null check, so a null argument still replaces any earlier
	 * Context; the instance itself is created once and never reset.
	 */
	public static ChatConnection getInstanse(Context mcontext) {
		setInstanse(mcontext);
		if (mcontext == null) {
			AppLog.e(TAG, " getInstanse   mcontext == null  ");
		}
		if (mIntance == null) {
			AppLog.e(TAG, "ChatConnection intance is null!");
			mIntance = new ChatConnection();
		}
		return mIntance;
	}

	public static void setInstanse(Context mcontext) {
		ChatConnection.mcontext = mcontext;
	}
	
	public void startConnection(String host,int port,String account,String password,int loginType){
		MinaChatUtils.getInstanse(mcontext).initMinaConnect(host,port,account,password,loginType);
		
	}
	public void startMsgCenterConn(String host_msgcenter,int port_msgcenter){
		
		MinaChatUtils.getInstanse(mcontext).initMsgCenterConnect(host_msgcenter, port_msgcenter);
	}
	public void stopConnection() {
		MinaChatUtils.logout(mcontext);
		
	}
	public void sendMessage(String sender, String sendTo, String message,
			int isFrom) throws Exception {
		MinaChatUtils.sendMessage(sender, sendTo, message, isFrom);
		
	}

	public void sendFileMessage(String from,String to, String filePath,
			int type, int fileType,int messageId) throws Exception {
		MinaChatUtils.sendFileMessage(from, to,filePath,type,fileType,messageId);
	}
	
	public void uploadFileToCrm(long userId, long fileId, long fileType,
			byte isFrom, String customer) throws Exception{
		MinaChatUtils.uploadFileToCrm(userId,fileId,fileType,isFrom,customer);
	}
	public void downFileFromServer(IMMessage message){
		
		// Content must hold at least three '#'-separated fields: index 1 is the file id and index
		// 2 the message id, both parsed as long. For example "f#42#7" gives fileId 42 and msgId 7.
		// Fewer fields throw ArrayIndexOutOfBoundsException, and non-numeric ones throw
		// NumberFormatException at the parse below.
		String msg = message.getContent();
		String fileId = msg.split("#")[1];
		String msgId = msg.split("#")[2];
		// Message type 12 maps to file type 0 and 13 maps to 1; any other type also falls through
		// to 0.
		int type = 0;
		switch (message.getType()) {
		case 12:
			type = 0;
			break;
		case 13:
			type = 1;
			break;
		default:
			break;
		}
		// Each download gets its own SendFileConnectSession with its own connection, separate from
		// the chat session.
		SendFileConnectSession sendFileConnect = new SendFileConnectSession();
		sendFileConnect.setReceiveFileMessage(message);
		sendFileConnect.setFileId(Long.parseLong(fileId));
		sendFileConnect.setMsgType(1);
		sendFileConnect.setFileType(type);
		sendFileConnect.setMessageId(Long.parseLong(msgId));
		// Every field is set before the connection is started.
		sendFileConnect.createMinaConnect();
	}
	public void getFileTypeList() throws Exception{
		MinaChatUtils.getFileTypeList();
	}
	public void getCityList(){
		MinaChatUtils.getCityList();
	}
	public void getBankCardList(String userName) {
		MinaChatUtils.getBankCardList(userName);
		
	}
	public void getTimeAxis(String phone, int page, int pagesize) {
		MinaChatUtils.getTimeAxis( phone, page, pagesize);
	}
	
	public void addBankCard(String userName,BankCardData bankCard){
		MinaChatUtils.addBankCard(userName, bankCard);
	}
	public void setDealPassword(String userName,String password,String code){
		
		MinaChatUtils.setDealPassword(userName,password,code);
	}
	public void applyBuy(String userName, String productId,String productName,String amt) {
		MinaChatUtils.applyBuy(userName, productId,productName,amt);
	}
	public void payment(String userName, long orderId, long bankCardId, String password) {
		MinaChatUtils.payment(userName,orderId,bankCardId,password);
	}
	public void modifyDealPwd(String userName, String passwordOld,
			String passwordNew) {
		MinaChatUtils.modifyDealPwd(userName,passwordOld,passwordNew);
	}
	public void addConnectionListener(ResponseListenerInterface listener) {
		MinaChatUtils.setResponseListener(listener, mcontext);
		
	}
	public void addNormalListener(NormalResponseListenerInterface listener) {
		MinaChatUtils.setNormalResponseListener(listener, mcontext);
		
	}
	
	/**
	 * Static and uses the Context passed in rather than mcontext, so it works before getInstanse
	 * has been called.
	 */
	public static SharedPreferences getSharedPreOfMina(Context context) {
		return MinaChatUtils.getSharedPreOfMina(context);
	}
	public static void getMsgCenterList(){
		MinaChatUtils.msgCenterRequest();
	}

	 //获取连接状态
    public boolean minaIsConnected(){
    	// ConnectSession replaces its future on every connect attempt, so this reports on the
    	// latest attempt only.
    	ConnectFuture future = ConnectSession.getInstance().getFuture(); // null before the first connect
    	// True only when an attempt has completed with a session and that session is still open; a
    	// pending, failed or cancelled attempt, or a later close, gives false.
    	return future != null && future.isConnected() && future.getSession().isConnected();
    }
    public boolean minaSysMessageIsConnected(){
    	// Same check against the message-centre link, whose future is likewise null until its
    	// first connect attempt.
    	ConnectFuture future = ConnectSessionMsgCenter.getInstance().getFuture();
    	return future != null && future.isConnected() && future.getSession().isConnected();
    }
}
