/*
 * Builds and sends the request that sets a deal password. It writes TYPE, OP and three fields,
 * user name, password and verification code, each as a 2-byte big-endian byte count followed by
 * its default-charset bytes. The flipped buffer goes to the shared ConnectSession instance.
 */
package com.garnoro.jinlusupport.normal.task.request;

import com.garnoro.jinlusupport.AppLog;
import com.garnoro.jinlusupport.chat.ConnectSession;
import com.garnoro.jinlusupport.chat.task.MessageTask;

import java.nio.ByteBuffer;

import org.apache.mina.core.buffer.IoBuffer;

/***
 * 设置交易密码
 */
public class SetDealPwdRequestTask implements MessageTask {
    private static final String TAG = "SetDealPwdRequestTask";

    public static byte TYPE = (byte) 0x30;
    public static byte OP = (byte) 0x08; //后台协议号

    private String userName;//用户名
    private String password;//密码
    private String code;//验证码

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

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public void execute(IoBuffer out) {

    }

    /**
     * msg must be a SetDealPwdRequestTask with all three strings set. A null one makes getBytes
     * throw NullPointerException before sending.
     */
    @Override
    public void execute(MessageTask msg) throws Exception {
        AppLog.v(TAG, "设置交易密码");
        SetDealPwdRequestTask taskMessage = (SetDealPwdRequestTask) msg;
        //用户名称
        byte[] userNameBytes = taskMessage.getUserName().getBytes();
        //密码
        byte[] passwordBytes = taskMessage.getPassword().getBytes();
        //验证码
        byte[] codeBytes = taskMessage.getCode().getBytes();
        int userNameLen = userNameBytes.length;//用户名长度
        int passwordLen = passwordBytes.length;//密码长度
        int codeLen = codeBytes.length;//验证码长度
        // 8 is 2 header bytes plus three 2-byte prefixes, filled exactly. For example, user "ann",
        // password "123456" and code "8888" give 3+6+4+8 = 21 bytes.
        int pakLen = userNameLen + passwordLen + codeLen + 8;

        ByteBuffer buffer = ByteBuffer.allocate(pakLen);
        buffer.put(TYPE);
        buffer.put(OP);

        buffer.putShort((short) userNameLen);//2
        buffer.put(userNameBytes);

        buffer.putShort((short) passwordLen);//2
        buffer.put(passwordBytes);

        buffer.putShort((short) codeLen);//2
        buffer.put(codeBytes);
        buffer.flip();
        //发送出去
        ConnectSession.getInstance().sendMessage(buffer);
    }
}
