/*
 * Drives the gesture lock end to end: from a logged-in home page through settings and the password
 * manager to SquarePswActivity, whose mode is read from the "type" extra ("set", "reset", "login"
 * or "close"). Patterns are drawn by sending synthetic touch events to the SquaredPassWord view.
 * Each screen is built from the intent the app last started, so the clicks and open calls must
 * come in the same order as the app's starts. Pattern state carries from step to step, so each
 * later pattern must match the one set before it.
 */
package com.solneren.android.athena.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.solneren.android.athena.R;
import com.solneren.android.athena.setting.PswManagerActivity;
import com.solneren.android.athena.setting.SquarePswActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Job 11: the gesture lock, set, asked for on returning home, locked out, reset, turned off and forgotten. */
public class GestureLockTest extends JobsBase {

	/** Draws the points ('1'..'9', row by row) on the screen's SquaredPassWord. */
	private static void draw(Activity a, String points) {
		// The view is treated as a 3×3 grid whose cell is a third of its shorter side; point p
		// (0-based) sits at column p % 3, row p / 3, at the cell's centre. For example, '6' gives
		// p = 5, so column 2, row 1, at (2.5·cell, 1.5·cell).
		View v = a.findViewById(R.id.SquaredPassWord);
		float cell = Math.min(v.getWidth(), v.getHeight()) / 3f;
		long t = SystemClock.uptimeMillis();
		// The loop runs length + 1 times: DOWN on the first point, MOVE through the rest, then UP
		// on the last point again, which Math.min repeats. "1236" sends DOWN 1, MOVE 2, 3, 6, then
		// UP 6. points must not be empty, because charAt(-1) throws.
		for (int i = 0; i <= points.length(); i++) {
			int p = points.charAt(Math.min(i, points.length() - 1)) - '1';
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length() ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Every event shares the same down time and event time t.
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, cell * (p % 3 + 0.5f), cell * (p / 3 + 0.5f), 0));
		}
	}

	/**
	 * Consumes the next started activity, which must be SquarePswActivity, and checks that the app
	 * opened it in the given mode.
	 */
	private SquarePswActivity lock(String type) {
		SquarePswActivity s = open(SquarePswActivity.class).get();
		assertEquals(type, s.getIntent().getStringExtra("type"));
		return s;
	}

	/**
	 * The same pattern drawn twice completes setting, and the set screen finishes itself.
	 */
	private void set(String pattern) {
		SquarePswActivity set = lock("set");
		draw(set, pattern);
		draw(set, pattern);
		assertTrue(set.isFinishing());
	}

	/** The Home key, then back to the home page. */
	private static void leaveAndReturn(ActivityController<HomePageActivity> home) {
		// Pausing first, as the Home key would, then broadcasting close-system-dialogs with reason
		// "homekey". Idling the main looper delivers the broadcast before resume, so the resumed
		// home page sees that the app was left.
		home.pause();
		home.get().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
		shadowOf(Looper.getMainLooper()).idle();
		home.resume();
	}

	@Test
	public void patternIsSetAskedForLockedResetTurnedOffAndForgotten() throws Exception {
		ActivityController<HomePageActivity> home = logIn("zhangsan", "123456");
		home.get().findViewById(R.id.settingbtn).performClick();
		open(SettingActivity.class).get().findViewById(R.id.password_manager).performClick();
		ActivityController<PswManagerActivity> psw = open(PswManagerActivity.class);
		psw.get().findViewById(R.id.gesture_password).performClick();
		SquarePswActivity set = lock("set");
		// Three points are refused, so a pattern needs at least four.
		draw(set, "123");
		assertEquals("至少连接4个点，请重试", text(set, R.id.tiptxt));
		draw(set, "1236");
		assertEquals("请再绘制一遍", text(set, R.id.tiptxt));
		// A second drawing that differs from the first is refused.
		draw(set, "1254");
		assertEquals("两次不一致，请重试", text(set, R.id.tiptxt));
		// After a mismatch the pattern has to be drawn twice again.
		draw(set, "1236");
		draw(set, "1236");
		assertTrue(set.isFinishing());
		assertEquals("手势密码设置成功", ShadowToast.getTextOfLatestToast());
		// The stored status is "1" while a pattern is set and "0" after it is turned off or
		// forgotten.
		assertEquals("1", SquarePswActivity.getImgPswStatus(app));

		// reset: the current pattern first, then a new one twice
		psw.pause().resume();
		psw.get().findViewById(R.id.gesture_password_reset).performClick();
		SquarePswActivity reset = lock("reset");
		// Reset first asks for the current pattern; a wrong one keeps the screen open.
		draw(reset, "9874");
		assertEquals("很抱歉，请重试", text(reset, R.id.tiptxt));
		draw(reset, "1236");
		assertTrue(reset.isFinishing());
		set("7896");

		// back on the home page after the Home key: asked for; three wrong, with a leave and return between: 30 s lock
		home.pause().resume();
		// A pause and resume without the Home key starts nothing.
		assertNull(shadowOf(app).getNextStartedActivity());
		leaveAndReturn(home);
		ActivityController<SquarePswActivity> asked = open(SquarePswActivity.class);
		SquarePswActivity login = asked.get();
		// The pattern is now 7896, so 1236 is wrong. The failures still count across the pause and
		// resume between the second and third attempt.
		draw(login, "1236");
		draw(login, "1236");
		asked.pause().resume();
		draw(login, "1236");
		// Idling lets the tip for the third failure show before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(text(login, R.id.tiptxt).startsWith("您已输错3次"));
		draw(login, "7896");
		// During the lockout even the right pattern is refused.
		assertFalse(login.isFinishing());
		// Advancing the looper clock by 30 s ends the lockout, so the same right pattern then
		// finishes the screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		draw(login, "7896");
		assertTrue(login.isFinishing());

		// turn off: the current pattern first
		psw.pause().resume();
		// With a pattern set, the same button opens close mode, and one correct drawing turns the
		// lock off.
		psw.get().findViewById(R.id.gesture_password).performClick();
		SquarePswActivity close = lock("close");
		draw(close, "7896");
		assertEquals("手势密码已关闭", ShadowToast.getTextOfLatestToast());
		assertEquals("0", SquarePswActivity.getImgPswStatus(app));

		// forgot: logs out to the login screen
		psw.pause().resume();
		// With the lock off, the button opens set mode again.
		psw.get().findViewById(R.id.gesture_password).performClick();
		set("1478");
		leaveAndReturn(home);
		// Forgetting the pattern on the login-mode screen clears the login state and the lock
		// status, and starts the login form.
		lock("login").findViewById(R.id.forgettxt).performClick();
		assertEquals(0, prefs("userxml").getInt("loginstate", -1));
		assertEquals("0", SquarePswActivity.getImgPswStatus(app));
		assertEquals(View.VISIBLE, startedLoginScreen().findViewById(R.id.loginview).getVisibility());
	}
}
