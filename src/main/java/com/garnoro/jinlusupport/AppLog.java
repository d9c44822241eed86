/*
 * Thin static wrappers over android.util.Log; String.valueOf turns a null message into the text
 * "null" before it reaches Log.
 */
package com.garnoro.jinlusupport;

import android.util.Log;

/**
 * 日志输出
 */
public class AppLog {

	public static void v(String tag, String msg) {
		Log.v(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, Throwable tr) {
		// Logs the throwable's string form as the message, and passes the throwable too so its
		// stack trace is printed.
		Log.e(tag, String.valueOf(tr), tr);
	}
}
