/*
 * Sends the city list request, a bare two-byte message of TYPE and OP with no fields.
 */
package com.garnoro.jinlusupport.normal.task.request;

import com.garnoro.jinlusupport.AppLog;
import com.garnoro.jinlusupport.chat.ConnectSession;
import com.garnoro.jinlusupport.chat.task.MessageTask;

import java.nio.ByteBuffer;

import org.apache.mina.core.buffer.IoBuffer;

/***
 * 申请城市列表
 */
public class CityListRequestTask implements MessageTask {
    private static final String TAG = "CityListRequestTask";

    public static byte TYPE = (byte) 0x30;
    public static byte OP = (byte) 0x04; //后台协议号

    @Override
    public void execute(IoBuffer out) {

    }

    @Override
    public void execute(MessageTask msg) throws Exception {
        AppLog.v(TAG, "申请城市列表");
        // Capacity 2 holds only TYPE and OP. msg is never read, so any task, or null, can be
        // passed.
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.put(TYPE);
        buffer.put(OP);
        buffer.flip();
        //发送出去
        ConnectSession.getInstance().sendMessage(buffer);
    }
}
