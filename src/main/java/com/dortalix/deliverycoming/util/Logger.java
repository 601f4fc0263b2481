/*
 * Wraps Android logging. Debug messages are dropped while DEBUG is false, and error messages are
 * always logged.
 */
package com.dortalix.deliverycoming.util;

import android.util.Log;

/**
 * 打印Log类
 * 
 */
public class Logger {
	public static final boolean DEBUG = false;

	private Logger() {
	}

	public static void d(String tag, String msg) {
		if (DEBUG) {
			Log.d(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
