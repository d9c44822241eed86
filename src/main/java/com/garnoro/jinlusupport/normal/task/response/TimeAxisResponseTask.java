/*
 * Decodes a time-axis list, each entry a content string and a time string, and passes the whole
 * list once to the static listener's receivedTimeAxis. A signed 16-bit count comes first. Each
 * entry then holds two strings, each an unsigned 16-bit length followed by that many bytes.
 */
package com.garnoro.jinlusupport.normal.task.response;

import com.garnoro.jinlusupport.AppLog;
import com.garnoro.jinlusupport.chat.interfaces.NormalResponseListenerInterface;
import com.garnoro.jinlusupport.chat.task.MessageTask;
import com.garnoro.jinlusupport.data.TimeAxisData;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * 时间轴列表反馈
 */
public class TimeAxisResponseTask implements MessageTask {
	public static byte TYPE = 64;
	public static byte OP = 6;
	static NormalResponseListenerInterface listener;
	private static final String TAG = "TimeAxisResponseTask";

	@Override
	public void execute(IoBuffer buffer) {
		AppLog.v(TAG, "收到时光轴");
		List<TimeAxisData> timeAxisList = new ArrayList<TimeAxisData>();
		// Zero or a negative count still delivers an empty list to the listener.
		int timeAxisLen = buffer.getShort();
		while (timeAxisLen-- > 0) {
			TimeAxisData timeAxisData = new TimeAxisData();
			byte[] contentBuffer = new byte[buffer.getUnsignedShort()];
			buffer.get(contentBuffer);
			timeAxisData.setContent(new String(contentBuffer).trim());
			byte[] timeBuffer = new byte[buffer.getUnsignedShort()];
			buffer.get(timeBuffer);
			// The time stays text exactly as sent, only trimmed; no parsing happens here.
			timeAxisData.setTime(new String(timeBuffer).trim());
			timeAxisList.add(timeAxisData);
		}
		listener.receivedTimeAxis(timeAxisList);
	}

	/**
	 * 注册回复信息的监听
	 * @param resplistener
	 */
	public static void addResponseListener(NormalResponseListenerInterface resplistener) {
		listener = resplistener;
	}

	@Override
	public void execute(MessageTask message) throws Exception {
	}

}
