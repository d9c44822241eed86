/*
 * Serializes an upload-to-CRM request into one frame and sends it over the shared chat connection.
 * Callers fill the fields through the setters and pass the populated instance to
 * execute(MessageTask). That method writes type, op, user id, file id, file type, isFrom and a
 * length-prefixed customer string, in ByteBuffer's default big-endian order. execute(IoBuffer)
 * does nothing, because this task only sends.
 */
package com.garnoro.jinlusupport.chat.task.request;

import com.garnoro.jinlusupport.AppLog;
import com.garnoro.jinlusupport.chat.ConnectSession;
import com.garnoro.jinlusupport.chat.task.MessageTask;

import java.nio.ByteBuffer;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * @description 上传文件到CRM的请求协议
 */

public class UploadFileToCrmRequestTask implements MessageTask {
    private static final String TAG = "UploadFileToCrmRequestTask";
    /**
     * Written as the first two bytes of every frame this task builds.
     */
    public static byte TYPE = 0x30;
    public static byte OP = 0x03;

    private long userId;
    private long fileId;
    private long fileType;
    private byte isFrom;
    private String customer;

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    public long getFileType() {
        return fileType;
    }

    public void setFileType(long fileType) {
        this.fileType = fileType;
    }

    public byte getIsFrom() {
        return isFrom;
    }

    public void setIsFrom(byte isFrom) {
        this.isFrom = isFrom;
    }

    public String getCustomer() {
        return customer;
    }

    public void setCustomer(String customer) {
        this.customer = customer;
    }

    @Override
    public void execute(IoBuffer message) {

    }

    @Override
    public void execute(MessageTask message) throws Exception {
        AppLog.v(TAG, "发送上传文件到CRM请求");
        // The argument must be an UploadFileToCrmRequestTask. The cast sits outside the try, so
        // any other task type throws out of execute instead of being printed.
        UploadFileToCrmRequestTask uploadFileToCrmRequestTask = (UploadFileToCrmRequestTask) message;
        try {
            // getBytes() uses the platform default charset. A null customer throws here, the catch
            // below prints it, and nothing is sent.
            byte[] customerBytes = uploadFileToCrmRequestTask.getCustomer()
                    .getBytes();
            // 类型、操作、3个long、isFrom、长度short
            int customerLen = customerBytes.length,
                    len = 8 * 3 + 5 + customerLen;
            // The buffer size is 3 longs (24) plus type, op and isFrom (3) plus the short length
            // (2) plus the customer bytes. A 10-byte customer gives 39 bytes. The length counts
            // encoded bytes, not characters.
            ByteBuffer buffer = ByteBuffer.allocate(len);
            buffer.put(TYPE); // 类型
            buffer.put(OP); // 操作

            // body
            buffer.putLong(uploadFileToCrmRequestTask.getUserId());
            buffer.putLong(uploadFileToCrmRequestTask.getFileId());
            buffer.putLong(uploadFileToCrmRequestTask.getFileType());
            buffer.put(uploadFileToCrmRequestTask.getIsFrom());

            // The customer byte count must fit in a short, since the cast keeps only its low 16
            // bits.
            buffer.putShort((short) customerLen);
            buffer.put(customerBytes);
            // flip sets the limit to the bytes written and rewinds to zero, so sendMessage sees
            // the whole frame starting from the type byte.
            buffer.flip();
            ConnectSession.getInstance().sendMessage(buffer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
