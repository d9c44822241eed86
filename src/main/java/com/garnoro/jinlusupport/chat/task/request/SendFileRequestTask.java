/*
 * Encodes a request to send a file to another user and keeps the local state the rest of the
 * transfer needs. execute records the task's user type in the static userType, and stores the file
 * path in pathMap under the message id so a later step can look the file up by that id. The packet
 * carries TYPE, OP, a packet type derived from userType, to and fromName as length-prefixed UTF-8,
 * the file type byte and the four-byte message id.
 */
package com.garnoro.jinlusupport.chat.task.request;

import com.garnoro.jinlusupport.AppLog;
import com.garnoro.jinlusupport.chat.ConnectSession;
import com.garnoro.jinlusupport.chat.task.MessageTask;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.core.buffer.IoBuffer;

/*
 *
 * @ClassName: SendFileRequestTask
 * 发送文件请求消息实体封装
 */
public class SendFileRequestTask implements MessageTask {
    private final static String TAG = "SendFileRequestTask";
    /**
     * Static and shared: LoggedRequestTask and execute here write it, and UploadFileRequestTask
     * reads it. It holds the type from the most recent login or file request.
     */
    public static byte userType = 0;
    public static byte TYPE = 32;
    public static byte OP = 7;
    /**
     * A plain HashMap keyed by message id. A repeated id replaces the earlier path, and nothing
     * here removes entries.
     */
    public static Map<Integer, String> pathMap = new HashMap<Integer, String>();  // 消息标识对应的文件路径
    private byte type; // 用户类型
    private String to;// 接收的用户名
    private String fromName; // 发送者名称
    private byte fileType; // 文件类型
    private String filePath; // 文件路径
    /**
     * Serves both as the key into pathMap and as the last four bytes of the packet.
     */
    private int messageId; //定义唯一的消息标识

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

    public byte getFileType() {
        return fileType;
    }

    public void setFileType(byte fileType) {
        this.fileType = fileType;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }


    @Override
    public void execute(IoBuffer request) {


    }


    @Override
    public void execute(MessageTask request) throws Exception {

        // A different MessageTask class throws ClassCastException here, which the catch below does
        // not handle, so it leaves through the throws clause.
        SendFileRequestTask task = (SendFileRequestTask) request;
        //更新用户状态
        userType = task.getType();
        int messageId = task.getMessageId();
        //添加到路径存储的Map集合中
        pathMap.put(messageId, task.getFilePath());
        AppLog.v(TAG, "\u8fdb\u5165\u53d1\u9001\u6587\u4ef6\u8bf7\u6c42");

        ByteBuffer byteBuffer;
        try {
            byte[] toBytes = task.getTo().getBytes("UTF-8");
            // For to "u1" and fromName "Li", the packet is 3 + (2+2) + (2+2) + 1 + 4 = 16 bytes.
            byte[] fromNameBytes = task.getFromName().getBytes("UTF-8");
            //协议规定发送的字节长度
            int allSize = 1 + 1 + 1 + 2 + toBytes.length + 2 + fromNameBytes.length + 1 + 4;
            //byteBuffer分配字节缓冲区，可以保存allSize这么多字节
            byteBuffer = ByteBuffer.allocate(allSize);
            byteBuffer.put(TYPE); //类型
            byteBuffer.put(OP);   //消息格式类型
            // userType 1 is written as 0x00 and 0 as 0x01. For any other value no byte is written,
            // so later fields shift one byte earlier and the flipped buffer is one byte shorter
            // than allSize.
            if (userType == 1) {
                byteBuffer.put((byte) 0x00); //消息包类型
            } else if (userType == 0) {
                byteBuffer.put((byte) 0x01); //消息包类型
            }

            byteBuffer.putShort((short) toBytes.length);
            byteBuffer.put(toBytes);

            byteBuffer.putShort((short) fromNameBytes.length);
            byteBuffer.put(fromNameBytes);

            byteBuffer.put(task.getFileType());

            // putInt writes the id big-endian; it is the same value used as the pathMap key above.
            byteBuffer.putInt(messageId);

            //反转byteBuffer
            byteBuffer.flip();
            ConnectSession.getInstance().sendMessage(byteBuffer);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

}
