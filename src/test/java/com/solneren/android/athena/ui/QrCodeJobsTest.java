/*
 * Runs the QR-code jobs from the home page's scan button, without JobsBase, seeding the logged-in
 * account straight into shared preferences. scan opens the capture screen the home page starts for
 * result, feeds its camera one blank preview frame and then one with a rendered QR code, and hands
 * the capture's result back to the home page. The home page then acts on the decoded text: a
 * "LOGIN" prefix opens LoginWebSys, "CUSTOMER" links a customer with a toast, and an encrypted
 * order opens OrderActivity. Any other text shows a wrong-code dialog. Replies come from the HTTP
 * stub on background threads and are awaited with until.
 */
package com.solneren.android.athena.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.solneren.android.athena.Constants;
import com.solneren.android.athena.R;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.http.HttpBackendStub;

/** The QR-code jobs, from the home page's scan button: the camera gets a frame holding the code. */
@RunWith(RobolectricTestRunner.class)
public class QrCodeJobsTest {
	/**
	 * orderCode encrypts with this key so OrderActivity can decrypt the scanned text.
	 */
	private static final String ORDER_KEY = "DES_KEY_PLACEHOLDER"; // OrderActivity's key
	private ActivityController<HomePageActivity> homeCtl;
	private HomePageActivity home;

	@Before
	public void setUp() throws Exception {
		// Static state could carry over from an earlier test in the same class loader, so it is
		// reset before each one.
		Constants.ifCancelProgress = 0;
		OrderActivity.orderDimenError = false;
		HttpBackendStub.start();
	}

	@After
	public void tearDown() {
		HttpBackendStub.stop();
	}

	/** The home page as a login leaves it. */
	private void home(String crmAccessFlag) {
		// Writes what a successful login stores, so the home page opens as logged in without going
		// through the login screen.
		RuntimeEnvironment.getApplication().getSharedPreferences("userxml", Context.MODE_PRIVATE).edit()
				.putString("userName", "zhangsan").putString("password", "123456").putString("id", "1001")
				.putString("name", "张三").putString("crmAccessFlag", crmAccessFlag).putInt("loginstate", 1).commit();
		homeCtl = Robolectric.buildActivity(HomePageActivity.class).setup();
		home = homeCtl.get();
	}

