/*
 * Builds and sends the payment request for a purchase. It mixes variable and fixed fields: the
 * user name with a 2-byte length prefix, two 8-byte big-endian longs for the purchase id and bank
 * card id, then the password with a 2-byte prefix. The finished buffer is flipped and passed to
 * the shared ConnectSession.
 */
package com.garnoro.jinlusupport.normal.task.request;

import com.garnoro.jinlusupport.AppLog;
import com.garnoro.jinlusupport.chat.ConnectSession;
import com.garnoro.jinlusupport.chat.task.MessageTask;

import java.nio.ByteBuffer;

import org.apache.mina.core.buffer.IoBuffer;

public class PaymentRequestTask implements MessageTask {
    private static final String TAG = "PaymentRequestTask";

    public static byte TYPE = (byte) 0x30;
    public static byte OP = (byte) 0x0a; //后台协议号

    private String userName;//用户名
    /**
     * A primitive long, so an unset id is sent as 0 rather than failing.
     */
    private long id;//申购此产品的ID
    private long bankCardId;//绑定的银行卡ID
    private String password;//交易密码

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getBankCardId() {
        return bankCardId;
    }

    public void setBankCardId(long bankCardId) {
        this.bankCardId = bankCardId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public void execute(IoBuffer out) {

    }

    /**
     * msg must be a PaymentRequestTask with user name and password set. Null strings make getBytes
     * throw, while the long ids always have a value.
     */
    @Override
    public void execute(MessageTask msg) throws Exception {
        AppLog.v(TAG, "支付产品");
        PaymentRequestTask taskMessage = (PaymentRequestTask) msg;
        byte[] userBytes = taskMessage.getUserName().getBytes();
        byte[] passwordBytes = taskMessage.getPassword().getBytes();
        int userLen = userBytes.length;//用户名长度
        int passwordLen = passwordBytes.length;//密码长度
        // 22 is 2 header bytes, two 2-byte prefixes and two 8-byte longs, filled exactly. For
        // example, user "abc" and password "123456" give 3+6+22 = 31 bytes.
        int pakLen = userLen + passwordLen + 22;

        ByteBuffer buffer = ByteBuffer.allocate(pakLen);
        buffer.put(TYPE);
        buffer.put(OP);

        buffer.putShort((short) userLen);//2
        buffer.put(userBytes);

        // The ids have a fixed size and no length prefix, so the reader depends on them coming
        // right after the user name, id before bankCardId.
        buffer.putLong(taskMessage.getId());//8

        buffer.putLong(taskMessage.getBankCardId());//8

        buffer.putShort((short) passwordLen);//2
        buffer.put(passwordBytes);

        buffer.flip();
        //发送出去
        ConnectSession.getInstance().sendMessage(buffer);
    }
}
