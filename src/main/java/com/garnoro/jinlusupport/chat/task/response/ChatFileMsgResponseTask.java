/*
 * Decodes an incoming file-message frame into an IMMessage and a SendFileConnectSession, and hands
 * the session to the static listener. Fields are read in a fixed order: message id,
 * length-prefixed sender and sender name, a one-byte file type, the file id and a millisecond
 * timestamp. Each read advances the buffer, so that order cannot change. addResponseListener must
 * run before any frame arrives, because listener is used without a null check.
 */
package com.garnoro.jinlusupport.chat.task.response;

import com.garnoro.jinlusupport.AppLog;
import com.garnoro.jinlusupport.chat.IMMessage;
import com.garnoro.jinlusupport.chat.interfaces.ResponseListenerInterface;
import com.garnoro.jinlusupport.chat.task.MessageTask;
import com.garnoro.jinlusupport.filesend.SendFileConnectSession;

import java.text.SimpleDateFormat;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * @Description 文件消息回应
 */

public class ChatFileMsgResponseTask implements MessageTask {
    private static final String TAG = "ChatFileMsgResponseTask";
    public static byte TYPE = 0x20;
    public static byte OP = 0x06;
    static ResponseListenerInterface listener;
    private long id;
    private String from;
    private String fromName;
    private int type;
    private long fileId;
    private String time;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getFromName() {
        return fromName;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    @Override
    public void execute(IoBuffer message) {
        AppLog.v(TAG, "收到文件");

        id = message.getLong();
        AppLog.v(TAG, "消息ID:" + id);

        // The length is a signed short. When it is zero or negative no bytes are read, and from
        // keeps whatever value it held before.
        int fromlen = message.getShort();
        if (fromlen > 0) {
            byte[] fromBytes = new byte[fromlen];
            message.get(fromBytes);
            // trim() strips leading and trailing spaces and control characters such as NUL
            // padding. The bytes are decoded with the platform default charset.
            from = new String(fromBytes).trim();
        }
        AppLog.v(TAG, "from:" + from);

        int fromNamelen = message.getShort();
        if (fromNamelen > 0) {
            byte[] fromNameBytes = new byte[fromNamelen];
            message.get(fromNameBytes);
            fromName = new String(fromNameBytes).trim();
        }
        AppLog.v(TAG, "fromName:" + fromName);
        type = message.get();
        AppLog.v(TAG, "文件类型:" + type);

        fileId = message.getLong();
        AppLog.v(TAG, "文件id:" + fileId);

        long milliSeconds = message.getLong();
        SimpleDateFormat format = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss SSS");
        // The timestamp is epoch milliseconds formatted in the default time zone, so 0 in UTC
        // gives 1970-01-01 00:00:00 000.
        time = format.format(milliSeconds);

        IMMessage immsg = new IMMessage();
        immsg.setFrom(from);
        immsg.setFromname(fromName);
        immsg.setTime(time);
        // The server message id on the IMMessage is the file id. The frame's own message id goes
        // to the session instead.
        immsg.setMsgIdOnServer(fileId);

        // File type 0 maps to IMMessage type 12 and 1 maps to 13; any other value leaves the type
        // unset.
        switch (type) {
            case 0:
                immsg.setType(12);
                break;
            case 1:
                immsg.setType(13);
                break;
        }

        SendFileConnectSession sendFileConnectSession = new SendFileConnectSession();
        sendFileConnectSession.setReceiveFileMessage(immsg);
        sendFileConnectSession.setFileId(fileId);
        sendFileConnectSession
                .setMsgType(1);
        sendFileConnectSession.setFileType(type);
        sendFileConnectSession.setMessageId(id);

        listener.receivedFileMsg(sendFileConnectSession);
    }

    @Override
    public void execute(MessageTask message) throws Exception {
    }

    public static void addResponseListener(ResponseListenerInterface resplistener) {
        listener = resplistener;
    }
}
