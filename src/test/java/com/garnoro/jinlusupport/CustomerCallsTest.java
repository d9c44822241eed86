/*
 * Drives the customer side of the main chat connection: each test starts logged in, sends requests
 * through chat, and checks the listener events that come back through await. Card additions,
 * password changes, purchases and payments all reply with an applyResponse array. In that array,
 * index 1 is the status, index 2 is a text and index 3 is the request type. granted and refused
 * check the status and type. granted also returns the text, which for card additions and purchases
 * is a numeric id that later requests reuse.
 */
package com.garnoro.jinlusupport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.garnoro.jinlusupport.data.BankCardData;
import com.garnoro.jinlusupport.data.CityData;
import com.garnoro.jinlusupport.data.TimeAxisData;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** A customer's calls over the main chat connection, to the test's own normal listener. */
public class CustomerCallsTest extends ChatTestBase {
	private static final String ME = "13800000001";

	@Before
	public void loginAsCustomer() {
		// Runs before every test, so every request below is made on a connection already logged in
		// as ME.
		login(ME, "111111", 0);
	}

	/** the comment of a granted apply response with that response type */
	private String granted(int responseType) {
		Object[] response = await("applyResponse");
		// A status of 0 means granted; any other value fails here, even if the type is right.
		assertEquals(0, response[1]);
		assertEquals(responseType, response[3]);
		// For card additions and purchases this text is an id, which callers parse with
		// Long.parseLong.
		return (String) response[2];
	}

	private void refused(String reason, int responseType) {
		// Compares the whole event, name included, so a refusal with another reason or another
		// request type fails.
		assertArrayEquals(new Object[] { "applyResponse", 1, reason, responseType }, await("applyResponse"));
	}

	private void addCard(String number) {
		BankCardData card = new BankCardData();
		card.setCardNum(number);
		card.setOpenName("王小明");
		card.setBankName("工商银行");
		card.setBranchName("玄武支行");
		card.setCityId("320102");
		card.setPhone(ME);
		chat.addBankCard(ME, card);
	}

	@Test
	public void cityListHasProvincesCitiesAndTowns() {
		chat.getCityList();
		@SuppressWarnings("unchecked")
		List<CityData> provinces = (List<CityData>) await("receivedCityList")[1];
		assertEquals(2, provinces.size());
		// Walks to the second province, then its second city; that city's first child is the town
		// checked below.
		CityData wuxi = provinces.get(1).getChildren().get(1);
		assertEquals("无锡市", wuxi.getCityName());
		assertEquals("320205", wuxi.getChildren().get(0).getCityId());
	}

	@Test
	public void bankCardListShowsAnAddedCard() {
		addCard("6222020200112233445");
		// A granted card addition returns the new card's id, which must match the id in the card
		// list.
		long id = Long.parseLong(granted(0));
		chat.getBankCardList(ME);
		@SuppressWarnings("unchecked")
		List<BankCardData> cards = (List<BankCardData>) await("receivedBankCardList")[1];
		assertEquals(1, cards.size());
		assertEquals(id, cards.get(0).getId());
		assertEquals("6222020200112233445", cards.get(0).getCardNum());
	}

	@Test
	public void timeAxisGivesAPageNewestFirst() {
		// Asks for the second page of size 2; a single entry there means this is a partial last
		// page.
		chat.getTimeAxis(ME, 2, 2);
		@SuppressWarnings("unchecked")
		List<TimeAxisData> page = (List<TimeAxisData>) await("receivedTimeAxis")[1];
		assertEquals(1, page.size());
		assertEquals("注册成为会员", page.get(0).getContent());
		assertEquals("2024-03-01 09:30:00", page.get(0).getTime());
	}

	@Test
	public void addsABankCard_aMalformedOneIsRefused() {
		addCard("6222020200112233445");
		granted(0);
		// Too short for the card format, so it is refused under the same request type 0 that
		// granted the first card.
		addCard("62220202");
		refused("银行卡号格式不正确", 0);
	}

	@Test
	public void setsTheTradePassword() {
		chat.setDealPassword(ME, "135790", "246810");
		assertEquals("交易密码设置成功", granted(1));
	}

	@Test
	public void changesTheTradePasswordCheckingTheOldOne() {
		chat.setDealPassword(ME, "135790", "246810");
		granted(1);
		// With a wrong old password the change is refused under type 4. The correct old password
		// then succeeds.
		chat.modifyDealPwd(ME, "000000", "112233");
		refused("原交易密码错误", 4);
		chat.modifyDealPwd(ME, "135790", "112233");
		assertEquals("交易密码修改成功", granted(4));
	}

	@Test
	public void appliesToBuyAProduct() {
		chat.applyBuy(ME, "P1001", "稳盈一号", "5000.00");
		granted(2);
		chat.applyBuy(ME, "P1002", "季季丰", "5000.00");
		// Same amount as the granted purchase, but this product is refused for being below its
		// minimum.
		refused("起购金额为50000元", 2);
	}

	@Test
	public void paysWithACardAndTheTradePassword_aWrongPasswordIsRefused() {
		chat.setDealPassword(ME, "135790", "246810");
		granted(1);
		addCard("6222020200112233445");
		// The card id and the order id from earlier granted replies feed straight into payment.
		long card = Long.parseLong(granted(0));
		chat.applyBuy(ME, "P1001", "稳盈一号", "5000.00");
		long order = Long.parseLong(granted(2));

		chat.payment(ME, order, card, "999999");
		// A wrong trade password is refused under type 3, and the order stays payable for the
		// retry below.
		refused("交易密码错误", 3);
		chat.payment(ME, order, card, "135790");
		// A granted payment echoes the order id as its text.
		assertEquals(String.valueOf(order), granted(3));
	}
}
