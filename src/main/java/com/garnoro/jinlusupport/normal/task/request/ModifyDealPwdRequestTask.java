/*
 * Builds and sends the request that changes the deal password. Callers set the user name and the
 * old and new passwords, then execute(MessageTask) writes TYPE, OP and three length-prefixed
 * default-charset fields. The fields go in the order user, old password, new password before the
 * buffer goes to the shared ConnectSession.
 */
package com.garnoro.jinlusupport.normal.task.request;

import com.garnoro.jinlusupport.AppLog;
import com.garnoro.jinlusupport.chat.ConnectSession;
import com.garnoro.jinlusupport.chat.task.MessageTask;

import java.nio.ByteBuffer;

import org.apache.mina.core.buffer.IoBuffer;

public class ModifyDealPwdRequestTask implements MessageTask {
    private static final String TAG = "ModifyDealPwdRequestTask";

    public static byte TYPE = (byte) 0x30;
    public static byte OP = (byte) 0x0c; //后台协议号

    private String userName;//用户名
    private String passwordNew;//新交易密码
    private String passwordOld;//旧交易密码

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPasswordNew() {
        return passwordNew;
    }

    public void setPasswordNew(String passwordNew) {
        this.passwordNew = passwordNew;
    }

    public String getPasswordOld() {
        return passwordOld;
    }

    public void setPasswordOld(String passwordOld) {
        this.passwordOld = passwordOld;
    }

    @Override
    public void execute(IoBuffer out) {

    }

    /**
     * msg must be a ModifyDealPwdRequestTask with all three fields set. A null field makes
     * getBytes throw before sending.
     */
    @Override
    public void execute(MessageTask msg) throws Exception {
        AppLog.v(TAG, "修改交易密码");
        ModifyDealPwdRequestTask taskMessage = (ModifyDealPwdRequestTask) msg;
        //用户名称
        byte[] userNameBytes = taskMessage.getUserName().getBytes();
        //新密码
        byte[] passwordNewBytes = taskMessage.getPasswordNew().getBytes();
        //旧交易密码
        byte[] passwordOldBytes = taskMessage.getPasswordOld().getBytes();

        int userNameLen = userNameBytes.length;//用户名长度
        int passwordNewLen = passwordNewBytes.length;//新密码长度
        int passwordOldLen = passwordOldBytes.length;//旧密码长度
        // 8 is 2 header bytes plus three 2-byte prefixes, filled exactly. For example, user "bob",
        // old "1234" and new "5678" give 3+4+4+8 = 19 bytes.
        int pakLen = userNameLen + passwordNewLen + passwordOldLen + 8;

        ByteBuffer buffer = ByteBuffer.allocate(pakLen);
        buffer.put(TYPE);
        buffer.put(OP);

        buffer.putShort((short) userNameLen);//2
        buffer.put(userNameBytes);

        //原密码
        buffer.putShort((short) passwordOldLen);//2
        buffer.put(passwordOldBytes);

        //新密码
        buffer.putShort((short) passwordNewLen);//2
        buffer.put(passwordNewBytes);

        buffer.flip();
        //发送出去
        ConnectSession.getInstance().sendMessage(buffer);
    }
}
