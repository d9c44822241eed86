/*
 * Supplies the heartbeat frame for Apache MINA's keep-alive filter, which getRequest builds from
 * the TYPE byte, the OP byte and the current time in epoch milliseconds.
 */
package com.garnoro.jinlusupport.chat.task;

import com.garnoro.jinlusupport.AppLog;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Calendar;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.keepalive.KeepAliveMessageFactory;

public class KeepAliveMessageFactoryImpl implements KeepAliveMessageFactory {

	public static byte TYPE = 16;
	public static byte OP = 01;
	
	
	/**
	 * isRequest and isResponse both always return false, so no received message is recognized as a
	 * keep-alive, and getResponse returns null, so no reply is built.
	 */
	@Override
	public boolean isRequest(IoSession session, Object message) {
		
		return false;
	}

	@Override
	public boolean isResponse(IoSession session, Object message) {
		
		return false;
	}

	@Override
	public Object getRequest(IoSession session) {
		
		long longtime = Calendar.getInstance().getTimeInMillis();
		
		// The buffer needs 1 byte for TYPE, 1 for OP and 8 for the long, so 10 bytes fill it
		// exactly; the long is written big-endian, the ByteBuffer default. The flip sets the limit
		// to 10 and the position to 0, and without it a reader would see zero remaining bytes.
		ByteBuffer byteBuffer = ByteBuffer.allocate(10);
		byteBuffer.put(TYPE);
		byteBuffer.put(OP);
		byteBuffer.putLong(longtime);
		
		((Buffer) byteBuffer).flip();
		
		AppLog.v("心跳包", "请求预设信息: " + byteBuffer);
		
		return byteBuffer;

	}

	@Override
	public Object getResponse(IoSession session, Object request) {
		
		return null;
	}

}
