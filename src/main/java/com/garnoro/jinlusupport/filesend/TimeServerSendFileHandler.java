/*
 * A mina handler for file-transfer connections that finds each session's SendFileConnectSession by
 * mina session id. Each received byte[] starts with a two-byte opcode. An upload-ready reply makes
 * it send the whole file. In download mode every message is appended to the target file. Anything
 * else is dispatched to the MessageSendFileTask registered for that opcode. On close it finishes a
 * download: it closes the stream and notifies the listener, then either sends a read mark or
 * deletes the file if an exception was flagged.
 */
package com.garnoro.jinlusupport.filesend;

import com.garnoro.jinlusupport.AppLog;
import com.garnoro.jinlusupport.chat.task.MessageFactory;
import com.garnoro.jinlusupport.chat.task.MessageTask;
import com.garnoro.jinlusupport.chat.task.request.ChatMsgResponseBackTask;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

public class TimeServerSendFileHandler extends IoHandlerAdapter {

    private static final String TAG = "TimeServerSendFileHandler";

    @Override// 异常捕获
    public void exceptionCaught(IoSession session, Throwable cause)
	    throws Exception {

	cause.printStackTrace();
	// 标记该会话出现异常
	SendFileUtils.sendFileMap.get(session.getId()).setIfException(true);
	AppLog.e(TAG, cause);
    }

    @Override
    public void messageReceived(IoSession session, Object message)
	    throws Exception {
	super.messageReceived(session, message);
	AppLog.v(TAG, "收到消息" + "session Id:" + session.getId());
	SendFileConnectSession sendFileConnectSession = SendFileUtils.sendFileMap
		.get(session.getId());
	byte messageByte[] = (byte[]) message;
	// Wrapping shares the array, so getShort reads the first two bytes and leaves the position
	// after them.
	IoBuffer ioBuffer = IoBuffer.wrap(messageByte);
	// The first two bytes are the opcode. UploadFileResponseTask's is the upload-ready reply to
	// UploadFileRequestTask; on a download the same two bytes may start the file's data.
	short returnOP = ioBuffer.getShort();
	
	// The receiveFileFlag check keeps download data that starts with the same two bytes from being
	// taken as the upload reply.
	if(returnOP == MessageSendFileFactory.wrap(UploadFileResponseTask.TYPE, UploadFileResponseTask.OP) && !sendFileConnectSession.isReceiveFileFlag()){	//收到上传文件准备成功反馈 开始上传文件	
		try{
			File file = new File(sendFileConnectSession.getFilePath());
			FileInputStream fileInputStream = new FileInputStream(file);
			// The whole file is read into one array and written as one buffer, with no header in
			// front of it.
			int fileLength = (int) file.length();
			byte[] fileInput = new byte[fileLength];
			fileInputStream.read(fileInput);
			IoBuffer writeBuffer = IoBuffer.allocate(fileLength);
			writeBuffer.put(fileInput);
			// flip sets the limit to the bytes put and the position back to 0, so the write sends
			// the whole file.
			writeBuffer.flip();		
			session.write(writeBuffer);
			fileInputStream.close();
		}catch(Exception e){
			e.printStackTrace();			
			AppLog.v(TAG, "上传文件出现异常");
			// Needs a listener registered through addResponseListener.
			SendFileConnectSession.listener.sendFileFailed(sendFileConnectSession.getFilePath(), sendFileConnectSession.getFileId(), sendFileConnectSession.getMessageIdLocal());
		}
	}else if(sendFileConnectSession.isReceiveFileFlag()){//判断是否下载文件		
		AppLog.v(TAG, "下载文件成功反馈，开始下载文件");
		// The full array is passed, including the two bytes already read as the opcode.
		sendFileConnectSession.receiveFile(messageByte);
	}else{		
		MessageSendFileFactory.initialize();
		MessageSendFileTask messageTask = MessageSendFileFactory.getTask(returnOP);
		// The buffer's position is past the opcode, so the task reads only the payload.
		messageTask.execute(ioBuffer, session);
	}
    }

    @Override
    public void sessionIdle(IoSession session, IdleStatus status)
	    throws Exception {
	System.out.println("IDLE " + session.getIdleCount(status));
    }

    @Override
    public void sessionOpened(IoSession session) {
	AppLog.v(TAG, "创建session Id:" + session.getId());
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
    	SendFileConnectSession fileSession = SendFileUtils.sendFileMap.get(session.getId());
    	// The stream is non-null only after at least one download chunk, so upload-only sessions
    	// skip all of this.
    	BufferedOutputStream stream = fileSession.getStream();
    	if(stream!=null){
    		// Closing flushes the buffered bytes into the file before the listener is told.
    		stream.close();
    		// 通知更新UI
    		fileSession.listener.receivedNewMessage(fileSession.getReceiveFileMessage());
    		if(!fileSession.isIfException()){
    			responseGetNewmsg(fileSession.getMessageId());
    		}else{
    			// receiveFile stored this path in the message content.
    			String filePath = fileSession.getReceiveFileMessage().getContent();
    			File file = new File(filePath);
    			file.delete();
    		}    		
    	}    	
    }
    /**
     * 已读标记
     * @param id
     */
    private void responseGetNewmsg(long id) {
		AppLog.v(TAG, "已读标记" + "  消息ID:" + id);
		if(id != 0){
			try {
				ChatMsgResponseBackTask chatTask = new ChatMsgResponseBackTask();
				chatTask.setId(id);
				MessageFactory.initialize();
				MessageTask task = MessageFactory.getTask(MessageFactory.wrap(ChatMsgResponseBackTask.TYPE, ChatMsgResponseBackTask.OP));
			    task.execute(chatTask);		 
			} catch (Exception e) {
				e.printStackTrace();
			}   			
		}		
    }
}
