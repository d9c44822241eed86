/*
 * Handles the server's failure notice for a request: execute reads a one-byte type, a one-byte
 * protocol id and a length-prefixed comment from the buffer, which starts just past the message
 * key, then passes all three to the listener's requestOverTimeCb. The listener is a static field
 * shared by every instance, so addResponseListener must be called before such a message arrives.
 */
package com.garnoro.jinlusupport.chat.task.response;

import com.garnoro.jinlusupport.AppLog;
import com.garnoro.jinlusupport.chat.interfaces.ResponseListenerInterface;
import com.garnoro.jinlusupport.chat.task.MessageTask;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * 客服中心请求失败反馈
 */
public class MsgCenterFailedResponseTask implements MessageTask {
	private static final String TAG="MsgCenterFailedResponseTask";
	static ResponseListenerInterface listener;
	public static byte TYPE = (byte)0x40;
	public static byte OP = (byte)0x00;
	
	/**
	 * Static, so each message overwrites the values left by the previous one.
	 */
	private static int type;
	private static int protocolId;
	private static String comment;

	@Override
	public void execute(IoBuffer buffer) {
		AppLog.v(TAG, "MsgCenterFailedResponseTask execute!");
		// get() returns a signed byte, so values above 0x7F arrive as negative ints.
		type=buffer.get();
		protocolId=buffer.get();
		// Signed two-byte length; the comment bytes are decoded with the platform default charset
		// and trimmed.
		int commentLength=buffer.getShort();
		byte[] commentBytes=new byte[commentLength];
		buffer.get(commentBytes);
		comment=new String(commentBytes).trim();
		AppLog.i(TAG, "MsgCenterFailedResponseTask type="+type);
		AppLog.i(TAG, "MsgCenterFailedResponseTask id:"+protocolId);
		listener.requestOverTimeCb(type,protocolId, comment);
	}

	@Override
	public void execute(MessageTask message) {
	}
	
	public static void addResponseListener(ResponseListenerInterface resplistener) {
		listener=resplistener;	
	}

}
