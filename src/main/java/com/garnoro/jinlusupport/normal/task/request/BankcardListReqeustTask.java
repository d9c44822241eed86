/*
 * Builds and sends the bankcard list request. It carries one field, the user name, as TYPE, OP, a
 * 2-byte big-endian byte count and the name's default-charset bytes.
 */
package com.garnoro.jinlusupport.normal.task.request;

import com.garnoro.jinlusupport.AppLog;
import com.garnoro.jinlusupport.chat.ConnectSession;
import com.garnoro.jinlusupport.chat.task.MessageTask;

import java.nio.ByteBuffer;

import org.apache.mina.core.buffer.IoBuffer;

/***
 * 申请银行卡列表
 */
public class BankcardListReqeustTask implements MessageTask {
    private static final String TAG = "BankcardListRequestTask";

    public static byte TYPE = (byte) 0x30;
    public static byte OP = (byte) 0x05; //后台协议号

    private String userName;//用户名

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public void execute(IoBuffer out) {

    }

    /**
     * msg must be a BankcardListReqeustTask whose user name is set. A null name makes getBytes
     * throw NullPointerException.
     */
    @Override
    public void execute(MessageTask msg) throws Exception {
        AppLog.v(TAG, "申请银行卡列表");
        BankcardListReqeustTask taskMessage = (BankcardListReqeustTask) msg;
        byte[] userbyte = taskMessage.getUserName().getBytes();
        int userLen = userbyte.length;//用户名称长度
        // 4 is TYPE, OP and the 2-byte prefix, so the buffer is filled exactly; user "abc" gives 7
        // bytes.
        int pakLen = userLen + 4;

        ByteBuffer buffer = ByteBuffer.allocate(pakLen);
        buffer.put(TYPE);
        buffer.put(OP);

        buffer.putShort((short) userLen);//2
        buffer.put(userbyte);
        buffer.flip();
        //发送出去
        ConnectSession.getInstance().sendMessage(buffer);
    }
}
