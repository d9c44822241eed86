/*
 * Handles a logout notice from the server by reading a type byte and an optional reason. In every
 * case it then clears the stored session id and closes the connection. The listener's passive
 * logout callbacks run only for a non-zero type, so type 0 logs out without notifying it. The
 * reason is only logged.
 */
package com.garnoro.jinlusupport.chat.task.response;

import android.content.Context;

import com.garnoro.jinlusupport.AppLog;
import com.garnoro.jinlusupport.chat.ConnectSession;
import com.garnoro.jinlusupport.chat.MinaChatUtils;
import com.garnoro.jinlusupport.chat.interfaces.ResponseListenerInterface;
import com.garnoro.jinlusupport.chat.task.MessageTask;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * @Description 注销应答
 */

public class LogoutResponseTask implements MessageTask {
    private static final String TAG = "LogoutResponseTask";
    public static byte TYPE = 0x10;
    public static byte OP = 0x06;
    static ResponseListenerInterface listener;
    private static Context mcontext;
    private String reason;
    private byte type;

    @Override
    public void execute(IoBuffer message) {
        AppLog.v(TAG, "AppLogoutResponseTask!---------下线");
        type = message.get();
        // The length is a signed short. Zero or negative skips the read, and reason keeps its
        // earlier value.
        int len = message.getShort();
        if (len > 0) {
            byte[] buffer = new byte[len];
            message.get(buffer);
            reason = new String(buffer).trim();
        }
        MinaChatUtils.saveSessionId(mcontext, null);
        ConnectSession.getInstance().closeSession();
        // logoutPassive and logoutPassiveForCrm are both called, in that order, after the session
        // has already been closed.
        if (type != 0) {
            listener.logoutPassive();
            listener.logoutPassiveForCrm();
        }
        AppLog.v(TAG, "reason:" + reason);
        AppLog.v(TAG, "type:" + type);
    }

    @Override
    public void execute(MessageTask task) {

    }

    public static void addResponseListener(ResponseListenerInterface resplistener,
                                           Context context) {
        listener = resplistener;
        mcontext = context;
    }

}
