/*
 * Sends the handshake that opens a file transfer connection: a 10-byte message of type, op and the
 * client's current time in milliseconds. The codec sends it without XOR masking, since no key
 * exists until the handshake response arrives.
 */
package com.garnoro.jinlusupport.filesend;

import com.garnoro.jinlusupport.AppLog;

import java.nio.ByteBuffer;
import java.util.Calendar;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;

/**
 * 文件发送，握手请求
 */
public class HandRequestTask implements MessageSendFileTask {
	private static final String TAG = "HandRequestTasek";
	public static byte TYPE = 0x10;
	public static byte OP = 0x01;

	@Override
	public void execute(IoBuffer buffer,IoSession ioSession) {
	}

	@Override
	public void execute(MessageSendFileTask message,SendFileConnectSession sendFileSession)
			throws Exception {
		AppLog.v(TAG, "开始写入握手消息");
		// 获取当前时间的毫秒数
		long longtime = Calendar.getInstance().getTimeInMillis();
		ByteBuffer buffer = ByteBuffer.allocate(10);
		buffer.put(TYPE);
		buffer.put(OP);
		buffer.putLong(longtime);
		buffer.flip();
		sendFileSession.getmSession().write(buffer);
	}

}
