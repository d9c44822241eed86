/*
 * Builds the upload request frame and writes it to the file session; only the overload taking a
 * task and a SendFileConnectSession does any work. The reply arrives in TimeServerSendFileHandler
 * as UploadFileResponseTask's opcode, and that reply starts the file upload.
 */
package com.garnoro.jinlusupport.filesend;

import com.garnoro.jinlusupport.AppLog;
import com.garnoro.jinlusupport.chat.task.request.SendFileRequestTask;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;

public class UploadFileRequestTask implements MessageSendFileTask {
	private static final String TAG = "UploadFileRequestTask";

	/**
	 * TYPE and OP form the first two bytes of the request frame.
	 */
	public static byte TYPE = 0x10;
	public static byte OP = 0x0d;
	private String userName;
	private long fileId;
	private int fileSize;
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

	public int getFileSize() {
		return fileSize;
	}

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}	

	@Override
	public void execute(IoBuffer buffer, IoSession ioSession) {
		
	}

	@Override
	public void execute(MessageSendFileTask message,
			SendFileConnectSession sendFileSession) throws Exception {
		AppLog.v(TAG, "进入文件上传请求消息封装流程");
		UploadFileRequestTask uploadFileTask = (UploadFileRequestTask) message;
		AppLog.v(TAG, "file_id:" + uploadFileTask.getFileId());
		AppLog.v(TAG, "file_size:" + uploadFileTask.getFileSize());
		AppLog.v(TAG, "user_type:" + SendFileRequestTask.userType);

		byte[] bytesForWrite;
		try {
			bytesForWrite = uploadFileTask.getUserName().getBytes("UTF-8");
			// The 17 fixed bytes are type, op and user type (one byte each), a two-byte name
			// length, an eight-byte file id and a four-byte size; for example, a 3-byte UTF-8 name
			// gives a 20-byte frame.
			int allWriteBytesLength = 17+bytesForWrite.length;
			ByteBuffer byteBuffer = ByteBuffer.allocate(allWriteBytesLength);
			byteBuffer.put(TYPE);
			byteBuffer.put(OP);
			byteBuffer.put(SendFileRequestTask.userType);
			// The length counts UTF-8 bytes, not characters, and is cast to fit the two-byte
			// field.
			byteBuffer.putShort((short) bytesForWrite.length);
			byteBuffer.put(bytesForWrite);
			byteBuffer.putLong(uploadFileTask.getFileId());
			byteBuffer.putInt(uploadFileTask.getFileSize());
			((Buffer) byteBuffer).flip();
			// Needs the mina session that LoginTask's connect listener stored.
			sendFileSession.getmSession().write(byteBuffer);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		//在此处收到反馈信令后再启用文件上传
	}
}
