/*
 * Tests the login screen's jobs: form checks and failures, the SMS-code step, logging in the saved
 * account by itself, the offline warning and the update offer. Replies from the HTTP stub arrive
 * on background threads and are awaited with until. Two tests use HttpBackendStub.hold with a
 * latch to hold back a reply and fix its order against other replies. Each test starts from
 * JobsBase's reset state, so a saved account exists only after a logIn within the same test.
 */
package com.solneren.android.athena.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.solneren.android.athena.ActivityManageApplication;
import com.solneren.android.athena.Constants;
import com.solneren.android.athena.R;
import com.solneren.android.athena.httpconnection.UrlStrings;
import com.solneren.android.athena.mina.service.MinaConnectService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.http.HttpBackendStub;

/** Jobs 1-5: log in, SMS check, log in again by itself, offline warning, version check. */
public class LoginJobsTest extends JobsBase {

	@Test
	public void logInKeepsTheAccountStartsChatAndOpensHome() throws Exception {
		LoginActivity login = loginScreen(new Intent());
		// An empty user name or password is rejected locally: each gives its toast, and the
		// unchanged dialog count shows that no progress dialog was opened.
		int dialogs = ShadowDialog.getShownDialogs().size();
		submit(login, "", "123456");
		assertTrue(ShadowToast.showedToast(login.getString(R.string.usernull)));
		submit(login, "zhangsan", "");
		assertTrue(ShadowToast.showedToast(login.getString(R.string.pwdnull)));
		assertEquals("nothing sent, no spinner", dialogs, ShadowDialog.getShownDialogs().size());

		submit(login, "zhangsan", "wrong");
		untilToast("用户名或密码错误");
		// With the stub stopped, the request fails with the network-failure toast and the screen
		// stays open.
		HttpBackendStub.stop();
		submit(login, "zhangsan", "123456");
		untilToast(login.getString(R.string.netfail));
		assertFalse(login.isFinishing());

		HttpBackendStub.start();
		submit(login, "zhangsan", "123456");
		until(login::isFinishing);
		// A successful login saves the account, its id, name and CRM flag, and sets loginstate to
		// 1.
		SharedPreferences sp = prefs("userxml");
		assertEquals("zhangsan", sp.getString("userName", null));
		assertEquals("123456", sp.getString("password", null));
		assertEquals("1001", sp.getString("id", null));
		assertEquals(1, sp.getInt("loginstate", 0));
		assertEquals("张三", sp.getString("name", null));
		assertEquals("1", sp.getString("crmAccessFlag", null));
		// The login also starts the chat connection service.
		assertEquals(MinaConnectService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals("张三", text(home(open(HomePageActivity.class)).get(), R.id.username));
	}

	@Test
	public void smsCodeIsAskedForResentWithCountdownAndLetsIn() throws Exception {
		final LoginActivity login = loginScreen(new Intent());
		submit(login, "lisi", "654321");
		// This account needs an SMS code: the code view appears, and loginstate stays 0 until the
		// code passes.
		until(() -> login.findViewById(R.id.codeview).getVisibility() == View.VISIBLE);
		assertEquals(0, prefs("userxml").getInt("loginstate", -1));
		int toasts = ShadowToast.shownToastCount();
		// An empty code gives exactly one toast, and nothing else is shown.
		login.findViewById(R.id.login_btn).performClick();
		assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
		assertEquals(toasts + 1, ShadowToast.shownToastCount());

		Button resend = (Button) login.findViewById(R.id.resend_code);
		resend.performClick();
		// codeId is private; it is filled only after the resend reply arrives, so waiting for it
		// shows that the countdown has started.
		final Field codeId = LoginActivity.class.getDeclaredField("codeId");
		codeId.setAccessible(true);
		until(() -> !"".equals(codeId.get(login)));
		assertTrue(resend.getText().toString().endsWith("秒后可重新发送"));
		assertFalse(resend.isClickable());
		// Advancing the looper 60 s runs the countdown out, which restores the button's text and
		// makes it clickable again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals("再次获取验证码", resend.getText().toString());
		assertTrue(resend.isClickable());

		type(login, R.id.verity_code, "x");
		login.findViewById(R.id.login_btn).performClick();
		untilToast("短信验证码错误或已失效");
		// The stub keeps the last code it issued for each account, so the right code can be typed.
		type(login, R.id.verity_code, HttpBackendStub.lastSmsCode("lisi"));
		login.findViewById(R.id.login_btn).performClick();
		until(login::isFinishing);
		assertEquals("李四", text(home(open(HomePageActivity.class)).get(), R.id.username));
	}

	@Test
	public void nextStartLogsInWithTheSavedAccount() throws Exception {
		logIn("zhangsan", "123456");
		CountDownLatch loggedIn = new CountDownLatch(1);
		// The version reply is held until the latch counts down, which this test does only after
		// the automatic login has finished the screen.
		HttpBackendStub.hold(UrlStrings.getNewVersion, loggedIn); // the newer version's reply comes after the login's
		final LoginActivity again = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup().get();
		// With a saved account the form stays hidden while the login runs by itself.
		assertEquals(View.GONE, again.findViewById(R.id.loginview).getVisibility());
		until(again::isFinishing);
		loggedIn.countDown();
		// Once the version reply is released, the finished login screen must not show the offer.
		noOfferForASecond(); // not on the finished login screen
		assertEquals("张三", text(home(open(HomePageActivity.class)).get(), R.id.username));
	}

	@Test
	public void cancellingTheSavedAccountsLoginShowsTheForm() throws Exception {
		logIn("zhangsan", "123456");
		CountDownLatch cancelled = new CountDownLatch(1);
		// The login and version replies are both held until after the spinner is cancelled.
		HttpBackendStub.hold(UrlStrings.login, cancelled);
		HttpBackendStub.hold(UrlStrings.getNewVersion, cancelled); // no offer before the spinner is cancelled
		final LoginActivity again = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup().get();
		assertEquals(View.GONE, again.findViewById(R.id.loginview).getVisibility());
		ShadowDialog.getLatestDialog().cancel();
		cancelled.countDown();
		// The flag returns to 0 once the late login reply is received and dropped; the form is
		// then shown, and the screen stays open.
		until(() -> Constants.ifCancelProgress == 0); // the reply came and was dropped
		assertEquals(View.VISIBLE, again.findViewById(R.id.loginview).getVisibility());
		assertFalse(again.isFinishing());
	}

	@Test
	public void offlineFlagShowsTheWarning() throws Exception {
		String warning = "您的账号在另一台设备上登录";
		loginScreen(new Intent());
		assertNull(dialog(warning));
		// The warning appears only when the intent carries notiflag "1".
		loginScreen(new Intent().putExtra("notiflag", "1"));
		assertNotNull(dialog(warning));
	}

	@Test
	public void versionCheckOffersOnlyANewerVersion() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup().get();
		until(() -> dialog("发现新版本") != null);
		// The stub offers version 1.1 while the app is 1.0.
		assertEquals("发现新版本1.1，是否立即更新？", shadowOf(dialog("发现新版本")).getMessage().toString());
		press(dialog("发现新版本"), DialogInterface.BUTTON_POSITIVE);
		// Accepting starts a VIEW intent for the package with request code 20000 and sets the
		// update state to 1.
		ShadowActivity.IntentForResult download = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(20000, download.requestCode);
		assertEquals(Intent.ACTION_VIEW, download.intent.getAction());
		assertEquals("http://api.example:8088/download/athena-1.1.apk", download.intent.getDataString());
		assertEquals(1, ActivityManageApplication.getInstance().getUpdateState());

		// the app is already at the newest version: nothing is offered
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.1";
		Robolectric.buildActivity(LoginActivity.class, new Intent()).setup();
		noOfferForASecond();
	}

	/**
	 * Absence cannot be awaited, so this polls for one full second and fails if the offer ever
	 * shows.
	 */
	private static void noOfferForASecond() throws InterruptedException {
		long end = System.currentTimeMillis() + 1000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(dialog("发现新版本"));
			Thread.sleep(20);
		}
	}
}
