/*
 * Reads a system push message, wraps its text in an IMMessage and passes it to the listener's
 * receivedSysMessage. The body is one terminal-number byte, which is skipped, then a two-byte
 * length and that many content bytes.
 */
package com.garnoro.jinlusupport.chat.task.response;

import com.garnoro.jinlusupport.AppLog;
import com.garnoro.jinlusupport.chat.IMMessage;
import com.garnoro.jinlusupport.chat.interfaces.ResponseListenerInterface;
import com.garnoro.jinlusupport.chat.task.MessageTask;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * 系统推送消息
 */
public class SysMsgResponseTask implements MessageTask {
	private static final String TAG = "SysMsgResponseTask";
	static ResponseListenerInterface listener;
	public static byte TYPE = 0x10;
	public static byte OP = 0x0c;
	private String content;
	

	public String getContent() {
		return content;
	}

	
	public void setContent(String content) {
		this.content = content;
	}

	@Override
	public void execute(IoBuffer buffer) {
		AppLog.v(TAG, "SysMsgResponseTask execute!");
		// 客服端终端编号
		buffer.get();
		int contentLength = buffer.getShort();
		// With a zero or negative length nothing more is read, and content keeps whatever this
		// instance held before, which is null on first use.
		if (contentLength > 0) {
			byte[] contentBytes = new byte[contentLength];
			buffer.get(contentBytes);
			content = new String(contentBytes).trim();
		}

		AppLog.i(TAG, "收到系统推送消息" + "    content：" + content);
		
		IMMessage immsg = new IMMessage();
		immsg.setContent(content);
		listener.receivedSysMessage(immsg);
	}

	@Override
	public void execute(MessageTask message) {

	}

	public static void addResponseListener(ResponseListenerInterface resplistener) {
		listener = resplistener;
	}

}
