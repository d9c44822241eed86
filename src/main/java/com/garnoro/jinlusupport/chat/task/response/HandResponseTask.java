/*
 * Handles the handshake reply and decides what runs next. On the message-center channel it logs in
 * at once without reading the payload. Otherwise it reads two timestamps and a length-prefixed
 * mask, stored in the public static mask. It then reports the clock offset to the listener and
 * either checks online status for a customer account or logs in for a customer manager.
 */
package com.garnoro.jinlusupport.chat.task.response;

import com.garnoro.jinlusupport.AppLog;
import com.garnoro.jinlusupport.chat.MinaChatUtils;
import com.garnoro.jinlusupport.chat.interfaces.ResponseListenerInterface;
import com.garnoro.jinlusupport.chat.task.MessageTask;
import com.garnoro.jinlusupport.util.Constants;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * @Description 握手回应
 */

public class HandResponseTask implements MessageTask {
    private static final String TAG = "HandResponseTask";
    public static byte TYPE = 0x10;
    public static byte OP = 0x02;
    public static byte[] mask;
    private static long mistiming;
    static ResponseListenerInterface listener;


    @Override
    public void execute(IoBuffer message) {
        if (MinaChatUtils.isMsgCenter) {
            AppLog.v(TAG, "HandTask execute!------握手成功，消息通道 直接登录  ");
            MinaChatUtils.Login();
        } else {
            AppLog.v(TAG, "HandTask execute!------握手成功，检测在线状态  len:" + message.remaining());
            long servicetime = message.getLong();
            long currtime = message.getLong();
            // The offset is the first timestamp minus the second, so 10500 and 10000 give 500. It
            // is passed unchanged to both the listener and checkOnLine.
            mistiming = servicetime - currtime;

            int maskLength = message.getUnsignedShort();
            mask = new byte[maskLength];
            message.get(mask);

            AppLog.v(TAG, "HandTask execute!------mask.length:" + mask.length);

            listener.getMistiming(mistiming);

            // Account types other than these two get neither an online check nor a login.
            if (MinaChatUtils.accounttype == Constants.TYPE_customer) {
                MinaChatUtils.checkOnLine(mistiming);
            } else if (MinaChatUtils.accounttype == Constants.TYPE_customer_manager) {
                AppLog.v(TAG, "客户经理账号，不检测是否异地登陆");
                MinaChatUtils.Login();
            }
        }
    }

    @Override
    public void execute(MessageTask task) {
    }

    public static void addResponseListener(ResponseListenerInterface resplistener) {
        listener = resplistener;
    }

}
