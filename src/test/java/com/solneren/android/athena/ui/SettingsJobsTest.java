/*
 * Drives the settings screen of a user logged in as zhangsan through three flows: choosing
 * reminder periods, confirming the quit dialog, and changing the login password. Each test reaches
 * screens by clicking a button and then calling open(...) for the activity that click should
 * start. The assertions check views, the "userxml" shared preferences, toasts and stopped
 * services. The password test polls with until and untilToast before it asserts on reply-driven
 * results. It also stops and restarts HttpBackendStub to reach the network-failure path.
 */
package com.solneren.android.athena.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.garnoro.jinlusupport.chat.ConnectSession;
import com.solneren.android.athena.Constants;
import com.solneren.android.athena.R;
import com.solneren.android.athena.mina.service.MinaConnectService;
import com.solneren.android.athena.setting.PswManagerActivity;
import com.solneren.android.athena.setting.ResetPsw;

import org.apache.mina.core.future.DefaultConnectFuture;
import org.apache.mina.core.session.DummySession;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.http.HttpBackendStub;

/** Jobs 8-10: reminder periods, log out and exit, change the login password. */
public class SettingsJobsTest extends JobsBase {

	/**
	 * Clicks settingbtn on the given home page and hands back the controller for the
	 * SettingActivity that click starts, so callers can both read its views and drive its
	 * lifecycle.
	 */
	private ActivityController<SettingActivity> settings(HomePageActivity home) {
		home.findViewById(R.id.settingbtn).performClick();
		return open(SettingActivity.class);
	}

	@Test
	public void reminderPeriodsAreSavedAndShown() throws Exception {
		ActivityController<SettingActivity> setting = settings(logIn("zhangsan", "123456").get());
		// Before any choice both periods read 两周, so the later asserts can only pass if a choice
		// was actually stored.
		assertEquals("两周", text(setting.get(), R.id.birthdaytxt));
		assertEquals("两周", text(setting.get(), R.id.finadaytxt));

		setting.get().findViewById(R.id.birth_remind).performClick();
		RemindSettingActivity remind = open(RemindSettingActivity.class).get();
		// The icon beside the current period shows before the click and hides after one_week is
		// picked.
		assertEquals(View.VISIBLE, remind.findViewById(R.id.choice_icon2).getVisibility());
		remind.findViewById(R.id.one_week).performClick();
		assertEquals(View.GONE, remind.findViewById(R.id.choice_icon2).getVisibility());
		setting.get().findViewById(R.id.salary_remind).performClick();
		// A second reminder screen opened from salary_remind sets the finance period, separately
		// from the birthday one.
		open(RemindSettingActivity.class).get().findViewById(R.id.one_month).performClick();
		// Labels are checked only after a pause and resume, so this relies on the screen reading
		// the periods again when it comes back.
		setting.pause().resume();
		assertEquals("一周", text(setting.get(), R.id.birthdaytxt));
		assertEquals("一个月", text(setting.get(), R.id.finadaytxt));
		// Periods are stored as day counts in strings: one week gives "7", one month gives "30".
		assertEquals("7", prefs("userxml").getString("birthDay", null));
		assertEquals("30", prefs("userxml").getString("financeDay", null));
	}

