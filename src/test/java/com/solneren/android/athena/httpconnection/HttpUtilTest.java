/*
 * Posts to each backend path through HttpUtil.getContent against HttpBackendStub, which is started
 * before and stopped after every test. Replies are read with the app's parser classes or, where
 * the app reads them inline, as a JSONObject through post. A parser object is reused across calls
 * within a test, so each check reads the fields of the latest parseResponse. Several tests run
 * multi-step flows: password change, SMS code, customer linking and web-login codes. Their order
 * matters, because each step changes the backend state that the next one checks.
 */
package com.solneren.android.athena.httpconnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;

import com.solneren.android.athena.data.BrithRemindData;
import com.solneren.android.athena.data.SalaryRemindData;
import com.solneren.android.athena.prasejson.BrithListParse;
import com.solneren.android.athena.prasejson.ConfirmParse;
import com.solneren.android.athena.prasejson.CustomerInfoParse;
import com.solneren.android.athena.prasejson.GetAllInvestParse;
import com.solneren.android.athena.prasejson.GetAllInvestYieldParse;
import com.solneren.android.athena.prasejson.GetCustomerAssetParse;
import com.solneren.android.athena.prasejson.LoginParse;
import com.solneren.android.athena.prasejson.RelevanceCustomerParse;
import com.solneren.android.athena.prasejson.SalaryListParse;
import com.solneren.android.athena.prasejson.ValidateAccountParse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import stubs.http.HttpBackendStub;

