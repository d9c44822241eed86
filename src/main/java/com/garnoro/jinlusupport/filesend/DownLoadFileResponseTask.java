/*
 * Both execute methods are empty, so a message routed to this task is consumed with no effect.
 */
package com.garnoro.jinlusupport.filesend;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;

/**
 * 下载文件反馈请求
 */
public class DownLoadFileResponseTask implements MessageSendFileTask {
	private static final String TAG = "DownLoadFileResponseTask";
	public static byte TYPE = 0x10;
	public static byte OP = 0xf;

	@Override
	public void execute(IoBuffer buffer, IoSession ioSession) {

	}

	@Override
	public void execute(MessageSendFileTask message,
			SendFileConnectSession sendFileSession) throws Exception {
	}

}
