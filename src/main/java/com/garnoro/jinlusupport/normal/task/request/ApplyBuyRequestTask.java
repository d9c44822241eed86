/*
 * Builds and sends the product purchase request. Callers set user name, product id, product name
 * and amount as strings, then execute(MessageTask) encodes them into a ByteBuffer. The buffer
 * holds TYPE, OP and four length-prefixed fields in that order, and is passed to the shared
 * ConnectSession.
 */
package com.garnoro.jinlusupport.normal.task.request;

import com.garnoro.jinlusupport.AppLog;
import com.garnoro.jinlusupport.chat.ConnectSession;
import com.garnoro.jinlusupport.chat.task.MessageTask;

import java.nio.ByteBuffer;

import org.apache.mina.core.buffer.IoBuffer;

public class ApplyBuyRequestTask implements MessageTask {

    private static final String TAG = "ApplyBuyRequestTask";

    public static byte TYPE = (byte) 0x30;
    public static byte OP = (byte) 0x09; //后台协议号

    private String userName;//用户名

    private String productId;//产品ID;
    private String productName;//产品名称
    private String money;//金额


    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    @Override
    public void execute(IoBuffer out) {

    }

    /**
     * msg must be an ApplyBuyRequestTask with all four fields non-null. Otherwise the cast or
     * getBytes throws before anything is sent.
     */
    @Override
    public void execute(MessageTask msg) throws Exception {
        AppLog.v(TAG, "申购产品");
        ApplyBuyRequestTask taskMessage = (ApplyBuyRequestTask) msg;
        byte[] userNameBytes = taskMessage.getUserName().getBytes();
        byte[] productIdBytes = taskMessage.getProductId().getBytes();
        byte[] productNameBytes = taskMessage.getProductName().getBytes();
        // The amount is sent as text with its own length prefix, not as a number.
        byte[] moneyBytes = taskMessage.getMoney().getBytes();

        int userNameLen = userNameBytes.length;//用户名称
        int productIdLen = productIdBytes.length;//产品ID
        int productNameLen = productNameBytes.length;//产品名称
        int moneyLen = moneyBytes.length;//金额

        // 18 exceeds the 10 fixed bytes written: 2 header bytes and four 2-byte prefixes. For
        // example, user "u1", id "7", name "A" and money "100" allocate 25 bytes and write 17;
        // flip sends only the 17.
        int pakLen = userNameLen + productIdLen + productNameLen + moneyLen + 18;

        ByteBuffer buffer = ByteBuffer.allocate(pakLen);
        buffer.put(TYPE);
        buffer.put(OP);

        buffer.putShort((short) userNameLen);//2
        buffer.put(userNameBytes);

        buffer.putShort((short) productIdLen);//2 产品ID
        buffer.put(productIdBytes);

        buffer.putShort((short) productNameLen);//2 产品名称
        buffer.put(productNameBytes);

        buffer.putShort((short) moneyLen);//2 金额
        buffer.put(moneyBytes);

        // flip limits the sent range to the written bytes and rewinds the buffer for reading.
        buffer.flip();
        //发送出去
        ConnectSession.getInstance().sendMessage(buffer);
    }
}
