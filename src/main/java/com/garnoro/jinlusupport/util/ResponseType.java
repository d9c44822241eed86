/*
 * Distinct integer codes 0 to 4 naming kinds of response, held as constants without behaviour.
 */
package com.garnoro.jinlusupport.util;

public class ResponseType {
	public static final int addBankCardResponse = 0;
	public static final int setDealPasswordResponse = 1;
	public static final int applyBuyResponse = 2;
	public static final int paymentResponse = 3;
	public static final int modifyDealPwdResponse = 4;
}
