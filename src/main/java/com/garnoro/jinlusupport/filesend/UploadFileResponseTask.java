/*
 * Holds the type and opcode of the upload-ready reply; the handler matches these and sends the
 * file itself, so both execute methods do nothing.
 */
package com.garnoro.jinlusupport.filesend;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;

/**
 * 文件上传请求反馈
 */
public class UploadFileResponseTask implements MessageSendFileTask {
	private static final String TAG = "UploadFileResponseTask";

	public static byte TYPE = 0x10;
	public static byte OP = 0x0e;
	

	@Override
	public void execute(IoBuffer buffer, IoSession ioSession) {
		
	}

	@Override
	public void execute(MessageSendFileTask message,
			SendFileConnectSession sendFileSession) throws Exception {
		
	}
}
