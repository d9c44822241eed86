/*
 * Routes every message received on a MINA session to its task. Each message is expected to be a
 * byte array whose first two bytes are the key built from a type and an op; the rest is left in
 * the buffer for the task to read. Errors are only printed and logged, and the other session
 * events do nothing beyond the adapter's defaults.
 */
package com.garnoro.jinlusupport.chat.task.response;

import com.garnoro.jinlusupport.AppLog;
import com.garnoro.jinlusupport.chat.task.MessageFactory;
import com.garnoro.jinlusupport.chat.task.MessageTask;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

/**
 * 消息处理中心
 */
public class TimeServerHandler extends IoHandlerAdapter {
	private static final String TAG = "TimeServerHandler";

	@Override
	public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
		cause.printStackTrace();
		AppLog.e(TAG, cause);
	}

	@Override
	public void messageReceived(IoSession session, Object message) throws Exception {
		super.messageReceived(session, message);

		byte[] bytes = (byte[]) message;
		IoBuffer buffer = IoBuffer.wrap(bytes);
		short key = buffer.getShort();

		// Runs on every received message, not only the first, and always before the lookup below.
		MessageFactory.initialize();// 必须调用一次，任务才会被加载进来
		MessageTask task = MessageFactory.getTask(key);
		// The buffer's position is now just past the two key bytes, so each task reads only its
		// own body.
		task.execute(buffer);
	}

	@Override
	public void sessionIdle(IoSession ios, IdleStatus idleStatus) throws Exception {
	}

	@Override
	public void sessionOpened(IoSession session) {
	}

	@Override
	public void messageSent(IoSession session, Object message) {
	}

	@Override
	public void sessionCreated(IoSession session) {
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception {
		super.sessionClosed(session);
	}

}
