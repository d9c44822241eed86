/*
 * Decodes a list of bank cards and delivers it in one call to the static listener's
 * receivedBankCardList. The message is a signed 16-bit count followed by that many records. Each
 * record is an 8-byte id, then five length-prefixed strings in fixed order: card number, bank
 * name, branch name, city id, phone. Fields must be read in exactly this order, because only each
 * string's own prefix marks where it ends.
 */
package com.garnoro.jinlusupport.normal.task.response;

import com.garnoro.jinlusupport.AppLog;
import com.garnoro.jinlusupport.chat.interfaces.NormalResponseListenerInterface;
import com.garnoro.jinlusupport.chat.task.MessageTask;
import com.garnoro.jinlusupport.data.BankCardData;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * 银行卡列表反馈
 */
public class BankListResponseTask implements MessageTask {
	public static byte TYPE = 64;
	public static byte OP = 5;
	static NormalResponseListenerInterface listener;
	private static final String TAG = "BankListResponseTask";

	@Override
	public void execute(IoBuffer buffer) {
		AppLog.v(TAG, "收到银行卡列表");
		List<BankCardData> bankCardList = new ArrayList<BankCardData>();
		// Signed short; zero or a negative value skips the loop, and an empty list is still
		// delivered.
		int bankListLen = buffer.getShort();
		while (bankListLen-- > 0) {
			BankCardData bankCardData = new BankCardData();
			bankCardData.setId(buffer.getLong());
			byte[] cardNumBuffer = new byte[buffer.getUnsignedShort()];
			buffer.get(cardNumBuffer);
			bankCardData.setCardNum(new String(cardNumBuffer).trim());
			byte[] bankNameBuffer = new byte[buffer.getUnsignedShort()];
			buffer.get(bankNameBuffer);
			bankCardData.setBankName(new String(bankNameBuffer).trim());
			byte[] branchNameBuffer = new byte[buffer.getUnsignedShort()];
			buffer.get(branchNameBuffer);
			bankCardData.setBranchName(new String(branchNameBuffer).trim());
			byte[] cityIdBuffer = new byte[buffer.getUnsignedShort()];
			buffer.get(cityIdBuffer);
			bankCardData.setCityId(new String(cityIdBuffer).trim());
			byte[] phoneBuffer = new byte[buffer.getUnsignedShort()];
			buffer.get(phoneBuffer);
			bankCardData.setPhone(new String(phoneBuffer).trim());
			bankCardList.add(bankCardData);
		}
		listener.receivedBankCardList(bankCardList);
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
