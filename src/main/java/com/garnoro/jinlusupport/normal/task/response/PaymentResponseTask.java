/*
 * Decodes a payment reply: one status byte, sign-extended into ok so 0xFF becomes -1, then an
 * unsigned 16-bit length and that many comment bytes. The pair goes to the listener most recently
 * passed to addResponseListener, tagged ResponseType.paymentResponse. The field is static and
 * shared by all instances.
 */
package com.garnoro.jinlusupport.normal.task.response;

import com.garnoro.jinlusupport.AppLog;
import com.garnoro.jinlusupport.chat.interfaces.NormalResponseListenerInterface;
import com.garnoro.jinlusupport.chat.task.MessageTask;
import com.garnoro.jinlusupport.util.ResponseType;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * 付款反馈
 */
public class PaymentResponseTask implements MessageTask {
	public static byte TYPE = 64;
	/**
	 * Hex 0x0a is OP 10, alongside the other response tasks sharing TYPE 64.
	 */
	public static byte OP = 0x0a;
	private int ok;
	private String comment;
	static NormalResponseListenerInterface listener;
	private static final String TAG = "PaymentResponseTask";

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
		AppLog.v(TAG, "付款反馈");
		PaymentResponseTask responseTask = new PaymentResponseTask();
		responseTask.setOk(buffer.get());
		byte[] commentBuffer = new byte[buffer.getUnsignedShort()];
		buffer.get(commentBuffer);
		// new String uses the platform default charset, and trim then strips edge whitespace.
		responseTask.setComment(new String(commentBuffer).trim());
		// Needs a registered listener.
		listener.applyResponse(responseTask.getOk(), responseTask.getComment(), ResponseType.paymentResponse);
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
