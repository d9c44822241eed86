/*
 * Handles the handshake response on a file transfer connection and then starts the transfer.
 * execute reads the server time and the echoed client time, then the XOR key that the codec uses
 * for every later message. Finally it looks up the connection's SendFileConnectSession by session
 * id and sends either the upload request or the download request.
 */
package com.garnoro.jinlusupport.filesend;

import com.garnoro.jinlusupport.AppLog;
import com.garnoro.jinlusupport.chat.interfaces.ResponseListenerInterface;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;

/**
 * 文件发送，握手反馈
 */
public class HandResponseTask implements MessageSendFileTask {
	private static final String TAG="HandResponseTask";
	static ResponseListenerInterface listener;
	public static byte TYPE = 0X10;
	public static byte OP = 0X02;
	private static long mistiming;
	/**
	 * Static and public, so one key is shared by every file transfer connection and each handshake
	 * response replaces it.
	 */
	public static byte[] mask;

	@Override
	public void execute(IoBuffer buffer,IoSession ioSession) {
		AppLog.v(TAG, "发送文件流程，新的Socket收到握手反馈:" + buffer.remaining());

		long servicetime = buffer.getLong();// 读取服务器当前时间
		long currtime = buffer.getLong();// 读取客服端发送消息时的时间
		mistiming = servicetime - currtime;// 服务器和手机的时间差

		// 密钥从这里开始，读取密钥长度
		int maskleng = buffer.getUnsignedShort();
		mask = new byte[maskleng];
		buffer.get(mask);// 读取密钥
		
		//得到文件发送会话
		SendFileConnectSession sendFileConnectSession=SendFileUtils.sendFileMap.get(ioSession.getId());
		AppLog.v(TAG, "filePath:"+sendFileConnectSession.getFilePath());

		try {
			// 进行文件发送流程（上传发送，下载文件）
			//发送
			if (sendFileConnectSession.getMsgType()==0) {
				SendFileUtils.upLoadFileRequest(sendFileConnectSession);
			}
			//下载文件，接收
			else if (sendFileConnectSession.getMsgType()==1) {
				SendFileUtils.downLoadFileRequest(sendFileConnectSession);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void execute(MessageSendFileTask message,SendFileConnectSession sendFileSession) {
			
	}
	
	public static void addResponseListener(ResponseListenerInterface resplistener) {
		listener=resplistener;	
	}
}
