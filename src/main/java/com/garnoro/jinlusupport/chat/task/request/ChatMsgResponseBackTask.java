/*
 * Encodes a feedback packet that returns a message id to the server and sends it on the
 * ConnectSession singleton. The packet is TYPE, OP and the eight-byte id, ten bytes in all.
 * execute copies the id from the task it receives into this instance before encoding.
 */
package com.garnoro.jinlusupport.chat.task.request;

import com.garnoro.jinlusupport.AppLog;
import com.garnoro.jinlusupport.chat.ConnectSession;
import com.garnoro.jinlusupport.chat.task.MessageTask;

import java.nio.ByteBuffer;

import org.apache.mina.core.buffer.IoBuffer;

/*
 *
 * @ClassName: ChatMsgResponseBackTask
 * 消息反馈体定义
 */
public class ChatMsgResponseBackTask implements MessageTask {
    private final static String TAG = "ChatMsgResponseBackTask";
    public static byte TYPE = 32;
    public static byte OP = 5;
    private long id;


    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }


    @Override
    public void execute(IoBuffer request) {

    }

    @Override
    public void execute(MessageTask request) {
        AppLog.v(TAG, "ChatMsgResponseBackTask  execute");
        ChatMsgResponseBackTask task = (ChatMsgResponseBackTask) request;
        // The buffer is written from this.id, not from the argument, so after a call the receiver
        // holds the last id it sent.
        this.id = task.getId();
        ByteBuffer byteBuffer;
        AppLog.v(TAG, "ChatMsgResponseBackTask  execute  id=" + this.id);
        try {
            //协议规定发送的字节长度
            int allSize = 1 + 1 + 8;
            //byteBuffer分配字节缓冲区，可以保存allSize这么多字节
            byteBuffer = ByteBuffer.allocate(allSize);
            byteBuffer.put(TYPE);
            byteBuffer.put(OP);
            // putLong writes the id big-endian, the default order of a newly allocated ByteBuffer.
            byteBuffer.putLong(this.id);
            //反转byteBuffer
            byteBuffer.flip();
            ConnectSession.getInstance().sendMessage(byteBuffer);
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.e(TAG, "e:" + e);
        }
    }

}
