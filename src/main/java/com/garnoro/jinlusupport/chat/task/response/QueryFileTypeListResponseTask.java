/*
 * Decodes the file type list reply into a map from type name to type id and hands it to the
 * listener's getFileTypeListCallBack. The body is a two-byte entry count followed by entries of an
 * eight-byte id, a two-byte name length and the name bytes.
 */
package com.garnoro.jinlusupport.chat.task.response;

import com.garnoro.jinlusupport.AppLog;
import com.garnoro.jinlusupport.chat.interfaces.ResponseListenerInterface;
import com.garnoro.jinlusupport.chat.task.MessageTask;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * 收到文件类型列表
 */
public class QueryFileTypeListResponseTask implements MessageTask{
	private static final String TAG="QueryFileTypeListResponseTask";
	static ResponseListenerInterface listener;
	public static byte TYPE = (byte)0x40;
	public static byte OP = (byte)0x02;

	@Override
	public void execute(IoBuffer buffer) {
		AppLog.v(TAG, "收到文件类型列表");
		
		Map<String,Long> fileTypeList=new HashMap<String,Long>();
		int length=buffer.getShort();
		// A count of zero or a negative short skips the loop, so the listener gets an empty map.
		while(length-->0){
			//文件类型编号
			long fileTypeId=buffer.getLong();
			int fileTypeNamelength = buffer.getShort();
			byte[] fileTypeNamebytes=new byte[fileTypeNamelength];
			buffer.get(fileTypeNamebytes);
			//文件类型名称
			String fileTypeName=new String(fileTypeNamebytes).trim();
			// Keyed by name, so a repeated name keeps the id of its last entry.
			fileTypeList.put(fileTypeName, fileTypeId);
		}
		listener.getFileTypeListCallBack(fileTypeList);
	}

	@Override
	public void execute(MessageTask message) throws Exception {
	}
	
	public static void addResponseListener(ResponseListenerInterface resplistener) {
		listener=resplistener;	
	}
}
