/*
 * Builds one request packet asking for unread messages and sends it through the ConnectSession
 * singleton. The caller sets from and type on a task, then passes that task to execute. execute
 * writes TYPE, OP, the type byte, a two-byte length and the UTF-8 bytes of from into a big-endian
 * ByteBuffer.
 */
package com.garnoro.jinlusupport.chat.task.request;

import com.garnoro.jinlusupport.AppLog;
import com.garnoro.jinlusupport.chat.ConnectSession;
import com.garnoro.jinlusupport.chat.task.MessageTask;

import java.nio.ByteBuffer;

import org.apache.mina.core.buffer.IoBuffer;

// 请求未读消息 消息体的定义
public class ChatMsgRequestUnreadTask implements MessageTask {

    private final static String TAG = "ChatMsgRequestUnreadTask";
    /**
     * TYPE and OP are the first two bytes of every packet this class sends. They are public,
     * mutable statics, so each send writes whatever values they hold at that moment.
     */
    public static byte TYPE = 32;
    public static byte OP = 3;
    private String from;
    private byte type;

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    @Override
    public void execute(IoBuffer request) {

    }


    @Override
    public void execute(MessageTask request) {
        AppLog.v(TAG, "ChatMsgRequestUnreadTask--execute");
        // The argument must be a ChatMsgRequestUnreadTask. Any other MessageTask throws
        // ClassCastException, which the catch below logs, and nothing is sent.
        ChatMsgRequestUnreadTask task = (ChatMsgRequestUnreadTask) request;
        try {
            ByteBuffer byteBuffer;
            AppLog.v(TAG, "--" + task.getFrom() + "----" + task.getType());
            // For from "ab" this gives 2 bytes, so allSize is 1+1+1+2+2 = 7. A null from throws
            // here and is only logged.
            byte[] fromBytes = task.getFrom().getBytes("UTF-8");
            //协议规定发送的字节长度
            int allSize = 1 + 1 + 1 + 2 + fromBytes.length;
            //byteBuffer分配字节缓冲区，可以保存allSize这么多字节
            byteBuffer = ByteBuffer.allocate(allSize);
            byteBuffer.put(TYPE);
            byteBuffer.put(OP);
            byteBuffer.put(task.getType());
            // The prefix is a signed big-endian short, so only byte counts up to 32767 survive the
            // cast unchanged.
            byteBuffer.putShort((short) fromBytes.length);//发送短整形
            byteBuffer.put(fromBytes);
            //反转byteBuffer
            byteBuffer.flip();
            // flip set position to 0 and the limit to the bytes written, so sendMessage reads the
            // packet from its first byte.
            ConnectSession.getInstance().sendMessage(byteBuffer);
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.e(TAG, "e:" + e);
        }
    }

}
