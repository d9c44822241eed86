/*
 * Acknowledges the upload request reply: execute only logs and reads nothing from the buffer, and
 * the MessageTask overload is empty.
 */
package com.garnoro.jinlusupport.chat.task.response;

import com.garnoro.jinlusupport.AppLog;
import com.garnoro.jinlusupport.chat.task.MessageTask;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * 上传文件请求反馈
 */
public class UploadFileResponseTask implements MessageTask {
	private static final String TAG = "UploadFileResponseTask";
	
	public static byte TYPE = (byte)0x10;
	public static byte OP = (byte)0x0e;

	@Override
	public void execute(IoBuffer buffer) {
		AppLog.v(TAG, "收到上传文件请求对应反馈，开始上传文件");
	}

	@Override
	public void execute(MessageTask message) throws Exception {
	}
	
}
