/*
 * Bound to the main Looper, so handleMessage runs on the main thread whatever thread sent the
 * message; obj must be an f, and other what values are ignored.
 */
package com.fw.ttze.lidroid.xutils.d;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Brings a task's result (what 1) and progress (what 2) to the main thread.
 */
class g extends Handler {
	g() {
		super(Looper.getMainLooper());
	}

	@SuppressWarnings("unchecked")
	@Override
	public void handleMessage(Message msg) {
		f r = (f) msg.obj;
		switch (msg.what) {
		case 1:
			r.a.e(r.b[0]);
			break;
		case 2:
			r.a.b(r.b);
			break;
		}
	}
}
