package com.garnoro.jinlusupport.filesend;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;

/**
 * 文件发送，消息发送流程接口
 */
public interface MessageSendFileTask {

	/**
	 * 处理流程
	 * 
	 * @param buffer
	 * @param ioSession
	 */
	public void execute(IoBuffer buffer,IoSession ioSession);

	/**
	 * 处理流程
	 * 
	 * @param message
	 * @param sendFileSession
	 */
	public void execute(MessageSendFileTask message,SendFileConnectSession sendFileSession) throws Exception;
}
