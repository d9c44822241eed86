/*
 * Reads the server's summary of pending messages and requests unread messages for each sender
 * whose count is non-zero. The frame starts with a signed short entry count. Each entry then holds
 * a type byte, a signed short message count and a sender string prefixed by an unsigned short
 * length. Requests go out through getUnreadMsg inside the loop, one per qualifying entry, in frame
 * order.
 */
package com.garnoro.jinlusupport.chat.task.response;

import com.garnoro.jinlusupport.AppLog;
import com.garnoro.jinlusupport.chat.MinaChatUtils;
import com.garnoro.jinlusupport.chat.interfaces.ResponseListenerInterface;
import com.garnoro.jinlusupport.chat.task.MessageFactory;
import com.garnoro.jinlusupport.chat.task.MessageTask;
import com.garnoro.jinlusupport.chat.task.request.ChatMsgRequestUnreadTask;
import com.garnoro.jinlusupport.util.Constants;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * @Description 消息检测
 */

public class CheckMessageResponseTask implements MessageTask {
    private static final String TAG = "CheckMessageResponseTask";
    public static byte TYPE = 0x10;
    public static byte OP = 0x0A;
    static ResponseListenerInterface listener;

    private static int type;
    private int count;

    @Override
    public void execute(IoBuffer message) {
        AppLog.v("TAG", "CheckMessageResponseTask execute!");

        int length = message.getShort();
        AppLog.i(TAG, "-----length:" + length);

        int arraylen = length;
        count = 0;
        // Each pass reads a full entry even when no request is sent, which keeps the buffer
        // aligned for the next entry. For example, two entries with counts 3 and 0 send one
        // request, for the first sender.
        while (length-- > 0) {
            type = message.get();
            count = message.getShort();
            int len = message.getUnsignedShort();

            byte[] bytes = new byte[len];
            message.get(bytes);
            String from = new String(bytes);
            if (arraylen > 0 && count > 0) {
                // Customer accounts request with type 1 and customer manager accounts with 0; any
                // other account type falls back to 1.
                int type_from = 1;
                if (MinaChatUtils.accounttype == Constants.TYPE_customer) {
                    type_from = 1;
                } else if (MinaChatUtils.accounttype == Constants.TYPE_customer_manager) {
                    type_from = 0;
                }
                getUnreadMsg(type_from, from);
            }

            AppLog.i(TAG, "-----type:" + type + "---count:" + count + "---from:" + from);
        }
    }

    @Override
    public void execute(MessageTask task) {

    }

    public static void getUnreadMsg(int type, String from) {
        try {
            ChatMsgRequestUnreadTask chatMsgRequestUnreadTask = new ChatMsgRequestUnreadTask();
            chatMsgRequestUnreadTask.setType((byte) type);
            chatMsgRequestUnreadTask.setFrom(from);

            // Failures are printed and logged rather than thrown, so one failed request does not
            // stop the loop over the remaining entries.
            MessageFactory.initialize();
            MessageTask task = MessageFactory.getTask(MessageFactory.wrap(
                    ChatMsgRequestUnreadTask.TYPE, ChatMsgRequestUnreadTask.OP));
            task.execute(chatMsgRequestUnreadTask);
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.e(TAG, "e:" + e);
        }
    }

    public static void addResponseListener(ResponseListenerInterface resplistener) {

        listener = resplistener;

    }
}
