/*
 * Builds the ten-byte handshake packet: TYPE, OP and the current time in milliseconds as a
 * big-endian long. execute ignores its argument. The static flag MinaChatUtils.isMsgCenter picks
 * whether the packet goes to the ConnectSessionMsgCenter singleton or the ConnectSession
 * singleton. Exceptions are not caught and reach the caller through the throws clause.
 */
package com.garnoro.jinlusupport.chat.task.request;

import com.garnoro.jinlusupport.AppLog;
import com.garnoro.jinlusupport.chat.ConnectSession;
import com.garnoro.jinlusupport.chat.ConnectSessionMsgCenter;
import com.garnoro.jinlusupport.chat.MinaChatUtils;
import com.garnoro.jinlusupport.chat.task.MessageTask;

import java.nio.ByteBuffer;
import java.util.Calendar;

import org.apache.mina.core.buffer.IoBuffer;

/*
 *
 * @ClassName: HandRequestTask
 * @Description: 服务器与客户端链接的握手信息
 * 握手请求包定义
 */
public class HandRequestTask implements MessageTask {
    private final static String TAG = "HandRequestTasek";
    public static byte TYPE = 16;
    public static byte OP = 1;

    @Override
    public void execute(IoBuffer request) {

    }


    @Override
    public void execute(MessageTask request) throws Exception {
        AppLog.v(TAG, "\u5f00\u59cb\u5199\u5165\u63e1\u624b\u6d88\u606f");
        // The time is read on each call, so every handshake carries a fresh value.
        long longtime = Calendar.getInstance().getTimeInMillis();
        ByteBuffer byteBuffer;
        int allSize = 1 + 1 + 8;
        //byteBuffer分配字节缓冲区，可以保存allSize这么多字节
        byteBuffer = ByteBuffer.allocate(allSize);
        byteBuffer.put(TYPE);
        byteBuffer.put(OP);
        byteBuffer.putLong(longtime);
        byteBuffer.flip();
        // The flag is read on every call, so it must already hold the wanted value when execute
        // runs.
        if (MinaChatUtils.isMsgCenter) {
            AppLog.v(TAG, "\u5f00\u59cb\u5199\u5165\u63e1\u624b\u6d88\u606f    \u6d88\u606f\u901a\u9053");
            ConnectSessionMsgCenter.getInstance().sendMessage(byteBuffer);
        } else {
            ConnectSession.getInstance().sendMessage(byteBuffer);
        }

    }
}
