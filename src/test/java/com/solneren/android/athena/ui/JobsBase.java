/*
 * Shared Robolectric base for the job tests: it starts the HTTP stub before each test and stops it
 * after, resets statics that would leak between tests, and offers helpers to log in, open the next
 * started screen, and poll the main looper. Screens do their HTTP on background threads, so
 * helpers that wait for results loop idle-check-sleep instead of idling once. open consumes the
 * app's queue of started intents, so callers must open screens in the order the app starts them.
 */
package com.solneren.android.athena.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.garnoro.jinlusupport.chat.ConnectSession;
import com.solneren.android.athena.Constants;
import com.solneren.android.athena.R;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.http.HttpBackendStub;

/** What the job tests share: the HTTP stand-in, polling the main looper, and the login screen the app opens. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobsBase {
	/**
	 * The Robolectric application whose started-activity queue and shared preferences every helper
	 * reads.
	 */
	protected final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Like a BooleanSupplier, but allowed to throw, so conditions can read private fields by
	 * reflection.
	 */
	interface Cond {
		boolean holds() throws Exception;
	}

	@Before
	public void startBackend() throws Exception {
		HttpBackendStub.start();
		// statics kept from an earlier test in this class loader
		Constants.ifCancelProgress = 0;
		// VolumeofBusiness keeps a static instance in a private field; setting it to null by
		// reflection (a null target, as the field is static) makes each test build a fresh one.
		ConnectSession.getInstance().setFuture(null);
		Field f = VolumeofBusiness.class.getDeclaredField("mVolumeofBusiness");
		f.setAccessible(true);
		f.set(null, null);
	}

	@After
	public void stopBackend() {
		HttpBackendStub.stop();
	}

	/** Screens do HTTP on plain threads: run the main looper in 20 ms steps until cond holds (10 s at most). */
	static void until(Cond cond) throws Exception {
		// The loop idles before each check, so posted work runs even when cond already holds. The
		// deadline uses wall-clock time because background threads run in real time, and missing
		// it fails the test with "timed out".
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.holds()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Sleeping lets the HTTP threads progress and post their results.
			Thread.sleep(20);
		}
	}

	static void untilToast(final String text) throws Exception {
		until(() -> ShadowToast.showedToast(text));
	}

	/** The shown dialog whose message starts with this text, or null. */
	static AlertDialog dialog(String message) {
		// Only AlertDialogs still showing are matched, and the first in shown order wins.
		// String.valueOf turns a null message into "null" instead of throwing.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && d.isShowing()
					&& String.valueOf(shadowOf((AlertDialog) d).getMessage()).startsWith(message)) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	static void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		// Idling runs the click's posted work, such as the dismiss and any start it triggers.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	SharedPreferences prefs(String name) {
		return app.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/** The login screen; UpdateApp's offer (stand-in 1.1, app 1.0) is waited for and put off. */
	LoginActivity loginScreen(Intent intent) throws Exception {
		// Every fresh login screen offers the update once the version reply comes. Waiting for
		// that offer and pressing the negative button clears it, so later dialog lookups see only
		// the test's own dialogs.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		until(() -> dialog("发现新版本") != null);
		press(dialog("发现新版本"), DialogInterface.BUTTON_NEGATIVE);
		return login;
	}

	/** The login screen the app just started (after a logout). */
	LoginActivity startedLoginScreen() throws Exception {
		// Consumes the next started intent, which must be LoginActivity; a missing start fails
		// with a NullPointerException.
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		return loginScreen(next);
	}

	static void submit(LoginActivity login, String user, String pwd) {
		type(login, R.id.account, user);
		type(login, R.id.passwd, pwd);
		login.findViewById(R.id.login_btn).performClick();
	}

	/** Logs in through the form and opens the home page LoginActivity starts. */
	ActivityController<HomePageActivity> logIn(String user, String pwd) throws Exception {
		// Waits until the login screen finishes, which happens only after a successful reply, and
		// then opens the home page it started.
		final LoginActivity login = loginScreen(new Intent());
		submit(login, user, pwd);
		until(login::isFinishing);
		return home(open(HomePageActivity.class));
	}

	/** The next screen the app started, which must be cls, built from the app's own intent. */
	<T extends Activity> ActivityController<T> open(Class<T> cls) {
		// getNextStartedActivity removes the intent from the queue, so each call moves one screen
		// along. The screen is built from the app's own intent, so its extras are the real ones.
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup();
	}

	/** Waits for the home page's two figures, so no request is left running. */
	static ActivityController<HomePageActivity> home(ActivityController<HomePageActivity> c) throws Exception {
		final HomePageActivity h = c.get();
		// Both figures are filled only after their requests return; waiting for both keeps late
		// replies out of the next step.
		until(() -> text(h, R.id.all_invest).length() > 0 && text(h, R.id.all_earnings).length() > 0);
		return c;
	}
}
