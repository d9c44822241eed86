/*
 * Runs each CRM screen from a HomePageActivity built with the prefs a login leaves, against
 * HttpBackendStub. The helper click taps a view, checks the class of the activity the tap started
 * and builds that activity from its intent, so a test walks the screens as a user would. Screens
 * fetch over HTTP on their own threads and post the results to the main looper, so await
 * alternates advancing the looper clock with sleeping until the text matches. Views are compared
 * as joined strings, so one assertion covers a whole list. Stopping the backend mid-test checks
 * the R.string.netfail toast.
 */
package com.solneren.android.athena.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.garnoro.jinlusupport.chat.IMMessage;
import com.solneren.android.athena.Constants;
import com.solneren.android.athena.R;
import com.solneren.android.athena.mina.data.Notice;
import com.solneren.android.athena.mina.manager.MessageManager;
import com.solneren.android.athena.mina.manager.NoticeManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.http.HttpBackendStub;

/** The CRM jobs, each run from the home page a login leaves, against the HTTP stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CrmJobsTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Resolved from resources in setUp, so the failure checks follow the string resource.
	 */
	private String netfail;

	@Before
	public void setUp() throws Exception {
		HttpBackendStub.start();
		// A static that survives between tests, reset so each test starts from 0.
		Constants.ifCancelProgress = 0;
		netfail = app.getString(R.string.netfail);
	}

	@After
	public void tearDown() {
		HttpBackendStub.stop();
	}

	/** The home page with the prefs a login of this manager leaves. */
	private HomePageActivity home(String id, String crmAccessFlag) {
		// The id selects which manager's data the backend answers with; crmAccessFlag "0" hides
		// the CRM button, as the first test shows.
		app.getSharedPreferences("userxml", Context.MODE_PRIVATE).edit().putString("userName", "zhangsan")
				.putString("password", "123456").putString("id", id).putString("name", "张三")
				.putString("crmAccessFlag", crmAccessFlag).putInt("loginstate", 1).commit();
		// Extras that a login hands to the home page.
		Intent login = new Intent().putExtra("resetPw", "0").putExtra("days", 60);
		return Robolectric.buildActivity(HomePageActivity.class, login).setup().get();
	}

	private void period(String key, String days) {
		// Writes the day window, kept as a string, under the key that the reminder screens read.
		app.getSharedPreferences("userxml", Context.MODE_PRIVATE).edit().putString(key, days).commit();
	}

	/** Home → crmbtn → the hub. */
	private ScannerActivity hub(String id) {
		return click(home(id, "1"), R.id.crmbtn, ScannerActivity.class);
	}

	/** Clicks a view and builds the activity the click started. */
	private static <T extends Activity> T click(Activity from, int viewId, Class<T> next) {
		from.findViewById(viewId).performClick();
		// The started intent is taken, not peeked, so each tap's intent is used once and the next
		// check sees only later starts.
		return Robolectric.buildActivity(next, started(from, next)).setup().get();
	}

	private static Intent started(Activity from, Class<?> next) {
		// getNextStartedActivity removes the intent it returns; when nothing was started it gives
		// null, and getComponent then throws.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(next.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Runs the main looper (and its clock) while the screens' HTTP threads work, until actual gives expected. */
	private static void await(String expected, Supplier<String> actual) throws InterruptedException {
		// At most 500 rounds of 20 ms looper time plus a 20 ms sleep, about 10 s of wall time; the
		// final assertEquals then reports the last value seen.
		for (int i = 0; i < 500 && !expected.equals(actual.get()); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		assertEquals(expected, actual.get());
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String visible(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE ? "visible" : "hidden";
	}

	/** The rows as the list's adapter draws them: the given fields joined by " ", rows by "; ". */
	private static String rows(ListView list, int... ids) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getView with null builds a fresh row, so rows are read even when they are off
			// screen.
			View row = list.getAdapter().getView(i, null, list);
			for (int j = 0; j < ids.length; j++) {
				// "; " goes before the first field of every row after the first and " " between
				// fields, so two rows of two fields give "a b; c d".
				sb.append(i > 0 && j == 0 ? "; " : j > 0 ? " " : "").append(((TextView) row.findViewById(ids[j])).getText());
			}
		}
		return sb.toString();
	}

	/** A saved chat history with a contact and its unread notices, as the chat layer leaves them. */
	private void chat(String from, String name, String content, int unread) {
		IMMessage message = new IMMessage();
		message.setFrom(from);
		message.setFromname(name);
		message.setContent(content);
		// The minute equals unread, so it only works for counts 0 to 9, and a chat with more
		// unread notices is newer; this sets the order the chat list shows.
		message.setTime("2024-05-01 10:0" + unread + ":00 000");
		MessageManager.getInstance(app).saveIMMessage(message);
		// Status 1 is what the hub and the chat list count as unread.
		for (int i = 0; i < unread; i++) {
			Notice notice = new Notice();
			notice.setFrom(from);
			notice.setStatus(1);
			NoticeManager.getInstance(app).saveNotice(notice);
		}
	}

	@Test
	public void job1HubShowsReminderCustomerAndUnreadCounts() throws Exception {
		chat("13800000001", "陈明", "hi", 2);
		chat("13800000003", "王强", "yo", 1);
		final ScannerActivity hub = hub("1001");
		// The last figure, 3, is the 2 + 1 notices saved above; the other three figures come from
		// the backend for manager 1001.
		await("3 2 5 3", () -> text(hub, R.id.brith_remind_num) + " " + text(hub, R.id.salary_remind_num) + " "
				+ text(hub, R.id.customer_num) + " " + text(hub, R.id.unread_msg_num));

		// With the backend stopped, opening the hub again gives only the netfail toast.
		HttpBackendStub.stop();
		HomePageActivity home = home("1001", "1");
		click(home, R.id.crmbtn, ScannerActivity.class);
		await(netfail, ShadowToast::getTextOfLatestToast);

		// With crmAccessFlag "0" the CRM button is gone.
		assertEquals(View.GONE, home("1003", "0").findViewById(R.id.crmbtn).getVisibility());
	}

	@Test
	public void job2CustomerListTabsSearchRowButtonsAndInvestments() throws Exception {
		final CustomerListActivity list = click(hub("1001"), R.id.user_btn, CustomerListActivity.class);
		final ListView deep = (ListView) list.findViewById(R.id.deep_list);
		final ListView normal = (ListView) list.findViewById(R.id.normal_list);
		await("陈明; 林芳; 孙伟", () -> rows(deep, R.id.name));
		// The id_num column shows what the backend holds for that mobile, read through idNumOf so
		// that the test does not restate it.
		assertEquals(HttpBackendStub.idNumOf("13800000001"), ((TextView) deep.getAdapter().getView(0, null, deep).findViewById(R.id.id_num)).getText());

		// The tab switch shows normal_list and hides deep_list; each list keeps its own adapter.
		list.findViewById(R.id.normal_customer).performClick();
		await("王强; 赵丽", () -> rows(normal, R.id.name));
		assertEquals("visible hidden", visible(list, R.id.normal_list) + " " + visible(list, R.id.deep_list));

		list.findViewById(R.id.search).performClick();
		((TextView) list.findViewById(R.id.search_edt)).setText("赵");
		// The search filters the normal tab, the one shown, by name.
		list.findViewById(R.id.search_btn).performClick();
		await("赵丽", () -> rows(normal, R.id.name));

		View row = normal.getAdapter().getView(0, null, normal);
		// The chat button passes the mobile as "to" and the name as "toname"; the call button asks
		// for confirmation, and only the positive button, after the looper runs, starts
		// ACTION_DIAL with a tel: address.
		row.findViewById(R.id.chatbtn).performClick();
		Intent chat = started(list, ChatActivity.class);
		assertEquals("13800000004 赵丽", chat.getStringExtra("to") + " " + chat.getStringExtra("toname"));
		row.findViewById(R.id.callbtn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent dial = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL + " tel:13800000004", dial.getAction() + " " + dial.getData());

		// Tapping the row itself opens the investments, with the customer id passed as a long.
		normal.performItemClick(row, 0, normal.getAdapter().getItemId(0));
		Intent detail = started(list, SalaryDetailActivity.class);
		assertEquals(2004L, detail.getExtras().get("customer_id"));
		assertEquals("赵丽 13800000004", detail.getStringExtra("customer_name") + " " + detail.getStringExtra("customer_mobile"));

		((TextView) list.findViewById(R.id.search_edt)).setText("钱");
		list.findViewById(R.id.search_btn).performClick();
		// A search with no match shows nodata and leaves the list empty.
		await("visible", () -> visible(list, R.id.nodata));
		assertEquals("", rows(normal, R.id.name));
	}

	@Test
	public void job3BirthdayRemindersWithinThePeriodOrTheEmptyNote() throws Exception {
		// A 7-day window gives 2 reminders, listed by days remaining, with the nearer one first.
		period("birthDay", "7");
		final ScannerActivity hub = hub("1001");
		await("2", () -> text(hub, R.id.brith_remind_num));
		BrithRemindListActivity list = click(hub, R.id.birth_remind, BrithRemindListActivity.class);
		// totalPageNum comes on the intent from the hub: 1 for manager 1001's two rows, 0 for
		// manager 1004, who has none.
		assertEquals(1, list.getIntent().getIntExtra("totalPageNum", -1));
		final ListView rows = (ListView) list.findViewById(R.id.remindlist);
		await("赵丽 今天 13800000004; 陈明 3天后 13800000001", () -> rows(rows, R.id.customname, R.id.day, R.id.line2name));

		final ScannerActivity none = hub("1004");
		final BrithRemindListActivity empty = click(none, R.id.birth_remind, BrithRemindListActivity.class);
		assertEquals(0, empty.getIntent().getIntExtra("totalPageNum", -1));
		await("visible hidden", () -> visible(empty, R.id.nodata) + " " + visible(empty, R.id.remindlist));

		HttpBackendStub.stop();
		// The hub was built while the backend ran, so only the list's own fetch fails here.
		click(none, R.id.birth_remind, BrithRemindListActivity.class);
		await(netfail, ShadowToast::getTextOfLatestToast);
	}

	@Test
	public void job4MaturityRemindersOpenTheCustomersInvestments() throws Exception {
		// A 30-day window gives 3 maturities, ordered by days left (3, 10, 20), with amounts shown
		// with thousands separators and two decimals.
		period("financeDay", "30");
		final ScannerActivity hub = hub("1001");
		await("3", () -> text(hub, R.id.salary_remind_num));
		SalaryRemindListActivity list = click(hub, R.id.salary_remind, SalaryRemindListActivity.class);
		assertEquals(1, list.getIntent().getIntExtra("totalPageNum", -1));
		final ListView rows = (ListView) list.findViewById(R.id.remindlist);
		await("陈明 3天后到期 月月盈 100,000.00元; 林芳 10天后到期 年年旺 200,000.00元; 王强 20天后到期 季季丰 80,000.00元",
				() -> rows(rows, R.id.customname, R.id.day, R.id.line2name, R.id.yuan));

		// performClick on a fresh getView row opens the detail, so the handler is set on the row
		// view itself; row 1 is the second customer.
		rows.getAdapter().getView(1, null, rows).performClick();
		Intent detail = started(list, SalaryDetailActivity.class);
		assertEquals(2002L, detail.getExtras().get("customer_id"));
		assertEquals("林芳 13800000002", detail.getStringExtra("customer_name") + " " + detail.getStringExtra("customer_mobile"));
	}

	@Test
	public void job5CustomersInvestmentsOnTwoTabsAndChat() throws Exception {
		CustomerListActivity customers = click(hub("1001"), R.id.user_btn, CustomerListActivity.class);
		final ListView deep = (ListView) customers.findViewById(R.id.deep_list);
		await("陈明; 林芳; 孙伟", () -> rows(deep, R.id.name));
		// Position 0 of the deep list opens the first customer's investments.
		deep.performItemClick(deep.getAdapter().getView(0, null, deep), 0, deep.getAdapter().getItemId(0));
		final SalaryDetailActivity detail = Robolectric.buildActivity(SalaryDetailActivity.class,
				started(customers, SalaryDetailActivity.class)).setup().get();
		await("陈明 100,000.00 1,972.60", () -> text(detail, R.id.customer_name) + " " + text(detail, R.id.capital) + " "
				+ text(detail, R.id.yeild));
		ListView ing = (ListView) detail.findViewById(R.id.salary_list_ing), end = (ListView) detail.findViewById(R.id.salary_list_end);
		// The two lists split the investments by state, and both are filled before either tab is
		// chosen.
		assertEquals("月月盈 收益中 | 季季丰 已回款", rows(ing, R.id.product_name, R.id.state) + " | " + rows(end, R.id.product_name, R.id.state));

		detail.findViewById(R.id.salary_end).performClick();
		assertEquals("hidden visible", visible(detail, R.id.salary_list_ing) + " " + visible(detail, R.id.salary_list_end));
		detail.findViewById(R.id.chatbtn).performClick();
		Intent chat = started(detail, ChatActivity.class);
		assertEquals("13800000001 陈明", chat.getStringExtra("to") + " " + chat.getStringExtra("toname"));
	}

	@Test
	public void job6RecentChatsOpenFromTheHub() throws Exception {
		chat("13800000001", "陈明", "hi", 2);
		// A content that looks like an image path is shown as the image label, not the path; the
		// last figure of each row is the unread notices saved with that chat.
		chat("13800000003", "王强", "/sdcard/athena/x.jpg", 1);
		ChatListActivity chats = click(hub("1001"), R.id.chat_btn, ChatListActivity.class);
		assertEquals("陈明 hi 2; 王强 [图片] 1", rows((ListView) chats.findViewById(R.id.remindlist), R.id.friendname,
				R.id.messagecontent, R.id.messagenum));
	}

	@Test
	public void job7PlatformTotalsCountUpAndTheScanPage() throws Exception {
		// The totals sit in a static field, so clearing it makes this test fetch them even after
		// an earlier test loaded them.
		Field once = VolumeofBusiness.class.getDeclaredField("mVolumeofBusiness"); // fetched once per process
		once.setAccessible(true);
		once.set(null, null);
		final HomePageActivity home = home("1001", "1");
		await("900,000.00 54,193.70", () -> text(home, R.id.all_invest) + " " + text(home, R.id.all_earnings));
		View figures = ((ViewGroup) home.findViewById(R.id.volumeofbusiness_view)).getChildAt(0);
		figures.performClick();
		final PlatFormRecordActivity platform = Robolectric.buildActivity(PlatFormRecordActivity.class,
				started(home, PlatFormRecordActivity.class)).setup().get();
		// The page counts up from empty: the test waits for any text, checks that it is not yet
		// the final figure, then waits for the totals.
		await("counting", () -> text(platform, R.id.all_invest).isEmpty() ? "" : "counting");
		assertNotEquals("900,000.00元", text(platform, R.id.all_invest));
		await("900,000.00元 54,193.70元", () -> text(platform, R.id.all_invest) + " " + text(platform, R.id.all_earnings));

		// Two taps: home to hub, then hub to scan page, whose back button finishes it.
		DimenScanActivity scan = click(click(home, R.id.crmbtn, ScannerActivity.class), R.id.scan_btn, DimenScanActivity.class);
		scan.findViewById(R.id.backbtn).performClick();
		assertTrue(scan.isFinishing());

		HttpBackendStub.stop();
		// The figures view was captured before the backend stopped, so the same tap now reaches
		// the failure toast.
		figures.performClick();
		Robolectric.buildActivity(PlatFormRecordActivity.class, started(home, PlatFormRecordActivity.class)).setup();
		await(netfail, ShadowToast::getTextOfLatestToast);
	}

	/** Scrolls a list to its bottom, as a finger would, through the listener the screen set on it. */
	private static void scrollToBottom(ListView list) throws Exception {
		// Reads AbsListView's private scroll-listener field and calls the listener directly, with
		// first visible 0 and both the visible count and the total equal to the item count, so the
		// last row counts as shown.
		Field listener = AbsListView.class.getDeclaredField("mOnScrollListener");
		listener.setAccessible(true);
		int count = list.getAdapter().getCount();
		((AbsListView.OnScrollListener) listener.get(list)).onScroll(list, 0, count, count);
	}

	@Test
	public void listsLoadTheirNextPageOnScrollingToTheBottom() throws Exception {
		period("birthDay", "14");
		period("financeDay", "14");
		final ScannerActivity hub = hub("1005"); // 11 customers, each with a birthday and a maturity within 14 days
		await("11 11 11", () -> text(hub, R.id.brith_remind_num) + " " + text(hub, R.id.salary_remind_num) + " "
				+ text(hub, R.id.customer_num));
		CustomerListActivity customers = click(hub, R.id.user_btn, CustomerListActivity.class);
		BrithRemindListActivity births = click(hub, R.id.birth_remind, BrithRemindListActivity.class);
		SalaryRemindListActivity maturities = click(hub, R.id.salary_remind, SalaryRemindListActivity.class);
		for (final ListView list : new ListView[] { (ListView) customers.findViewById(R.id.deep_list),
				(ListView) births.findViewById(R.id.remindlist), (ListView) maturities.findViewById(R.id.remindlist) }) {
			// Each list's first page holds 10 of the 11 items; reaching the bottom fetches the
			// next page with the 11th.
			await("10", () -> String.valueOf(list.getAdapter().getCount()));
			scrollToBottom(list);
			await("11", () -> String.valueOf(list.getAdapter().getCount()));
		}
	}

}
