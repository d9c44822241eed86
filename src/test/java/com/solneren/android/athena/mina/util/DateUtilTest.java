/*
 * Checks DateUtil.calendarDiff: the first time minus the second in whole minutes, with 90 s giving
 * 1 and a second time 5 minutes later giving -5, and a null second time giving a gap of at least 2
 * minutes.
 */
package com.solneren.android.athena.mina.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class DateUtilTest {

	@Test
	public void calendarDiffInMinutesAndFarApartWithoutPreviousTime() {
		assertEquals(1, DateUtil.calendarDiff("2024-05-01 10:01:30 000", "2024-05-01 10:00:00 000"));
		assertEquals(-5, DateUtil.calendarDiff("2024-05-01 10:00:00 000", "2024-05-01 10:05:00 000"));
		// the first chat row compares with a message that has no time: its time is shown
		assertFalse(Math.abs(DateUtil.calendarDiff("2024-05-01 10:00:00 000", null)) < 2);
	}
}
