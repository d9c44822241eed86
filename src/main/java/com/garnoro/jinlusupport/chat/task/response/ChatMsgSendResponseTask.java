/*
 * Handles the server's reply to a sent chat message by reading one status byte into type and
 * logging it.
 */
package com.garnoro.jinlusupport.chat.task.response;

import com.garnoro.jinlusupport.AppLog;
import com.garnoro.jinlusupport.chat.interfaces.ResponseListenerInterface;
import com.garnoro.jinlusupport.chat.task.MessageTask;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * @Description 发送消息应答
 */

public class ChatMsgSendResponseTask implements MessageTask {
    private static final String TAG = "ChatMsgSendResponseTask";
    public static byte TYPE = 0x20;
    public static byte OP = 0x02;
    static ResponseListenerInterface listener;
    private int type = 0;

    @Override
    public void execute(IoBuffer message) {
        AppLog.v(TAG, "ChatMsgSendResponseTask execute");
        // Only one byte is consumed; any further bytes in the frame are left unread.
        type = message.get();
        AppLog.i(TAG, "type:" + type);
    }

    @Override
    public void execute(MessageTask task) throws Exception {
    }

    public static void addResponseListener(ResponseListenerInterface resplistener) {
        listener = resplistener;
    }

}
