package com.solneren.android.athena;

import java.util.HashMap;
import java.util.Map;

/**
 * 聊天会话中共用的数据
 */
public class ClientSession {
	/** 服务器时间与本机时间之差（毫秒） */
	public static long timeDifference = 0;
	/** crm 文件类型名称与编号 */
	public static Map<String, Long> fileTypeList = new HashMap<String, Long>();
}
