/*
 * Builds and sends the download request on a file transfer connection.
 * execute(MessageSendFileTask, SendFileConnectSession) takes the file id and the user name from
 * the passed task. It writes type, op, the shared SendFileRequestTask.userType, a length-prefixed
 * UTF-8 user name and the eight-byte file id into a ByteBuffer, then writes that to the session,
 * where the codec adds the frame prefix and the masking.
 */
package com.garnoro.jinlusupport.filesend;

import com.garnoro.jinlusupport.AppLog;
import com.garnoro.jinlusupport.chat.task.request.SendFileRequestTask;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;

/**
 * 文件下载请求流程
 */
public class DownLoadFileRequestTask implements MessageSendFileTask {
	private static final String TAG = "DownLoadFileRequestTask";
	public static byte TYPE = 0x10;
	public static byte OP = 0x0f;

	private String userName;
	private long fileId;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public long getFileId() {
		return fileId;
	}

	public void setFileId(long fileId) {
		this.fileId = fileId;
	}

	@Override
	public void execute(IoBuffer buffer, IoSession ioSession) {

	}

	@Override
	public void execute(MessageSendFileTask message,
			SendFileConnectSession sendFileSession) throws Exception {
		AppLog.v(TAG, "进入文件下载请求消息封装流程");
		DownLoadFileRequestTask downloadFileRequestTask = (DownLoadFileRequestTask) message;// 获取文件下载请求消息任务

		AppLog.v(TAG, "file_id:" + downloadFileRequestTask.getFileId());
		AppLog.v(TAG, "user_type:" + SendFileRequestTask.userType);
		AppLog.v(TAG, "username:" + downloadFileRequestTask.getUserName());
		
		try {
			byte[] bytesUserName = downloadFileRequestTask.getUserName()
					.getBytes("UTF-8");
			// The fields take 13 bytes plus the name (1+1+1+2+8); flip sets the limit to what was
			// written, so only those bytes are sent, for example 18 for a 5-byte name.
			int msgLength = 17 + bytesUserName.length;
			ByteBuffer byteBuffer = ByteBuffer.allocate(msgLength);
			byteBuffer.put(TYPE);
			byteBuffer.put(OP);
			byteBuffer.put(SendFileRequestTask.userType);
			byteBuffer.putShort((short) bytesUserName.length);
			byteBuffer.put(bytesUserName);
			byteBuffer.putLong(downloadFileRequestTask.getFileId());
			byteBuffer.flip();
			sendFileSession.getmSession().write(byteBuffer);
		} catch (UnsupportedEncodingException e) {
			// An encoding failure is printed and nothing is sent.
			e.printStackTrace();
		}
	}
}
