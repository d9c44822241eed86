/*
 * Static helpers that wrap a SendFileConnectSession's data in upload or download request tasks and
 * send them through MessageSendFileFactory. They also hold the logged-in user name and the
 * session-id map that the handler uses to find per-connection state.
 */
package com.garnoro.jinlusupport.filesend;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class SendFileUtils {
	/**
	 * Sent as the user name in both requests, so it must be set before either request is made.
	 */
	public static String logedUserName;
	/**
	 * Written by the connect future's listener and read by TimeServerSendFileHandler for every
	 * event on a file session.
	 */
	public static Map<Long, SendFileConnectSession> sendFileMap = new HashMap<Long, SendFileConnectSession>();
	/**
	 * 文件上传请求信令封装
	 */
	public static void upLoadFileRequest(SendFileConnectSession sendFileConnectSession) throws Exception {
		String filePath = sendFileConnectSession.getFilePath();
		File file = new File(filePath);
		long fileSize =file.length();
		UploadFileRequestTask task = new UploadFileRequestTask();
		task.setFileId(sendFileConnectSession.getFileId());
		task.setUserName(logedUserName);
		// The request carries the size as an int, so the long file length is cast.
		task.setFileSize((int)fileSize);
		MessageSendFileFactory.initialize();
		MessageSendFileTask messageTask = MessageSendFileFactory.getTask(MessageSendFileFactory.wrap(
				UploadFileRequestTask.TYPE, UploadFileRequestTask.OP));
		messageTask.execute(task, sendFileConnectSession);
	}
	/**
	 * 文件下载请求信令封装
	 */
	public static void downLoadFileRequest(SendFileConnectSession sendFileConnectSession) throws Exception {
		DownLoadFileRequestTask task = new DownLoadFileRequestTask();
		task.setFileId(sendFileConnectSession.getFileId());
		task.setUserName(logedUserName);
		MessageSendFileFactory.initialize();
		MessageSendFileTask messageTask = MessageSendFileFactory.getTask(MessageSendFileFactory.wrap(
				DownLoadFileRequestTask.TYPE, DownLoadFileRequestTask.OP));
		// Set before the request goes out, as the reply may come at once: from here on the handler
		// writes every incoming message straight to the file instead of dispatching it.
		sendFileConnectSession.setReceiveFileFlag(true);
		messageTask.execute(task, sendFileConnectSession);
	}
	
	public static void receiveFile(SendFileConnectSession sendFileConnectSession) {
		int fileType = sendFileConnectSession.getFileType();
		switch(fileType){
			case 	0:
				
		}
	}
}
