/*
 * Holds a bond's number and its money amount as two strings, set and read through plain accessors
 * without any checks or conversion.
 */
package com.solneren.android.athena.data;

public class BondData {
    private String bondNum;
    private String bondMoney;

    public String getBondNum() {
        return bondNum;
    }

    public void setBondNum(String bondNum) {
        this.bondNum = bondNum;
    }

    public String getBondMoney() {
        return bondMoney;
    }

    public void setBondMoney(String bondMoney) {
        this.bondMoney = bondMoney;
    }
}