	@Test
	public void quitLogsOutClosesChatAndScreens() throws Exception {
		HomePageActivity home = logIn("zhangsan", "123456").get();
		DefaultConnectFuture chat = new DefaultConnectFuture();
		DummySession session = new DummySession();
		chat.setSession(session);
		ConnectSession.getInstance().setFuture(chat);
		SettingActivity setting = settings(home).get();
		shadowOf(app).clearStartedServices();

		setting.findViewById(R.id.quit).performClick();
		// The quit click raises a confirmation dialog, found by its message; only its positive
		// button carries on to log out.
		press(dialog("是否确认安全退出"), DialogInterface.BUTTON_POSITIVE);
		SharedPreferences sp = prefs("userxml");
		// The defaults -1 and true differ from the expected values, so a key that was never
		// written fails the test.
		assertEquals(0, sp.getInt("loginstate", -1));
		assertFalse(sp.getBoolean("loginstatemina", true));
		assertTrue(session.isClosing());
		assertEquals(MinaConnectService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(setting.isFinishing());
		// The home page must finish too, not just the settings screen.
		assertTrue(home.isFinishing());
		// A login screen started with an empty intent afterwards shows the login form.
		assertEquals(View.VISIBLE, loginScreen(new Intent()).findViewById(R.id.loginview).getVisibility());
	}

	/**
	 * Fills the old, new and repeated new password fields, then taps surebtn to submit.
	 */
	private static void change(Activity a, String old, String new1, String new2) {
		type(a, R.id.psw_old, old);
		type(a, R.id.psw_new, new1);
		type(a, R.id.psw_new02, new2);
		a.findViewById(R.id.surebtn).performClick();
	}

	@Test
	public void passwordChangeIsCheckedThenLogsOutAndTheNewOneLogsIn() throws Exception {
		settings(logIn("zhangsan", "123456").get()).get().findViewById(R.id.password_manager).performClick();
		open(PswManagerActivity.class).get().findViewById(R.id.resetpsw).performClick();
		final ResetPsw reset = open(ResetPsw.class).get();
		change(reset, "", "abc12345", "abc12345");
		assertEquals("旧密码不能为空", ShadowToast.getTextOfLatestToast());
		// "abc12" has 5 characters, one short of the 6-20 range, so it fails even though both
		// entries match.
		change(reset, "123456", "abc12", "abc12");
		assertEquals("密码由6-20个字母、数字或符号组成", ShadowToast.getTextOfLatestToast());
		// Both new entries are valid but differ in the last character.
		change(reset, "123456", "abc12345", "abc12346");
		assertEquals("两次输入的密码不一致，请您重新输入", ShadowToast.getTextOfLatestToast());
		// This passes every local check, so the refusal can only come back as a reply, which
		// untilToast waits for.
		change(reset, "654321", "abc12345", "abc12345");
		untilToast("原密码错误");

		// a cancelled request's reply is dropped, and the drop is used up
		int toasts = ShadowToast.shownToastCount();
		change(reset, "654321", "abc12345", "abc12345");
		ShadowDialog.getLatestDialog().cancel();
		until(() -> Constants.ifCancelProgress == 0);
		// An equal count shows that the reply to the cancelled wrong-password request raised no
		// toast.
		assertEquals(toasts, ShadowToast.shownToastCount());

		HttpBackendStub.stop();
		change(reset, "123456", "abc12345", "abc12345");
		// With the backend stopped, even the right old password ends in the netfail toast, and the
		// progress dialog after it must already be hidden.
		untilToast(reset.getString(R.string.netfail));
		Dialog spinner = ShadowDialog.getLatestDialog();
		assertFalse(spinner.isShowing());
		HttpBackendStub.start();

		// After the restart the same request succeeds: the screen finishes, the new password is
		// saved and loginstate falls to 0, forcing a fresh login.
		change(reset, "123456", "abc12345", "abc12345");
		until(reset::isFinishing);
		assertEquals("密码修改成功,请重新登录", ShadowToast.getTextOfLatestToast());
		assertEquals("abc12345", prefs("userxml").getString("password", null));
		assertEquals(0, prefs("userxml").getInt("loginstate", -1));
		final LoginActivity login = startedLoginScreen();
		assertEquals(View.VISIBLE, login.findViewById(R.id.loginview).getVisibility());
		// Logging in again with the new password must reach the home page showing 张三.
		submit(login, "zhangsan", "abc12345");
		until(login::isFinishing);
		assertEquals("张三", text(home(open(HomePageActivity.class)).get(), R.id.username));
	}
}