/** Each backend path, posted through HttpUtil and read by the app's own parsers (or inline, as its caller does). */
@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		HttpBackendStub.start();
	}

	@After
	public void tearDown() {
		HttpBackendStub.stop();
	}

	/**
	 * Arguments alternate key and value, and keys are cast to String; an odd count makes the last
	 * kv[i + 1] read past the end.
	 */
	private static JSONObject params(Object... kv) throws Exception {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) {
			o.put((String) kv[i], kv[i + 1]);
		}
		return o;
	}

	private LoginParse login(String user, String pwd, String verFlag, String verId, String verCode) throws Exception {
		LoginParse p = new LoginParse();
		// Every login posts the same six fields; device is fixed and verFlag selects whether the
		// SMS code fields are used.
		p.parseResponse(HttpUtil.getContent(ctx, "manageraccount/login", params("userName", user, "password", pwd,
				"verFlag", verFlag, "verId", verId, "verCode", verCode, "device", "test")));
		return p;
	}

	private JSONObject post(String path, JSONObject params) throws Exception {
		// For paths with no parser class, the raw reply text is read directly as JSON.
		return new JSONObject(HttpUtil.getContent(ctx, path, params));
	}

	@Test
	public void loginReadsAccountFlagsAndPasswordChangeHolds() throws Exception {
		LoginParse p = login("zhangsan", "123456", "0", "", "");
		// Status 0 is a successful login; the name, id and access flags are read from the same
		// reply.
		assertEquals(0, p.status);
		assertEquals("1001", p.id);
		assertEquals("张三", p.name);
		assertEquals("1", p.crmAccessFlag);
		assertEquals("0", p.resetPw);
		assertTrue(p.days > 7);
		// days differs per account; after a password change it reads 90, as checked at the end of
		// this test.
		assertEquals(5, login("zhaoliu", "222222", "0", "", "").days);
		p = login("zhangsan", "bad", "0", "", "");
		assertEquals(1, p.status);
		assertEquals("用户名或密码错误", p.respDesc);

		// wangwu's password was reset: changing it clears the flag and renews the expiry
		p = login("wangwu", "111111", "0", "", "");
		assertEquals("1", p.resetPw);
		assertEquals("0", p.crmAccessFlag);
		JSONObject change = params("username", "wangwu", "oldPwd", "wrong1", "newPwd", "abc12345", "codeId", 0, "code", "");
		// A wrong old password is refused with status "1" and changes nothing, so the same request
		// can be retried with the right one.
		assertEquals("1", post("manageraccount/changeUserPassword", change).getString("status"));
		change.put("oldPwd", "111111");
		assertEquals("0", post("manageraccount/changeUserPassword", change).getString("status"));
		// Once changed, the old password no longer logs in, and the new one logs in with resetPw
		// cleared.
		assertEquals(1, login("wangwu", "111111", "0", "", "").status);
		p = login("wangwu", "abc12345", "0", "", "");
		assertEquals(0, p.status);
		assertEquals("0", p.resetPw);
		assertEquals(90, p.days);
	}

	@Test
	public void smsCheckedManagerNeedsTheIssuedCode() throws Exception {
		// An account that requires an SMS code is refused with -10 when verFlag is 0.
		assertEquals(-10, login("lisi", "654321", "0", "", "").status);
		// Asking for a code for an unknown user gives a non-zero status.
		assertNotEquals("0", post("manageraccount/getPhoneCode", params("username", "nobody")).getString("status"));
		JSONObject r = post("manageraccount/getPhoneCode", params("username", "lisi"));
		assertEquals("0", r.getString("status"));
		// lastSmsCode reads back the code the backend issued for this user, and codeId ties the
		// login to that issue.
		String codeId = r.getString("codeId"), code = HttpBackendStub.lastSmsCode("lisi");
		// Chosen to differ from the issued code whatever its value, so the refusal cannot come
		// from an accidental match.
		String wrong = code.equals("000000") ? "111111" : "000000";
		assertEquals(2, login("lisi", "654321", "1", codeId, wrong).status);
		assertEquals(0, login("lisi", "654321", "1", codeId, code).status);
		// The code is consumed by the successful login, so reusing it fails the same way as a
		// wrong code.
		assertEquals(2, login("lisi", "654321", "1", codeId, code).status); // used once
	}

	@Test
	public void customersPageFilterAndScannedLink() throws Exception {
		CustomerInfoParse p = new CustomerInfoParse();
		p.parseResponse(HttpUtil.getContent(ctx, "manageraccount/getCustomersByType",
				params("id", "1001", "pageNo", 2, "pageSize", 2, "name", "", "type", 2)));
		assertEquals(0, p.status);
		assertEquals(3, p.count);
		assertEquals(1, p.infoLists.size());
		p.parseResponse(HttpUtil.getContent(ctx, "manageraccount/getCustomersByType",
				params("id", "1001", "pageNo", 1, "pageSize", 10, "name", "林", "type", 2)));
		assertEquals(1, p.count);
		assertEquals("13800000002", p.infoLists.get(0).getMobile());
		assertEquals(18, p.infoLists.get(0).getIdNum().length());

		RelevanceCustomerParse link = new RelevanceCustomerParse();
		link.parseResponse(HttpUtil.getContent(ctx, "manageraccount/relevanceCustomer",
				params("customerIdCardCode", "110101190001010000", "id", "1001")));
		assertEquals(1, link.status);
		link.parseResponse(HttpUtil.getContent(ctx, "manageraccount/relevanceCustomer",
				params("customerIdCardCode", HttpBackendStub.idNumOf("13800000008"), "id", "1001")));
		assertEquals(0, link.status);
		// After the link, the manager's customer count is 6, and a type 1 search by name finds the
		// linked customer's id.
		assertEquals(6, post("manageraccount/getCustomerCount", params("id", "1001")).getInt("count"));
		p.parseResponse(HttpUtil.getContent(ctx, "manageraccount/getCustomersByType",
				params("id", "1001", "pageNo", 1, "pageSize", 10, "name", "郑", "type", 1)));
		assertEquals(2008, p.infoLists.get(0).getId());
	}

	@Test
	public void remindListsFollowThePeriod() throws Exception {
		BrithListParse birth = new BrithListParse();
		birth.parseResponse(HttpUtil.getContent(ctx, "manageraccount/birthList",
				params("id", "1001", "pageNo", 1, "pageSize", 10, "birthDay", "7")));
		assertEquals(2, birth.remindLists.size());
		BrithRemindData first = birth.remindLists.get(0);
		assertEquals(0, first.getDays());
		assertEquals("赵丽", first.getName());
		assertEquals(3, birth.remindLists.get(1).getDays());
		birth.parseResponse(HttpUtil.getContent(ctx, "manageraccount/birthList",
				params("id", "1001", "pageNo", 1, "pageSize", 10, "birthDay", "30")));
		assertEquals(4, birth.remindLists.size());

		SalaryListParse credit = new SalaryListParse();
		credit.parseResponse(HttpUtil.getContent(ctx, "manageraccount/creditList",
				params("id", "1001", "pageNo", 1, "pageSize", 10, "financeDay", "14")));
		assertEquals(2, credit.remindLists.size());
		SalaryRemindData soonest = credit.remindLists.get(0);
		assertEquals(2001, soonest.getCustomerId());
		assertEquals(3, soonest.getDays());
		assertEquals("100,000.00", soonest.getInvestAmt());
		credit.parseResponse(HttpUtil.getContent(ctx, "manageraccount/creditList",
				params("id", "9999", "pageNo", 1, "pageSize", 10, "financeDay", "14")));
		assertEquals(1, credit.status);

		// The counts for the same periods must equal the list sizes above: 2 and 2.
		JSONObject counts = post("manageraccount/getRemindInfos", params("id", "1001", "birthDay", "7", "financeDay", "14"));
		assertEquals(2, counts.getInt("birthCount"));
		assertEquals(2, counts.getInt("creditCount"));
	}

	@Test
	public void customerAssetAndPlatformTotals() throws Exception {
		GetCustomerAssetParse asset = new GetCustomerAssetParse();
		asset.parseResponse(HttpUtil.getContent(ctx, "manageraccount/getCustomerAsset", params("customerId", 2001L)));
		assertEquals(0, asset.status);
		assertEquals(1, asset.listIng.size());
		assertEquals(1, asset.listEnd.size());
		assertEquals("已回款", asset.listEnd.get(0).getStatus());
		assertEquals("100,000.00", asset.investAmt);
		// Customer 0 does not exist, so the status is 1.
		asset.parseResponse(HttpUtil.getContent(ctx, "manageraccount/getCustomerAsset", params("customerId", 0L)));
		assertEquals(1, asset.status);

		GetAllInvestParse invest = new GetAllInvestParse();
		invest.parseResponse(HttpUtil.getContent(ctx, "credit/getAllInvest", new JSONObject()));
		// Amounts come comma-grouped (for example "900,000.00"), so the commas are stripped before
		// parsing.
		assertEquals(900000, Double.parseDouble(invest.amt.replace(",", "")), 0.001);
		GetAllInvestYieldParse yield = new GetAllInvestYieldParse();
		yield.parseResponse(HttpUtil.getContent(ctx, "credit/getAllInvestYield", new JSONObject()));
		assertTrue(Double.parseDouble(yield.amt.replace(",", "")) > 0);

		// An older versionCode is answered with the newer version's name and a download link.
		JSONObject version = post("manageraccount/getNewVersion", params("versionCode", 1));
		assertEquals("1.1", version.getString("versionName"));
		assertTrue(version.getString("downloadUrl").startsWith("http"));
	}

	@Test
	public void webLoginCodeIsValidatedConfirmedAndCancelled() throws Exception {
		ValidateAccountParse val = new ValidateAccountParse();
		ConfirmParse confirm = new ConfirmParse();
		// A code the backend never issued fails validation.
		val.parseResponse(HttpUtil.getContent(ctx, "manageraccount/validateAccount", params("userName", "zhangsan", "dimeCode", "crm0000")));
		assertEquals(1, val.status);
		val.parseResponse(HttpUtil.getContent(ctx, "manageraccount/validateAccount", params("userName", "wangwu", "dimeCode", "crm7f3a21c9")));
		assertEquals(1, val.status); // no CRM access
		confirm.parseResponse(HttpUtil.getContent(ctx, "manageraccount/confirm", params("dimeCode", "crm7f3a21c9")));
		assertEquals(1, confirm.status); // not validated yet
		// Valid only once a permitted account validates it. Confirm then succeeds, and any later
		// validation of the used code fails.
		val.parseResponse(HttpUtil.getContent(ctx, "manageraccount/validateAccount", params("userName", "zhangsan", "dimeCode", "crm7f3a21c9")));
		assertEquals(0, val.status);
		confirm.parseResponse(HttpUtil.getContent(ctx, "manageraccount/confirm", params("dimeCode", "crm7f3a21c9")));
		assertEquals(0, confirm.status);
		val.parseResponse(HttpUtil.getContent(ctx, "manageraccount/validateAccount", params("userName", "zhangsan", "dimeCode", "crm7f3a21c9")));
		assertEquals(1, val.status); // used
		// ConfirmParse also reads the cancel reply. A first cancel succeeds and a second one
		// fails.
		confirm.parseResponse(HttpUtil.getContent(ctx, "manageraccount/cancelLogin", params("dimeCode", "crm7f3a21c9")));
		assertEquals(0, confirm.status);
		confirm.parseResponse(HttpUtil.getContent(ctx, "manageraccount/cancelLogin", params("dimeCode", "crm7f3a21c9")));
		assertEquals(1, confirm.status);
	}

	@Test
	public void failedCallsGiveNull() throws Exception {
		// An unknown path yields null instead of text.
		assertNull(HttpUtil.getContent(ctx, "manageraccount/nothing", new JSONObject()));
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the call yields null.
		Shadows.shadowOf(cm).setActiveNetworkInfo(null);
		assertNull(HttpUtil.getContent(ctx, "credit/getAllInvest", new JSONObject()));
		// Wi-Fi is restored first, so the last null can come only from the stopped backend.
		Shadows.shadowOf(cm).setActiveNetworkInfo(cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI));
		HttpBackendStub.stop();
		assertNull(HttpUtil.getContent(ctx, "credit/getAllInvest", new JSONObject()));
	}
}
