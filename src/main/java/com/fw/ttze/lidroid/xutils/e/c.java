/*
 * Writes a debug log line under the tag xutils; a null message is logged as "null".
 */
package com.fw.ttze.lidroid.xutils.e;

import android.util.Log;

/**
 * The log.
 */
public class c {
	public static void a(String msg) {
		Log.d("xutils", String.valueOf(msg));
	}
}
