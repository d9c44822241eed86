/*
 * Decodes a three-level region tree and hands it to the static listener's receivedCityList. Each
 * top-level entry is an id and a name, each a 16-bit-length-prefixed string, followed by a signed
 * short count of second-level entries. Every second-level entry has the same id and name pair plus
 * its own count of third-level entries, which are id and name only. Levels are built bottom-up:
 * third-level nodes join their parent's children, which joins its parent's, before the top-level
 * node is added to the returned list.
 */
package com.garnoro.jinlusupport.normal.task.response;

import com.garnoro.jinlusupport.AppLog;
import com.garnoro.jinlusupport.chat.interfaces.NormalResponseListenerInterface;
import com.garnoro.jinlusupport.chat.task.MessageTask;
import com.garnoro.jinlusupport.data.CityData;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * 城市列表反馈
 */
public class CityListResponseTask implements MessageTask {
	public static byte TYPE = 64;
	public static byte OP = 4;
	static NormalResponseListenerInterface listener;
	private static final String TAG = "CityListResponseTask";

	@Override
	public void execute(IoBuffer buffer) {
		AppLog.v(TAG, "收到城市列表");
		List<CityData> cityListData = new ArrayList<CityData>();
		int proArrayLen = buffer.getShort();
		while (proArrayLen-- > 0) {
			CityData proData = new CityData();
			byte[] cityIdBuffer = new byte[buffer.getUnsignedShort()];
			buffer.get(cityIdBuffer);
			proData.setCityId(new String(cityIdBuffer).trim());
			byte[] cityNameBuffer = new byte[buffer.getUnsignedShort()];
			buffer.get(cityNameBuffer);
			proData.setCityName(new String(cityNameBuffer).trim());
			
			// Counts at each level are signed shorts read right after the node's name; zero or
			// negative leaves that node with no children added.
			int cityLen = buffer.getShort();
			while (cityLen-- > 0) {
				CityData cityData = new CityData();
				byte[] buffCityIdBuffer = new byte[buffer.getUnsignedShort()];
				buffer.get(buffCityIdBuffer);
				cityData.setCityId(new String(buffCityIdBuffer).trim());
				byte[] buffCityNameBuffer = new byte[buffer.getUnsignedShort()];
				buffer.get(buffCityNameBuffer);
				cityData.setCityName(new String(buffCityNameBuffer).trim());
				
				int townLen = buffer.getShort();
				while (townLen-- > 0) {
					CityData townCityData = new CityData();
					byte[] townCityIdBuffer = new byte[buffer.getUnsignedShort()];
					buffer.get(townCityIdBuffer);
					townCityData.setCityId(new String(townCityIdBuffer).trim());
					byte[] townCityNameBuffer = new byte[buffer.getUnsignedShort()];
					buffer.get(townCityNameBuffer);
					townCityData.setCityName(new String(townCityNameBuffer).trim());
					cityData.getChildren().add(townCityData);
				}
				proData.getChildren().add(cityData);
			}
			cityListData.add(proData);
		}
		listener.receivedCityList(cityListData);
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
