/*
 * Decodes an incoming chat text frame, acknowledges it to the server and passes an IMMessage of
 * type 11 to the static listener. The frame carries a message id, then three length-prefixed
 * strings (sender, sender name, content), then a millisecond timestamp, read in that order. The
 * acknowledgement goes out before the listener is told. If it fails, the failure is printed but
 * does not stop delivery.
 */
package com.garnoro.jinlusupport.chat.task.response;

import com.garnoro.jinlusupport.AppLog;
import com.garnoro.jinlusupport.chat.IMMessage;
import com.garnoro.jinlusupport.chat.interfaces.ResponseListenerInterface;
import com.garnoro.jinlusupport.chat.task.MessageFactory;
import com.garnoro.jinlusupport.chat.task.MessageTask;
import com.garnoro.jinlusupport.chat.task.request.ChatMsgResponseBackTask;

import java.text.SimpleDateFormat;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * @Description 聊天信息回应
 */

public class ChatMsgResponseTask implements MessageTask {
    private static final String TAG = "ChatMsgResponseTask";
    public static byte TYPE = 0x20;
    public static byte OP = 0x04;
    static ResponseListenerInterface listener;
    private long id;
    private String from;
    private String fromName;
    private String content;
    private String time;

    public String getFromName() {
        return fromName;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public void execute(IoBuffer message) {
        AppLog.v("TAG", "ChatMsgResponseTask execute!");

        id = message.getLong();

        // Lengths are signed shorts. Zero or negative skips the read and leaves the field with its
        // previous value, so from, fromName and content can carry over between frames handled by
        // the same instance.
        int fromlen = message.getShort();
        if (fromlen > 0) {
            byte[] fromBytes = new byte[fromlen];
            message.get(fromBytes);
            from = new String(fromBytes).trim();
        }

        int fromNamelen = message.getShort();
        if (fromNamelen > 0) {
            byte[] fromNameBytes = new byte[fromNamelen];
            message.get(fromNameBytes);
            fromName = new String(fromNameBytes).trim();
        }

        int contentlen = message.getShort();
        if (contentlen > 0) {
            byte[] contentBytes = new byte[contentlen];
            message.get(contentBytes);
            content = new String(contentBytes).trim();
        }

        long milliSeconds = message.getLong();
        SimpleDateFormat format = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss SSS");
        // Formats the epoch milliseconds in the default time zone, keeping millisecond precision.
        time = format.format(milliSeconds);
        AppLog.v("ChatMsgResponseTask", "from:" + from + "---fromName:"
                + fromName + "----content:" + content + "--time:" + time);

        IMMessage immsg = new IMMessage();
        immsg.setFrom(from);
        immsg.setFromname(fromName);
        immsg.setContent(content);
        immsg.setTime(time);
        immsg.setType(11);
        // Runs before receivedNewMessage, so the server has already been acknowledged even if the
        // listener throws.
        responseGetNewmsg(id);
        listener.receivedNewMessage(immsg);
    }

    @Override
    public void execute(MessageTask message) {
    }

    private void responseGetNewmsg(long id) {
        // An id of 0 sends no acknowledgement.
        if (id != 0) {
            try {
                ChatMsgResponseBackTask chatMsgResponseBackTask = new ChatMsgResponseBackTask();
                chatMsgResponseBackTask.setId(id);
                // initialize() is called before each lookup. getTask then returns the task keyed
                // by the acknowledgement's TYPE and OP through wrap, and that task is run with the
                // acknowledgement carrying this id.
                MessageFactory.initialize();
                MessageTask task = MessageFactory.getTask(MessageFactory.wrap(
                        ChatMsgResponseBackTask.TYPE, ChatMsgResponseBackTask.OP));
                task.execute(chatMsgResponseBackTask);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void addResponseListener(ResponseListenerInterface resplistener) {
        listener = resplistener;
    }
}
