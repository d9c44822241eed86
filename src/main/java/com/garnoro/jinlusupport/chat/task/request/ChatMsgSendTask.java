/*
 * Encodes an outgoing chat message and sends it on the ConnectSession singleton. The caller fills
 * type, to, fromName and content, then passes the task to execute. execute writes TYPE, OP and the
 * type byte, then each string as a two-byte big-endian length and its UTF-8 bytes, in the order
 * to, fromName, content.
 */
package com.garnoro.jinlusupport.chat.task.request;

import com.garnoro.jinlusupport.AppLog;
import com.garnoro.jinlusupport.chat.ConnectSession;
import com.garnoro.jinlusupport.chat.task.MessageTask;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import org.apache.mina.core.buffer.IoBuffer;

/*

 * @ClassName: ChatMsgSendTask

 * 发送消息的实体封装
 */
public class ChatMsgSendTask implements MessageTask {

    private final static String TAG = "ChatMsgSendTask";
    public static byte TYPE = 32;
    public static byte OP = 1;
    private byte type;
    private String to;
    private String fromName;
    private String content;


    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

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
    public void execute(IoBuffer request) {

    }

    @Override
    public void execute(MessageTask request) throws Exception {
        AppLog.v(TAG, "ChatMsgSendTask execute ");

        // Only UnsupportedEncodingException is caught below. A wrong argument class
        // (ClassCastException) or a null field (NullPointerException from getBytes) leaves this
        // method through its throws clause.
        ChatMsgSendTask task = (ChatMsgSendTask) request;
        ByteBuffer byteBuffer;
        try {


            byte[] toBytes = task.getTo().getBytes("UTF-8");
            byte[] fromNameBytes = task.getFromName().getBytes("UTF-8");
            // Lengths are counted in bytes, not characters: a two-character CJK string takes six
            // UTF-8 bytes.
            byte[] contentBytes = task.getContent().getBytes("UTF-8");

            // For to "u1", fromName "Li" and content "hi", the size is 3 + (2+2) + (2+2) + (2+2) =
            // 15 bytes.
            AppLog.v(TAG, "ChatMsgSendTask execute    FromName:" + task.getFromName());
            //协议规定发送的字节长度
            int allSize = 1 + 1 + 1 + 2 + toBytes.length + 2 + fromNameBytes.length + 2 + contentBytes.length;
            //byteBuffer分配字节缓冲区，可以保存allSize这么多字节
            byteBuffer = ByteBuffer.allocate(allSize);
            byteBuffer.put(TYPE); //类型
            byteBuffer.put(OP);   //消息格式类型
            byteBuffer.put(task.getType()); //消息包类型

            // Each prefix is a short cast of the byte count. A string over 32767 bytes keeps only
            // the low 16 bits in its prefix, while allSize still counts every byte.
            byteBuffer.putShort((short) toBytes.length);
            byteBuffer.put(toBytes);

            byteBuffer.putShort((short) fromNameBytes.length);
            byteBuffer.put(fromNameBytes);

            byteBuffer.putShort((short) contentBytes.length);
            byteBuffer.put(contentBytes);


            //反转byteBuffer
            byteBuffer.flip();
            // Because of the flip above, sendMessage gets the whole packet from byte 0 to the last
            // content byte.
            ConnectSession.getInstance().sendMessage(byteBuffer);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }


}
