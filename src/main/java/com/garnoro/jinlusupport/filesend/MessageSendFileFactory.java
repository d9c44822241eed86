/*
 * Maps each file transfer message key to a single shared task instance. initialize must run before
 * getTask, which otherwise has no table to read; the key holds the type in its high byte and the
 * op in its low byte.
 */
package com.garnoro.jinlusupport.filesend;

import java.util.HashMap;
import java.util.Map;

/**
 * 文件发送，消息工厂类，初始化所有的消息流程
 */
public  class MessageSendFileFactory {
	private static Map<Short, MessageSendFileTask> tasks;
	
	/**
	 * 文件发送消息初始化流程
	 */
	public static void initialize() {

		tasks = new HashMap<Short, MessageSendFileTask>();
		tasks.put(wrap(HandResponseTask.TYPE, HandResponseTask.OP), new HandResponseTask());
		tasks.put(wrap(HandRequestTask.TYPE, HandRequestTask.OP), new HandRequestTask());
		tasks.put(wrap(UploadFileRequestTask.TYPE, UploadFileRequestTask.OP), new UploadFileRequestTask());
		tasks.put(wrap(UploadFileResponseTask.TYPE, UploadFileResponseTask.OP), new UploadFileResponseTask());
		// DownLoadFileResponseTask and DownLoadFileRequestTask both wrap to 0x100F, so the later
		// put replaces the earlier one and that key returns the request task.
		tasks.put(wrap(DownLoadFileResponseTask.TYPE, DownLoadFileResponseTask.OP), new DownLoadFileResponseTask());
		tasks.put(wrap(DownLoadFileRequestTask.TYPE, DownLoadFileRequestTask.OP), new DownLoadFileRequestTask());
	}

	public static MessageSendFileTask getTask(short key) {
		return tasks.get(key);
	}

	public static short wrap(byte type, byte op) {
		// For example, type 0x10 and op 0x01 give 0x1001.
		return (short) (type << 8 | op);
	}

}