	/** Presses scan, shows the camera a frame with the code, hands the scanner's answer back to the home page. */
	private MipcaActivityCapture scan(String text, boolean checkOrder) throws Exception {
		home.findViewById(R.id.scan_qrcode_btn).performClick();
		// The for-result start also sits in the plain started queue; it is removed here, so later
		// reads of home's queue see only what follows the scan.
		IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(1, started.requestCode);
		assertEquals(started.intent, shadowOf(home).getNextStartedActivity());
		// Home is paused and stopped as if covered by the scanner, and later restarted to receive
		// the result.
		homeCtl.pause().stop();
		MipcaActivityCapture capture = Robolectric.buildActivity(MipcaActivityCapture.class, started.intent).setup().get();
		if (checkOrder) {
			capture.findViewById(R.id.check_order).performClick();
		}
		// The capture screen's camera is private and read by reflection; its preview size fixes
		// the frame layout.
		Field f = MipcaActivityCapture.class.getDeclaredField("mCamera");
		f.setAccessible(true);
		Camera camera = (Camera) f.get(capture);
		Camera.Size size = camera.getParameters().getPreviewSize();
		// A preview frame is a luminance plane of width·height bytes followed by half that many
		// chroma bytes; 640×480 gives 460800. Filling with 255 makes the picture white.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, (byte) 255);
		// A copy goes in because frame is drawn on next; a frame with no code leaves the scanner
		// open.
		shadowOf(camera).invokePreviewCallback(frame.clone()); // no code in sight: keeps looking
		assertFalse(capture.isFinishing());
		// Each dark module of the 400×400 code is written as 0 into the luminance plane, centred.
		// For a 640×480 preview the rows start at 40 and the columns at 120, so pixel (0,0) goes
		// to index 40·640 + 120 = 25720. The preview must be at least 400 in each direction.
		BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
		for (int y = 0; y < 400; y++) {
			for (int x = 0; x < 400; x++) {
				if (qr.get(x, y)) {
					frame[(y + (size.height - 400) / 2) * size.width + x + (size.width - 400) / 2] = 0;
				}
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
		assertTrue(capture.isFinishing());
		// Passes the capture's result code and intent to home, as onActivityResult would receive
		// them.
		shadowOf(home).receiveResult(started.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		// Brings home back to the foreground and idles so it acts on the result.
		homeCtl.restart().resume();
		idle();
		return capture;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void until(BooleanSupplier done) throws InterruptedException {
		// Waits for at most 15 s of wall-clock time, idling before each check and sleeping 20 ms
		// between checks.
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			idle();
			if (done.getAsBoolean()) {
				return;
			}
		}
		fail("timed out");
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String latestDialogMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no alert dialog was shown or the latest one is gone.
		return d == null || !d.isShowing() ? null : shadowOf(d).getMessage().toString();
	}

	private static String orderCode(String plain) throws Exception {
		Cipher des = Cipher.getInstance("DES");
		// Plain "DES" uses the provider's default mode and padding, and DESKeySpec takes the key's
		// first 8 bytes. The ciphertext is Base64-encoded, as the scanner would read it.
		des.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(ORDER_KEY.getBytes("UTF-8"))));
		return Base64.getEncoder().encodeToString(des.doFinal(plain.getBytes("UTF-8")));
	}

	@Test
	public void scanAnswersTheDecodedText() throws Exception {
		home("1");
		MipcaActivityCapture capture = scan("SN-20240101-0042", false);
		Intent asked = capture.getIntent();
		// The scanner is started with the account's CRM flag and returns the decoded text in the
		// "result" extra with RESULT_OK.
		assertEquals("1", asked.getStringExtra("crm_access_flag"));
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		assertEquals("SN-20240101-0042", shadowOf(capture).getResultIntent().getStringExtra("result"));
	}

	@Test
	public void webLoginValidatesConfirmsAndOpensTheSuccessPage() throws Exception {
		home("1");
		scan("LOGINcrm7f3a21c9", false);
		// The text after "LOGIN" is sent on; confirming it starts the success page with that text,
		// and the confirm screen finishes.
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(LoginWebSys.class.getName(), next.getComponent().getClassName());
		LoginWebSys sys = Robolectric.buildActivity(LoginWebSys.class, next).setup().get();
		assertEquals("CRM", text(sys, R.id.websys_name));
		sys.findViewById(R.id.ok).performClick();
		until(() -> shadowOf(sys).peekNextStartedActivity() != null);
		Intent success = shadowOf(sys).getNextStartedActivity();
		assertEquals(LoginWebSuccess.class.getName(), success.getComponent().getClassName());
		assertEquals("crm7f3a21c9", success.getStringExtra("result"));
		assertTrue(sys.isFinishing());
		LoginWebSuccess done = Robolectric.buildActivity(LoginWebSuccess.class, success).setup().get();
		assertEquals("CRM系统网页端", text(done, R.id.websys_name));
		done.findViewById(R.id.cancle).performClick();
		assertTrue(done.isFinishing());

		// the same code again: the backend refuses it, the screen says why and stays; cancel and back close it
		scan("LOGINcrm7f3a21c9", false);
		// The stub refuses a code already used, so the screen shows the reason in a dialog, starts
		// nothing and stays open until cancel.
		LoginWebSys again = Robolectric.buildActivity(LoginWebSys.class, shadowOf(home).getNextStartedActivity()).setup().get();
		again.findViewById(R.id.ok).performClick();
		until(() -> latestDialogMessage() != null);
		assertEquals(again.getString(R.string.valfail) + "二维码无效或已使用", latestDialogMessage());
		assertNull(shadowOf(again).getNextStartedActivity());
		assertFalse(again.isFinishing());
		again.findViewById(R.id.cancle).performClick();
		assertTrue(again.isFinishing());
		// A second screen is built from the first intent only to check that the back button closes
		// it.
		LoginWebSys back = Robolectric.buildActivity(LoginWebSys.class, next).setup().get();
		back.findViewById(R.id.backbtn).performClick();
		assertTrue(back.isFinishing());
	}

	@Test
	public void customerCodeLinksTheCustomerOrSaysWhyNot() throws Exception {
		home("1");
		// idNumOf gives the id number of a known customer, so linking succeeds; an unknown number
		// gives the fail text plus the backend's reason.
		scan("CUSTOMER" + HttpBackendStub.idNumOf("13800000008"), false);
		until(() -> home.getString(R.string.relevancesuc).equals(ShadowToast.getTextOfLatestToast()));
		scan("CUSTOMER110101190001010000", false);
		until(() -> ShadowToast.getTextOfLatestToast().startsWith(home.getString(R.string.relevancefail)));
		assertEquals(home.getString(R.string.relevancefail) + "未找到该证件号码的客户", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void codeOfNeitherKindShowsTheWrongCodeDialogOnly() throws Exception {
		home("1");
		scan("http://www.example/", false);
		assertEquals("当前扫描的二维码不正确，将不做任何处理", latestDialogMessage());
		// The pause and idle give any late work time to run; apart from the dialog, nothing may be
		// started or toasted.
		Thread.sleep(200);
		idle();
		assertNull(shadowOf(home).getNextStartedActivity());
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void checkOrderShowsTheDecryptedOrderOrSendsHomeToTheWrongCodeDialog() throws Exception {
		home("1");
		// Semicolon-separated fields: type, name, loan number, date, amount, id number, then bonds
		// split by '|', each as number,amount.
		String plain = "担保函;陈明;JK20240101;2024-01-01;100,000.00;110101198401010013;ZQ001,60000.00|ZQ002,40000.00";
		// Pressing check_order in the scanner makes the capture screen itself start OrderActivity,
		// so home starts nothing.
		MipcaActivityCapture capture = scan(orderCode(plain), true);
		Intent started = shadowOf(capture).getNextStartedActivity();
		assertEquals(OrderActivity.class.getName(), started.getComponent().getClassName());
		assertNull(shadowOf(home).getNextStartedActivity());
		OrderActivity order = Robolectric.buildActivity(OrderActivity.class, started).setup().get();
		assertEquals("担保函", text(order, R.id.file_type));
		assertEquals("陈明", text(order, R.id.name));
		assertEquals("JK20240101", text(order, R.id.lend_num));
		assertEquals(order.getString(R.string.contract_done), text(order, R.id.date_handover_title));
		assertEquals("2024-01-01", text(order, R.id.date_handover));
		assertEquals("100,000.00", text(order, R.id.money));
		assertEquals("110101198401010013", text(order, R.id.id_card));
		ListView bonds = (ListView) order.findViewById(R.id.bond_list);
		// Two bonds give two rows; row 1 holds the second bond's number and amount.
		assertEquals(2, bonds.getAdapter().getCount());
		View row = bonds.getAdapter().getView(1, null, bonds);
		assertEquals("ZQ002", ((TextView) row.findViewById(R.id.bond_num)).getText().toString());
		assertEquals("40000.00", ((TextView) row.findViewById(R.id.bond_money)).getText().toString());
		order.findViewById(R.id.sure_btn).performClick();
		assertTrue(order.isFinishing());

		// no CRM access: the scanner starts in check_order mode; a text that is no order closes the order screen
		home("0");
		// With the CRM flag "0" the scanner hides the login-bind option and treats any code as an
		// order.
		capture = scan(orderCode("收据;陈明;JK20240101"), false);
		assertEquals(View.GONE, capture.findViewById(R.id.login_bind).getVisibility());
		order = Robolectric.buildActivity(OrderActivity.class, shadowOf(capture).getNextStartedActivity()).setup().get();
		// Three fields are too few, so OrderActivity finishes at once, and home shows the
		// wrong-code dialog on its next resume.
		assertTrue(order.isFinishing());
		homeCtl.pause().resume();
		assertEquals("当前扫描的二维码不正确，请确认之后重试", latestDialogMessage());
		// The dialog is still there after another resume; only after its positive button is
		// pressed does a later resume show nothing.
		homeCtl.pause().resume();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(latestDialogMessage());
		homeCtl.pause().resume();
		assertNull(latestDialogMessage());
	}
}
