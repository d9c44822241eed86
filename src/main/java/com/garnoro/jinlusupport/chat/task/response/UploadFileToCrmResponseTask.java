/*
 * Reports whether a file upload succeeded. execute skips the eight-byte file id, reads a one-byte
 * result and a description with a two-byte length prefix, and passes the result and the
 * description to the listener's uploadFileToCrmCallBack.
 */
package com.garnoro.jinlusupport.chat.task.response;

import com.garnoro.jinlusupport.chat.interfaces.ResponseListenerInterface;
import com.garnoro.jinlusupport.chat.task.MessageTask;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * 文件上传反馈接口，用于通知给前台是否上传成功
 */
public class UploadFileToCrmResponseTask implements MessageTask{
	private static final String TAG="UploadFileToCrmResponseTask";
	static ResponseListenerInterface listener;
	public static byte TYPE = (byte)0x40;
	public static byte OP = (byte)0x03;

	@Override
	public void execute(IoBuffer buffer) {
		//上传文件编号
		buffer.getLong();
		//上传结果
		byte respValue=buffer.get();
		//结果描述长度
		Short resultLength=buffer.getShort();
		byte[] resultBuf=new byte[resultLength];
		buffer.get(resultBuf);
		// Decoded with the platform default charset and, unlike the other response tasks, not
		// trimmed.
		listener.uploadFileToCrmCallBack(respValue,new String(resultBuf));	
	}

	@Override
	public void execute(MessageTask message) throws Exception {

	}
	
	public static void addResponseListener(ResponseListenerInterface resplistener) {
		listener=resplistener;	
	}

}
