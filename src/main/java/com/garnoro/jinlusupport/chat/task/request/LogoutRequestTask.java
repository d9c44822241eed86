/*
 * Sends the two-byte logout packet, TYPE followed by OP, to the ConnectSession singleton. execute
 * takes nothing from its argument or from instance state, and exceptions from the session are
 * logged and swallowed.
 */
package com.garnoro.jinlusupport.chat.task.request;

import com.garnoro.jinlusupport.AppLog;
import com.garnoro.jinlusupport.chat.ConnectSession;
import com.garnoro.jinlusupport.chat.task.MessageTask;

import java.nio.ByteBuffer;

import org.apache.mina.core.buffer.IoBuffer;

/*
 *
 * @ClassName: LogoutRequestTask
 * @Description: 用户主动发起主动退出状态消息
 */
public class LogoutRequestTask implements MessageTask {

    private final static String TAG = "LogoutRequestTask";
    public static byte TYPE = 16;
    public static byte OP = 5;


    @Override
    public void execute(IoBuffer request) {

    }


    @Override
    public void execute(MessageTask request) {
        AppLog.v(TAG, "LogoutRequestTask  execute");
        ByteBuffer byteBuffer;
        try {
            // Header only, with no body after the two bytes.
            int allSize = 1 + 1;
            //byteBuffer分配字节缓冲区，可以保存allSize这么多字节
            byteBuffer = ByteBuffer.allocate(allSize);
            byteBuffer.put(TYPE);   //消息类型
            byteBuffer.put(OP);   //message格式

            //反转byteBuffer
            byteBuffer.flip();
            // The target is ConnectSession whatever MinaChatUtils.isMsgCenter holds, unlike the
            // login and handshake packets.
            ConnectSession.getInstance().sendMessage(byteBuffer);
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.e(TAG, "e:" + e);
        }
    }

}
