/*
 * Sends the two-byte request for the file type list, TYPE 48 and OP 2, on the ConnectSession
 * singleton. It shares TYPE with MsgCenterRequestTask and differs only in OP. execute ignores its
 * argument and passes any exception up to the caller.
 */
package com.garnoro.jinlusupport.chat.task.request;

import com.garnoro.jinlusupport.AppLog;
import com.garnoro.jinlusupport.chat.ConnectSession;
import com.garnoro.jinlusupport.chat.task.MessageTask;

import java.nio.ByteBuffer;

import org.apache.mina.core.buffer.IoBuffer;

/*
 *
 * @ClassName: QueryFileTypeListRequestTask
 * @Description: 请求文件管理器中文件类型列表
 */
public class QueryFileTypeListRequestTask implements MessageTask {
    private final static String TAG = "QueryFileTypeListRequestTask";
    public static byte TYPE = 48;
    public static byte OP = 2;


    @Override
    public void execute(IoBuffer request) {

    }


    @Override
    public void execute(MessageTask request) throws Exception {
        AppLog.v(TAG, "\u5f00\u59cb\u5199\u5165\u63e1\u624b\u6d88\u606f");

        ByteBuffer byteBuffer;
        int allSize = 1 + 1;
        //byteBuffer分配字节缓冲区，可以保存allSize这么多字节
        byteBuffer = ByteBuffer.allocate(allSize);
        byteBuffer.put(TYPE);
        byteBuffer.put(OP);
        // flip makes both header bytes readable from position 0 for sendMessage.
        byteBuffer.flip();
        ConnectSession.getInstance().sendMessage(byteBuffer);

    }
}
