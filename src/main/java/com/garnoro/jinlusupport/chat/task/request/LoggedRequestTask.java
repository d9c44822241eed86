/*
 * Encodes the login packet and, before that, records the logged-in user for the file-sending code.
 * execute stores the user name in SendFileUtils.logedUserName and the user type in the static
 * SendFileRequestTask.userType, which UploadFileRequestTask later writes into its packets. It then
 * writes TYPE, OP, the type byte and four length-prefixed UTF-8 fields. MinaChatUtils.isMsgCenter
 * decides which session singleton receives the packet, and errors are logged, not rethrown.
 */
package com.garnoro.jinlusupport.chat.task.request;

import com.garnoro.jinlusupport.AppLog;
import com.garnoro.jinlusupport.chat.ConnectSession;
import com.garnoro.jinlusupport.chat.ConnectSessionMsgCenter;
import com.garnoro.jinlusupport.chat.MinaChatUtils;
import com.garnoro.jinlusupport.chat.task.MessageTask;
import com.garnoro.jinlusupport.filesend.SendFileUtils;

import java.nio.ByteBuffer;

import org.apache.mina.core.buffer.IoBuffer;

/*
 *
 * @ClassName: LoggedRequestTask
 * @Description: 发送登录信息
 */
public class LoggedRequestTask implements MessageTask {
    private final static String TAG = "LoggedRequestTask";
    public static byte TYPE = 16;
    public static byte OP = 3;
    /**
     * The caller fills these through the setters before passing the task to execute; until then
     * they are null or 0.
     */
    private String userName;
    private String password;
    private byte type;
    private String device;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    @Override
    public void execute(IoBuffer request) {

    }


    @Override
    public void execute(MessageTask request) {
        LoggedRequestTask task = (LoggedRequestTask) request;
        try {
            ByteBuffer byteBuffer;
            // These two static writes come before any encoding. They stay in place even if a later
            // getBytes call throws and no packet is sent.
            SendFileUtils.logedUserName = task.getUserName();
            //发送文件标记用户状态
            SendFileRequestTask.userType = task.getType();
            // A null userName fails here, after the static state has already been updated.
            byte[] userNameBytes = task.getUserName().getBytes("UTF-8");
            byte[] passwordBytes = task.getPassword().getBytes("UTF-8");
            byte[] deviceBytes = task.getDevice().getBytes("UTF-8");
            // For userName "bob", password "pw" and device "d1", the bytes up to and including the
            // last length prefix are 3 + (2+3) + (2+2) + (2+2) + 2 = 18. The trailing field then
            // adds emptyBytes.length more.
            byte[] emptyBytes = "".getBytes("UTF-8");
            //协议规定发送的字节长度
            int allSize = 1 + 1 + 1 + 2 + userNameBytes.length + 2 + passwordBytes.length + 2 + deviceBytes.length + 2 + emptyBytes.length;
            //byteBuffer分配字节缓冲区，可以保存allSize这么多字节
            byteBuffer = ByteBuffer.allocate(allSize);
            byteBuffer.put(TYPE);
            byteBuffer.put(OP);
            // This is the same type value just stored in SendFileRequestTask.userType.
            byteBuffer.put(task.getType());
            //发送短整形
            byteBuffer.putShort((short) userNameBytes.length);
            //用户名
            byteBuffer.put(userNameBytes);
            //发送密码
            byteBuffer.putShort((short) passwordBytes.length);
            byteBuffer.put(passwordBytes);
            //发送设备码
            byteBuffer.putShort((short) deviceBytes.length);
            byteBuffer.put(deviceBytes);
            //发送MAC地址
            byteBuffer.putShort((short) emptyBytes.length);
            byteBuffer.put(emptyBytes);
            //反转byteBuffer
            byteBuffer.flip();
            AppLog.v(TAG, "\u767b\u5f55\u5b57\u8282\u6d41\uff1a");
            // ByteBuffer.toString describes position, limit and capacity, not contents, so this
            // line logs the packet size rather than its bytes.
            AppLog.v(TAG, "\u767b\u5f55\u5b57\u8282\u6d41\uff1a" + byteBuffer.toString().trim());
            // HandRequestTask uses the same flag, so login goes to the same channel as the
            // handshake while the flag stays unchanged.
            if (MinaChatUtils.isMsgCenter) {
                AppLog.v(TAG, "LoggedRequestTask    \u6d88\u606f\u901a\u9053");
                ConnectSessionMsgCenter.getInstance().sendMessage(byteBuffer);
            } else {
                AppLog.v(TAG, "LoggedRequestTask    \u666e\u901a\u901a\u9053");
                ConnectSession.getInstance().sendMessage(byteBuffer);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.e(TAG, "e:" + e);
        }
    }


}
