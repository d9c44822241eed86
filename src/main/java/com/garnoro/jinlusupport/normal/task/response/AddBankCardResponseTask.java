/*
 * Decodes the reply to adding a bank card: a signed status byte, then length-prefixed text. It
 * passes both to the listener registered through addResponseListener, tagged
 * ResponseType.addBankCardResponse. The listener field is static, so each registration replaces
 * the previous one for all instances.
 */
package com.garnoro.jinlusupport.normal.task.response;

import com.garnoro.jinlusupport.AppLog;
import com.garnoro.jinlusupport.chat.interfaces.NormalResponseListenerInterface;
import com.garnoro.jinlusupport.chat.task.MessageTask;
import com.garnoro.jinlusupport.util.ResponseType;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * 增加银行卡反馈
 */
public class AddBankCardResponseTask implements MessageTask {
	public static byte TYPE = 64;
	public static byte OP = 7;
	private int ok;
	private String comment;
	static NormalResponseListenerInterface listener;
	private static final String TAG = "AddBankCardResponseTask";

	public int getOk() {
		return ok;
	}

	public void setOk(int ok) {
		this.ok = ok;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	@Override
	public void execute(IoBuffer buffer) {
		AppLog.v(TAG, "增加银行卡反馈");
		// Decoded values go on a fresh instance, not on this, so this task's getters keep their
		// defaults.
		AddBankCardResponseTask responseTask = new AddBankCardResponseTask();
		responseTask.setOk(buffer.get());
		// Unsigned 16-bit length prefix: bytes 00 02 'o' 'k' give the comment "ok".
		byte[] commentBuffer = new byte[buffer.getUnsignedShort()];
		buffer.get(commentBuffer);
		responseTask.setComment(new String(commentBuffer).trim());
		// addResponseListener must be called first, or listener is null and this throws.
		listener.applyResponse(responseTask.getOk(), responseTask.getComment(), ResponseType.addBankCardResponse);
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
