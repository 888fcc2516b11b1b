/*
 * Logcat output behind one static switch: with debug false, d and e print nothing.
 */
package com.dortatix.abtestcenter.util;

import android.util.Log;

public class LogUtil {

	// 是否输出logcat日志，由 AbtestCenterService.enableLog 设置
	public static boolean debug = false;

	public static void d(String tag, String msg) {
		if (debug) {
			Log.d(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (debug) {
			Log.e(tag, msg);
		}
	}
}
