/*
 * Encodes a file upload request and sends it on the ConnectSession singleton. The caller sets
 * userName, fileId and fileSize. execute writes TYPE, OP, the static SendFileRequestTask.userType,
 * userName as a two-byte length plus UTF-8 bytes, the eight-byte file id and the four-byte size,
 * all big-endian. The type byte therefore depends on whichever login or file request last set that
 * static field.
 */
package com.garnoro.jinlusupport.chat.task.request;

import com.garnoro.jinlusupport.AppLog;
import com.garnoro.jinlusupport.chat.ConnectSession;
import com.garnoro.jinlusupport.chat.task.MessageTask;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import org.apache.mina.core.buffer.IoBuffer;

/*
 *
 * @ClassName: UploadFileRequestTask
 * @Description:  文件上传请求消息实体封装
 */
public class UploadFileRequestTask implements MessageTask {
    private final static String TAG = "UploadFileRequestTask";
    public static byte TYPE = 16;
    public static byte OP = 13;
    private String userName;
    private long fileId;// 上传文件ID标识
    /**
     * An int, so sizes above Integer.MAX_VALUE bytes cannot be stored.
     */
    private int fileSize;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    @Override
    public void execute(IoBuffer request) {

    }

    @Override
    public void execute(MessageTask request) throws Exception {
        AppLog.v(TAG, "\u8fdb\u5165\u6587\u4ef6\u4e0a\u4f20\u8bf7\u6c42\u6d88\u606f\u5c01\u88c5\u6d41\u7a0b");
        UploadFileRequestTask task = (UploadFileRequestTask) request;
        ByteBuffer byteBuffer;
        try {
            // Only UnsupportedEncodingException is caught, so a null userName or a wrong argument
            // class reaches the caller. For userName "bob" the packet is 3 + (2+3) + 8 + 4 = 20
            // bytes.
            byte[] userNameBytes = task.getUserName().getBytes("UTF-8");
            //协议规定发送的字节长度
            int allSize = 1 + 1 + 1 + 2 + userNameBytes.length + 8 + 4;
            //byteBuffer分配字节缓冲区，可以保存allSize这么多字节
            byteBuffer = ByteBuffer.allocate(allSize);
            byteBuffer.put(TYPE); //类型
            byteBuffer.put(OP);   //消息格式类型
            // The stored user type is written as it is here, whereas SendFileRequestTask maps 0
            // and 1 to 0x01 and 0x00.
            byteBuffer.put(SendFileRequestTask.userType); //消息包类型

            byteBuffer.putShort((short) userNameBytes.length);
            byteBuffer.put(userNameBytes);
            byteBuffer.putLong(task.getFileId());

            byteBuffer.putInt(task.getFileSize());
            //反转byteBuffer
            byteBuffer.flip();
            // flip leaves the buffer readable from byte 0 through the four size bytes.
            ConnectSession.getInstance().sendMessage(byteBuffer);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }


}
