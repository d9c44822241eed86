/*
 * Handles the login reply, always reading the status byte first. On the message-center channel the
 * reply then triggers the message-center request and nothing more is read. Otherwise status 0
 * reads and stores the session id, reports success and asks the server for pending messages.
 * Status 1 reads a failure reason, reports it and clears the stored session id. Listener and
 * context are static and come from addResponseListener.
 */
package com.garnoro.jinlusupport.chat.task.response;

import android.content.Context;

import com.garnoro.jinlusupport.AppLog;
import com.garnoro.jinlusupport.chat.MinaChatUtils;
import com.garnoro.jinlusupport.chat.interfaces.ResponseListenerInterface;
import com.garnoro.jinlusupport.chat.task.MessageFactory;
import com.garnoro.jinlusupport.chat.task.MessageTask;
import com.garnoro.jinlusupport.chat.task.request.CheckMessageTask;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * @Description 登录应答
 */

public class LoggedResponseTask implements MessageTask {
    private static final String TAG = "LoggedResponseTask";
    public static byte TYPE = 0x10;
    public static byte OP = 0x04;

    static ResponseListenerInterface listener;
    private static Context mcontext;
    private String sessionId;
    private byte isOk;
    private String reason;


    public byte getIsOk() {
        return isOk;
    }

    public void setIsOk(byte isOk) {
        this.isOk = isOk;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    @Override
    public void execute(IoBuffer message) {
        AppLog.v("TAG", "LoggedResponseTask execute!");
        // get isok
        isOk = message.get();
        AppLog.v(TAG, "----Ok:" + isOk);
        // get sessionid
        if (MinaChatUtils.isMsgCenter) {
            AppLog.v("TAG", "LoggedResponseTask execute!   消息通道 登录");
            MinaChatUtils.msgCenterRequest();
        } else {
            if (isOk == 0) {
                // The session id length is read as unsigned. A zero length reads nothing, so
                // sessionId keeps its earlier value and that value is what gets saved.
                int len = message.getUnsignedShort();
                byte[] sessionIdBytes = new byte[len];
                if (len > 0) {
                    message.get(sessionIdBytes);
                    sessionId = new String(sessionIdBytes).trim();
                }
                AppLog.i(TAG, "-----登录成功--   sessionId:" + sessionId);

                // The id is saved before the listener is told of the successful login.
                MinaChatUtils.saveSessionId(mcontext, sessionId);

                listener.loginSuccess();

                checkMessage();// 检测消息

            } else if (isOk == 1) {
                // Unlike the session id length, the reason length is read as a signed short.
                int len = message.getShort();
                byte[] bytesReason = new byte[len];
                AppLog.v(TAG, "len:" + len);
                // An empty reason is passed on as "".
                if (len > 0) {
                    message.get(bytesReason);
                }
                reason = new String(bytesReason).trim();
                AppLog.v(TAG, "reason:" + reason);

                listener.loginFaild(reason);
                MinaChatUtils.saveSessionId(mcontext, null);
            }
            // Status values other than 0 and 1 reach only this log, with no callback and no change
            // to the saved session id.
            AppLog.v(TAG, "sessionId:" + sessionId);
        }
    }

    @Override
    public void execute(MessageTask task) {
    }

    /**
     * Builds an empty CheckMessageTask, gets the task keyed by its TYPE and OP from MessageFactory
     * and runs it. Exceptions are printed and logged rather than thrown, so a failed check does
     * not affect the login already reported.
     */
    public static void checkMessage() {
        try {
            CheckMessageTask checkMessageTask = new CheckMessageTask();
            MessageFactory.initialize();
            MessageTask task = MessageFactory.getTask(MessageFactory.wrap(
                    CheckMessageTask.TYPE, CheckMessageTask.OP));
            task.execute(checkMessageTask);
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.e(TAG, "e:" + e);
        }
    }

    public static void addResponseListener(ResponseListenerInterface resplistener,
                                           Context context) {

        listener = resplistener;
        mcontext = context;
    }

}
