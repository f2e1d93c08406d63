/*
 * Background body of a c task: it flags the task as started, lowers the thread priority, runs c on
 * the stored params and posts the result.
 */
package com.fw.ttze.lidroid.xutils.d;

import android.os.Process;

class d<Params, Result> extends h<Params, Result> {

	final c<Params, ?, Result> a;

	d(c<Params, ?, Result> owner) {
		this.a = owner;
	}

	@Override
	public Result call() {
		a.g.set(true);

		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		Result result = a.c(b);
		return a.d(result);
	}
}
