/*
 * Decodes the reply to a purchase application: a sign-extended status byte, then an unsigned
 * 16-bit length and that many bytes of text in the platform default charset. Both go to the static
 * listener set by addResponseListener, tagged ResponseType.applyBuyResponse. Registering again
 * overwrites that listener for every instance.
 */
package com.garnoro.jinlusupport.normal.task.response;

import com.garnoro.jinlusupport.AppLog;
import com.garnoro.jinlusupport.chat.interfaces.NormalResponseListenerInterface;
import com.garnoro.jinlusupport.chat.task.MessageTask;
import com.garnoro.jinlusupport.util.ResponseType;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * 申请采购反馈
 */
public class ApplyBuyResponseTask implements MessageTask {
	public static byte TYPE = 64;
	public static byte OP = 9;
	private int ok;
	private String comment;
	static NormalResponseListenerInterface listener;
	private static final String TAG = "ApplyBuyResponseTask";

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
		AppLog.v(TAG, "设置交易密码反馈");
		// Fields are filled on a new object, so the getters of the instance running execute stay
		// at 0 and null.
		ApplyBuyResponseTask applyResponseTask = new ApplyBuyResponseTask();
		applyResponseTask.setOk(buffer.get());
		byte[] commentBuffer = new byte[buffer.getUnsignedShort()];
		buffer.get(commentBuffer);
		// trim drops leading and trailing characters up to U+0020, padding included.
		applyResponseTask.setComment(new String(commentBuffer).trim());
		// Needs a registered listener.
		listener.applyResponse(applyResponseTask.getOk(), applyResponseTask.getComment(), ResponseType.applyBuyResponse);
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
