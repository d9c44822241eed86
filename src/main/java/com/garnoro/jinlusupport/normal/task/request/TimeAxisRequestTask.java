/*
 * Builds and sends a paged time-axis request. It writes TYPE, OP, the length-prefixed user name,
 * then the page number and page size as 4-byte big-endian ints, and passes the flipped buffer to
 * the shared ConnectSession.
 */
package com.garnoro.jinlusupport.normal.task.request;

import com.garnoro.jinlusupport.AppLog;
import com.garnoro.jinlusupport.chat.ConnectSession;
import com.garnoro.jinlusupport.chat.task.MessageTask;

import java.nio.ByteBuffer;

import org.apache.mina.core.buffer.IoBuffer;

/***
 * 请求时光轴
 */
public class TimeAxisRequestTask implements MessageTask {
    private static final String TAG = "TimeAxisRequestTask";

    public static byte TYPE = (byte) 0x30;
    public static byte OP = (byte) 0x06; //后台协议号

    private String userName;//用户名
    private int page;//当前页数
    private int pageSize;//每页的长度

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    @Override
    public void execute(IoBuffer out) {

    }

    /**
     * msg must be a TimeAxisRequestTask with a user name set. page and pageSize are primitives and
     * default to 0 when unset.
     */
    @Override
    public void execute(MessageTask msg) throws Exception {
        AppLog.v(TAG, "请求时光轴");
        TimeAxisRequestTask taskMessage = (TimeAxisRequestTask) msg;
        byte[] userBytes = taskMessage.getUserName().getBytes();
        int userLen = userBytes.length;//用户名称长度

        // 12 is 2 header bytes, the 2-byte prefix and two 4-byte ints, filled exactly; user "abc"
        // gives 15 bytes.
        int pakLen = userLen + 12;

        ByteBuffer buffer = ByteBuffer.allocate(pakLen);
        buffer.put(TYPE);
        buffer.put(OP);

        buffer.putShort((short) userLen);//2
        buffer.put(userBytes);

        // No range check is made, so zero or negative page values are sent as given, page first
        // and then pageSize.
        buffer.putInt(taskMessage.getPage());//4
        buffer.putInt(taskMessage.getPageSize());//4

        buffer.flip();
        //发送出去
        ConnectSession.getInstance().sendMessage(buffer);
    }
}
