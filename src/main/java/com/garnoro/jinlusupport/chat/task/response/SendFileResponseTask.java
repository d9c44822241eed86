/*
 * Handles the server's reply to a file send request by opening a separate upload connection.
 * execute reads the server-assigned file id and the local path id, looks the path up in
 * SendFileRequestTask.pathMap, configures a new SendFileConnectSession for upload and starts its
 * connection. It then reports the path, file id and path id to the shared static listener.
 */
package com.garnoro.jinlusupport.chat.task.response;

import android.content.Context;

import com.garnoro.jinlusupport.AppLog;
import com.garnoro.jinlusupport.chat.interfaces.ResponseListenerInterface;
import com.garnoro.jinlusupport.chat.task.MessageTask;
import com.garnoro.jinlusupport.chat.task.request.SendFileRequestTask;
import com.garnoro.jinlusupport.filesend.SendFileConnectSession;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * 发送文件反馈流程，发送附件方式
 */
public class SendFileResponseTask implements MessageTask {
	private static final String TAG = "SendFileResponseTask";
	static ResponseListenerInterface listener;
	public static byte TYPE = (byte) 0x20;
	public static byte OP = (byte) 0x08;
	private long fileId;
	private String filePath;
	private int filePathId;
		
	public long getFileId() {
		return fileId;
	}

	public void setFileId(long fileId) {
		this.fileId = fileId;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	
	public int getFilePathId() {
		return filePathId;
	}

	public void setFilePathId(int filePathId) {
		this.filePathId = filePathId;
	}

	@Override
	public void execute(IoBuffer buffer) {

		fileId = buffer.getLong();
		// The path id is the local key under which the request stored the path; it also becomes
		// the new session's local message id.
		filePathId = buffer.getInt();
		filePath = SendFileRequestTask.pathMap.get(filePathId);
		AppLog.v(TAG, "文件路径：" + filePath);
		AppLog.v(TAG, "fileId:" + fileId);
		SendFileConnectSession sendFileConnect=new SendFileConnectSession();
		sendFileConnect.setFilePath(filePath);
		sendFileConnect.setFileId(fileId);
		//0代表上传
		sendFileConnect.setMsgType(0);
		sendFileConnect.setMessageIdLocal(filePathId);
		sendFileConnect.createMinaConnect();
		// The listener is called only after createMinaConnect has returned.
		listener.sendFileCallBack(filePath, fileId, filePathId);
	}

	@Override
	public void execute(MessageTask message) throws Exception {
	}

	public static void addResponseListener(ResponseListenerInterface resplistener,Context context) {
		listener = resplistener;
	}

}
