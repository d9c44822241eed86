/*
 * Launches SplashScreen with a given notiflag and checks that LoginActivity starts after a delay
 * of 2.4 s to 2.6 s, with the splash finishing. Of the two values tried, only "1" is passed on to
 * LoginActivity.
 */
package com.solneren.android.athena.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.solneren.android.athena.ActivityManageApplication;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Start the app: the launcher waits 2.5 s, then opens the login screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

	private Intent start(String notiflag) {
		Intent launch = new Intent(Intent.ACTION_MAIN);
		if (notiflag != null) {
			launch.putExtra("notiflag", notiflag);
		}
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
		assertTrue(RuntimeEnvironment.getApplication() instanceof ActivityManageApplication);
		// Idling 2400 ms and then 200 ms more places the start of LoginActivity between 2.4 s and
		// 2.6 s after setup.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400));
		assertNull(shadowOf(splash).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		return next;
	}

	@Test
	public void opensLoginAfterTheDelayPassingOnlyTheOfflineFlag() {
		assertEquals("1", start("1").getStringExtra("notiflag"));
		// A notiflag of "0" is not passed on at all, rather than being passed as "0".
		assertFalse(start("0").hasExtra("notiflag"));
	}
}
