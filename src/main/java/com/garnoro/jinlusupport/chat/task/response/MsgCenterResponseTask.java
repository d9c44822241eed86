/*
 * Decodes a message-centre list reply from a MINA buffer into one item per string and hands the
 * whole list to the registered listener. Each item is an instance of this same class that carries
 * only content. The listener is a static field shared by all instances, so addResponseListener has
 * to run before a reply arrives.
 */
package com.garnoro.jinlusupport.chat.task.response;

import com.garnoro.jinlusupport.AppLog;
import com.garnoro.jinlusupport.chat.interfaces.ResponseListenerInterface;
import com.garnoro.jinlusupport.chat.task.MessageTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * 消息中心列表反馈 (0x40 0x01, 对应请求 0x30 0x01)
 * 包体: short 条数 n, 然后 n 条 { short 长度, 消息内容 }
 */
public class MsgCenterResponseTask implements MessageTask {
	private static final String TAG = "MsgCenterResponseTask";
	static ResponseListenerInterface listener;
	public static byte TYPE = (byte) 0x40;
	public static byte OP = (byte) 0x01;
	private String content;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Override
	public void execute(IoBuffer buffer) {
		AppLog.v(TAG, "MsgCenterResponseTask execute!");
		List<MsgCenterResponseTask> msgList = new ArrayList<MsgCenterResponseTask>();
		// Example: a count of 2, then length 5 with 5 bytes and length 3 with 3 bytes, yields two
		// items; a count of zero or less yields an empty list.
		int length = buffer.getShort();
		while (length-- > 0) {
			byte[] contentBytes = new byte[buffer.getShort()];
			buffer.get(contentBytes);
			MsgCenterResponseTask item = new MsgCenterResponseTask();
			// Decoded with the platform default charset; trim also strips control characters such
			// as NUL padding at either end.
			item.setContent(new String(contentBytes).trim());
			msgList.add(item);
		}
		AppLog.i(TAG, "消息中心消息条数：" + msgList.size());
		listener.receivedMsgCenterList(msgList);
	}

	@Override
	public void execute(MessageTask message) {
	}

	public static void addResponseListener(ResponseListenerInterface resplistener) {
		listener = resplistener;
	}
}
