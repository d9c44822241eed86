/*
 * Callback contract for chat-side events, which an implementer receives one method at a time. The
 * events are the time offset, login success or failure, the two passive logouts, incoming chat,
 * system and file messages, message-center lists, request timeouts, and the results of file sends,
 * file-type queries and uploads. The interface holds no state, so ordering and threading depend
 * entirely on whoever calls these methods.
 */
package com.garnoro.jinlusupport.chat.interfaces;

import com.garnoro.jinlusupport.chat.IMMessage;
import com.garnoro.jinlusupport.chat.task.response.MsgCenterResponseTask;
import com.garnoro.jinlusupport.filesend.SendFileConnectSession;

import java.util.List;
import java.util.Map;

public interface ResponseListenerInterface {
	
	public void getMistiming(long mistiming);
	public void loginSuccess();
	public void loginFaild(String reason);
	public void logoutPassive();
	public void logoutPassiveForCrm();
	public void receivedNewMessage(IMMessage imMessage);
	public void receivedFileMsg(SendFileConnectSession file);
	public void receivedMsgCenterList(List<MsgCenterResponseTask> list);
	public void receivedSysMessage(IMMessage imMessage);
	public void requestOverTimeCb(int failType, int protocolId, String comment);
	public void sendFileCallBack(String filePath, long fileId, int messageId);
	public void sendFileFailed(String filePath, long fileId, int messageId);
	public void getFileTypeListCallBack(Map<String, Long> map);
	public void uploadFileToCrmCallBack(int result, String reason);
}
