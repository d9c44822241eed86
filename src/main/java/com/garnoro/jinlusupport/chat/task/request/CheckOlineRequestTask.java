/*
 * Encodes a request for online user status and sends it on the ConnectSession singleton. The
 * caller sets type, userName and sessionId, then passes the task to execute. execute writes TYPE,
 * OP and the user type byte, then userName and sessionId, each as a two-byte big-endian length
 * followed by its UTF-8 bytes. Any exception during encoding or sending is logged and nothing
 * further happens.
 */
package com.garnoro.jinlusupport.chat.task.request;

import com.garnoro.jinlusupport.AppLog;
import com.garnoro.jinlusupport.chat.ConnectSession;
import com.garnoro.jinlusupport.chat.task.MessageTask;

import java.nio.ByteBuffer;

import org.apache.mina.core.buffer.IoBuffer;

/*
 *
 * @ClassName: CheckOlineRequestTask

 * 请求获取在线用户状态

 */
public class CheckOlineRequestTask implements MessageTask {

    private final static String TAG = "CheckOlineRequestTask";
    public static byte TYPE = 16;
    public static byte OP = 7;
    private byte type;// 用户类型
    private String userName;
    private String sessionId;

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public void execute(IoBuffer request) {

    }


    @Override
    public void execute(MessageTask request) {
        // A null userName or sessionId, or an argument of another MessageTask class, throws inside
        // the try and is only logged.
        CheckOlineRequestTask task = (CheckOlineRequestTask) request;
        try {
            ByteBuffer byteBuffer;
            byte[] userNameBytes = task.getUserName().getBytes("UTF-8");
            // For userName "bob" and sessionId "s1", the packet is 3 + (2+3) + (2+2) = 12 bytes.
            byte[] sessionIdBytes = task.getSessionId().getBytes("UTF-8");
            //协议规定发送的字节长度
            int allSize = 1 + 1 + 1 + 2 + userNameBytes.length + 2 + sessionIdBytes.length;
            //byteBuffer分配字节缓冲区，可以保存allSize这么多字节
            byteBuffer = ByteBuffer.allocate(allSize);
            byteBuffer.put(TYPE);
            byteBuffer.put(OP);
            byteBuffer.put(task.getType());//用户类型

            // The short cast keeps the prefix exact only for byte counts up to 32767.
            byteBuffer.putShort((short) userNameBytes.length);//发送短整形
            byteBuffer.put(userNameBytes);
            byteBuffer.putShort((short) sessionIdBytes.length);//发送短整形
            byteBuffer.put(sessionIdBytes);
            //反转byteBuffer
            byteBuffer.flip();
            // flip leaves the buffer readable from byte 0 up to the last sessionId byte.
            ConnectSession.getInstance().sendMessage(byteBuffer);
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.e(TAG, "e:" + e);
        }
    }


}
