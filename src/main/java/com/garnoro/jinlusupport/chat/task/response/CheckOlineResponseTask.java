/*
 * Handles the server's answer to an online check by looking at whether the session ids match. If
 * they match, the client goes on to log in. If not, it is treated as a login elsewhere: the
 * connection is closed, the listener is told of a passive logout and the stored session id is
 * cleared. Listener and context are the static values set in addResponseListener.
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
 * @Description 是否在线检测回应
 */

public class CheckOlineResponseTask implements MessageTask {
    private static final String TAG = "CheckOlineResponseTask";
    public static byte TYPE = 0x10;
    public static byte OP = 0x08;
    static ResponseListenerInterface listener;
    private static Context mcontext;

    @Override
    public void execute(IoBuffer message) {
        AppLog.v("TAG", "CheckOlineResponseTask execute!");

        // isonline is read to advance past it and is only logged; the decision rests on issame
        // alone.
        byte isonline = message.get();
        AppLog.v(TAG, "isonline:" + isonline);
        byte issame = message.get();
        AppLog.v(TAG, "issame:" + issame);

        if (issame == 1) {
            AppLog.i(TAG, "--------在线检测 sessionid相同  登录");
            MinaChatUtils.Login();
        } else {
            AppLog.i(TAG, "--------在线检测 sessionid 不相同  提示异地登录");
            ConnectSession.getInstance().closeSession();
            listener.logoutPassive();
            MinaChatUtils.saveSessionId(mcontext, null);

        }


    }

    @Override
    public void execute(MessageTask task) {

    }

    public static void addResponseListener(ResponseListenerInterface resplistener, Context context) {

        listener = resplistener;
        mcontext = context;

    }

}
