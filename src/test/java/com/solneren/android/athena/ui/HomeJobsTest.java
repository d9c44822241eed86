/*
 * Checks what the home page shows right after a login through JobsBase: the two totals taken from
 * the stub data, a prompt for an account whose password was reset, and the password-expiry toast
 * for a future expiry and for expiry today.
 */
package com.solneren.android.athena.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.solneren.android.athena.R;
import com.solneren.android.athena.setting.ResetPsw;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6-7: the home page's figures and its password warnings. */
public class HomeJobsTest extends JobsBase {

	@Test
	public void homeShowsTotalInvestmentAndEarnings() throws Exception {
		HomePageActivity home = logIn("zhangsan", "123456").get();
		// stubs/http-data.json: the sum of investAmt, and the earnings accrued to today
		assertEquals("900,000.00", text(home, R.id.all_invest));
		// Both figures are shown with grouping commas and two decimals.
		assertEquals("54,193.70", text(home, R.id.all_earnings));
	}

	@Test
	public void resetPasswordIsAskedForAndExpiryIsWarned() throws Exception {
		logIn("wangwu", "111111");
		// An account flagged as reset gets this dialog; its positive button starts ResetPsw, which
		// open then asserts.
		AlertDialog ask = dialog("您的密码已经被重置");
		assertNotNull(ask);
		press(ask, DialogInterface.BUTTON_POSITIVE);
		open(ResetPsw.class);

		// Clearing the saved account makes the next login screen show the form instead of logging
		// in the saved account by itself.
		prefs("userxml").edit().clear().commit();
		logIn("zhaoliu", "222222");
		assertTrue(ShadowToast.showedToast("您的登录密码还有5天失效，请尽快修改"));
		// days 0, as LoginActivity passes it
		home(Robolectric.buildActivity(HomePageActivity.class, new Intent().putExtra("days", 0)).setup());
		assertEquals("您的登录密码将在今天失效，请尽快修改", ShadowToast.getTextOfLatestToast());
	}
}
