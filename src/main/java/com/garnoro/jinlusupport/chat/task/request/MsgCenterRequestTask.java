/*
 * Sends the two-byte request for message-center data, TYPE 48 and OP 1, on the ConnectSession
 * singleton. execute ignores its argument and catches nothing, so failures from sendMessage reach
 * the caller.
 */
package com.garnoro.jinlusupport.chat.task.request;

import com.garnoro.jinlusupport.AppLog;
import com.garnoro.jinlusupport.chat.ConnectSession;
import com.garnoro.jinlusupport.chat.task.MessageTask;

import java.nio.ByteBuffer;

import org.apache.mina.core.buffer.IoBuffer;

/*
 *
 * @ClassName: MsgCenterRequestTask
 * @Description: 请求消息中心数据
 */
public class MsgCenterRequestTask implements MessageTask {
    private final static String TAG = "MsgCenterRequestTask";
    public static byte TYPE = 48;
    public static byte OP = 1;


    @Override
    public void execute(IoBuffer request) {

    }


    @Override
    public void execute(MessageTask request) throws Exception {
        AppLog.v(TAG, "\u5f00\u59cb\u8bf7\u6c42\u6d88\u606f\u4e2d\u5fc3\u6570\u636e");
        ByteBuffer byteBuffer;
        // Header only: one TYPE byte and one OP byte.
        int allSize = 1 + 1;
        //byteBuffer分配字节缓冲区，可以保存allSize这么多字节
        byteBuffer = ByteBuffer.allocate(allSize);
        byteBuffer.put(TYPE);
        byteBuffer.put(OP);
        byteBuffer.flip();
        ConnectSession.getInstance().sendMessage(byteBuffer);

    }
}
