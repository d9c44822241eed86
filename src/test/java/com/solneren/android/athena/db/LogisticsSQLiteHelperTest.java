/*
 * Runs LogisticsSQLiteHelper's key/value calls on a database that MessageManager has already
 * opened and extended, and checks every change through a select. values drains a cursor into
 * "key=dt;" pairs and closes it, so an empty result reads as an empty string.
 */
package com.solneren.android.athena.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.garnoro.jinlusupport.chat.IMMessage;
import com.solneren.android.athena.mina.manager.MessageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 6 job 2: the key/value store of athena.db, beside the chat history's tables. */
@RunWith(RobolectricTestRunner.class)
public class LogisticsSQLiteHelperTest {

	private static String values(Cursor cursor) {
		StringBuilder sb = new StringBuilder();
		// moveToNext starts before the first row, so every row is read, and a cursor with no rows
		// leaves the builder empty.
		while (cursor.moveToNext()) {
			sb.append(cursor.getString(cursor.getColumnIndex("key"))).append('=')
					.append(cursor.getString(cursor.getColumnIndex("dt"))).append(';');
		}
		cursor.close();
		return sb.toString();
	}

	@Test
	public void insertsSelectsUpdatesAndDeletes() {
		Context context = RuntimeEnvironment.getApplication();
		// the chat history opens athena.db first and adds its tables
		MessageManager.getInstance(context).saveIMMessage(new IMMessage());
		LogisticsSQLiteHelper helper = new LogisticsSQLiteHelper(context);
		// insert returns the new row id, which is positive on success.
		assertTrue(helper.insert("city", "0571") > 0);
		assertEquals("city=0571;", values(helper.select("city")));
		// Replaces the value of the existing key; the select below shows a single pair, not a
		// second row.
		helper.update("city", "021");
		assertEquals("city=021;", values(helper.select("city")));
		helper.delete("city");
		// After the delete, the key no longer matches, but the full select below still sees the
		// seed row.
		assertEquals("", values(helper.select("city")));
		assertEquals("000=00000;", values(helper.select())); // the seed row of a new database
		helper.close();
	}
}
