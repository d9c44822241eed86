/*
 * Apache MINA handler that turns each received byte array into a dispatched task: the leading
 * short selects a MessageTask from MessageFactory, and the rest of the buffer is handed to that
 * task. Exceptions are printed and logged, and the other session events do nothing beyond the
 * adapter defaults.
 */
package com.garnoro.jinlusupport.chat;

import com.garnoro.jinlusupport.AppLog;
import com.garnoro.jinlusupport.chat.task.MessageFactory;
import com.garnoro.jinlusupport.chat.task.MessageTask;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

public class TimeServerHandler extends IoHandlerAdapter {
    private static final String TAG = "TimeServerHandler";
    @Override
    public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
        cause.printStackTrace();
        AppLog.e(TAG, cause);
    }

    @Override
    public void messageReceived(IoSession session, Object message) throws Exception {
        super.messageReceived(session, message);

        // The cast requires the filter chain to deliver each message as a byte array.
        byte[] bytes=(byte[])message;
        IoBuffer buffer = IoBuffer.wrap(bytes);
        // The first two bytes, big-endian by IoBuffer's default order, select the task; for
        // example 0x00 0x05 gives key 5. The task receives the buffer positioned after them.
        short key= buffer.getShort();
        // Initializing on every message means dispatch does not depend on whether any request has
        // been sent yet.
        MessageFactory.initialize();
        MessageTask task = MessageFactory.getTask(key);
        task.execute(buffer);// 执行过程
    }

    @Override
    public void messageSent(IoSession session, Object message) {
    }

    @Override
    public void sessionCreated(IoSession session) {
    }

    @Override
    public void sessionOpened(IoSession session) {
    }

    @Override
    public void sessionClosed(IoSession session) throws Exception {
        super.sessionClosed(session);
    }

    @Override
    public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
    }


}
