/*
 * Sends a two-byte check packet made only of TYPE and OP through the ConnectSession singleton.
 * execute reads neither its argument nor any instance state.
 */
package com.garnoro.jinlusupport.chat.task.request;

import com.garnoro.jinlusupport.AppLog;
import com.garnoro.jinlusupport.chat.ConnectSession;
import com.garnoro.jinlusupport.chat.task.MessageTask;

import java.nio.ByteBuffer;

import org.apache.mina.core.buffer.IoBuffer;

/*
 *
 * @ClassName: CheckMessageTask
 * 检测消息，只含消息类型和格式的请求包
 */
public class CheckMessageTask implements MessageTask {

    private final static String TAG = "CheckMessageTask";
    public static byte TYPE = 16;
    public static byte OP = 9;


    @Override
    public void execute(IoBuffer request) {

    }


    @Override
    public void execute(MessageTask request) {
        AppLog.v(TAG, "CheckMessageTask--execute");
        ByteBuffer byteBuffer;
        try {

            // One byte for TYPE plus one for OP, with no body after them.
            int allSize = 1 + 1;
            //byteBuffer分配字节缓冲区，可以保存allSize这么多字节
            byteBuffer = ByteBuffer.allocate(allSize);
            byteBuffer.put(TYPE);   //消息类型
            byteBuffer.put(OP);   //message格式
            byteBuffer.flip();
            // Any exception from the session is logged and swallowed, so callers get no sign that
            // sending failed.
            ConnectSession.getInstance().sendMessage(byteBuffer);
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.e(TAG, "e:" + e);
        }
    }

}
