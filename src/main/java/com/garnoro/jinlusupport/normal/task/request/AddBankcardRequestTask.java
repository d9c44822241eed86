/*
 * Builds and sends the add-bankcard request. Callers fill seven text fields through the setters,
 * then execute(MessageTask) reads them back from the task it is given and encodes each with the
 * platform default charset. The message starts with the TYPE and OP bytes, and each field follows
 * as a 2-byte big-endian byte count and then its bytes. Field order is user, card number, open
 * name, bank, branch, city id, phone. The flipped buffer goes to the shared ConnectSession
 * instance.
 */
package com.garnoro.jinlusupport.normal.task.request;

import com.garnoro.jinlusupport.AppLog;
import com.garnoro.jinlusupport.chat.ConnectSession;
import com.garnoro.jinlusupport.chat.task.MessageTask;

import java.nio.ByteBuffer;

import org.apache.mina.core.buffer.IoBuffer;

public class AddBankcardRequestTask implements MessageTask {
    private static final String TAG = "AddBankcardRequestTask";

    /**
     * Written as the first byte of the message, with OP as the second; every request task in this
     * package uses 0x30 here and differs only in OP.
     */
    public static byte TYPE = (byte) 0x30;
    public static byte OP = (byte) 0x07; //后台协议号

    private String userName;//调用者

    private String cardNum;//银行卡卡号
    private String openName;//开户行全称
    private String openBank;//开户行所在的银行
    private String openBranch;//开户行所在支行名称
    private String cityId;//城市ID
    private String phone;//手机号码


    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getCardNum() {
        return cardNum;
    }

    public void setCardNum(String cardNum) {
        this.cardNum = cardNum;
    }

    public String getOpenName() {
        return openName;
    }

    public void setOpenName(String openName) {
        this.openName = openName;
    }

    public String getOpenBank() {
        return openBank;
    }

    public void setOpenBank(String openBank) {
        this.openBank = openBank;
    }

    public String getOpenBranch() {
        return openBranch;
    }

    public void setOpenBranch(String openBranch) {
        this.openBranch = openBranch;
    }

    public String getCityId() {
        return cityId;
    }

    public void setCityId(String cityId) {
        this.cityId = cityId;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    @Override
    public void execute(IoBuffer out) {

    }

    /**
     * Reads the fields from msg, not from this instance. msg must be an AddBankcardRequestTask,
     * otherwise the cast throws ClassCastException. Every field must be set, since getBytes on a
     * null field throws NullPointerException before anything is sent.
     */
    @Override
    public void execute(MessageTask msg) throws Exception {
        AppLog.v(TAG, "添加银行卡");
        AddBankcardRequestTask bankcardRequestTask =(AddBankcardRequestTask) msg;
        //用户名
        byte[] userbyte = bankcardRequestTask.getUserName().getBytes();

        //用户银行卡号
        byte[] cardNumBytes = bankcardRequestTask.getCardNum().getBytes();

        //获取开户行全称
        byte[] openNameBytes = bankcardRequestTask.getOpenName().getBytes();
        //开户行所在的银行
        byte[] openBankBytes = bankcardRequestTask.getOpenBank().getBytes();
        //开户行支行名称
        byte[] openBranchBytes = bankcardRequestTask.getOpenBranch().getBytes();

        //城市ID
        byte[] cityIdBytes = bankcardRequestTask.getCityId().getBytes();

        //用户手机号
        byte[] phoneBytes = bankcardRequestTask.getPhone().getBytes();

        // These are encoded byte counts, not character counts, so a character that takes several
        // bytes in the default charset adds more than one.
        int userLen = userbyte.length;//用户长度
        int cardLen = cardNumBytes.length;//银行卡号长度
        int openNameLen = openNameBytes.length;//开户行全称长度
        int openBankLen = openBankBytes.length;//开户行所在银行长度
        int openBranchLen = openBranchBytes.length;//开户行支行名称长度
        int cityIdLen = cityIdBytes.length;//城市ID长度
        int phoneNumLen = phoneBytes.length;//手机号长度

        // The 24 is added to the field data, while the writes below use 16 of it: 2 header bytes
        // plus seven 2-byte prefixes. For example, user "abc" with the other six fields empty
        // allocates 27 bytes and writes 19; flip keeps only the 19.
        int pakLen = userLen + cardLen + openNameLen + openBankLen +
                openBranchLen + cityIdLen + phoneNumLen + 24;

        ByteBuffer buffer = ByteBuffer.allocate(pakLen);
        buffer.put(TYPE);
        buffer.put(OP);

        // Each prefix is a big-endian short (ByteBuffer's default order). The cast keeps only the
        // low 16 bits of the length.
        buffer.putShort((short) userLen);//2
        buffer.put(userbyte);

        buffer.putShort((short) cardLen);//2
        buffer.put(cardNumBytes);

        buffer.putShort((short) openNameLen);//2
        buffer.put(openNameBytes);

        buffer.putShort((short) openBankLen);//2
        buffer.put(openBankBytes);

        buffer.putShort((short) openBranchLen);//2
        buffer.put(openBranchBytes);

        buffer.putShort((short) cityIdLen);//2
        buffer.put(cityIdBytes);
        buffer.putShort((short) phoneNumLen);//2
        buffer.put(phoneBytes);
        // flip sets the limit to the bytes written and the position to 0, so the session reads the
        // message from its first byte; without it the readable range would be empty.
        buffer.flip();
        //发送出去
        ConnectSession.getInstance().sendMessage(buffer);
    }
}
