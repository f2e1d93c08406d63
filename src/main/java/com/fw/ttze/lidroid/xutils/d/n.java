/*
 * Wraps a Runnable with a b priority and only delegates in run. i reads a to order waiting tasks.
 */
package com.fw.ttze.lidroid.xutils.d;

/**
 * A Runnable carrying the priority it runs by; null counts as the middle one.
 */
class n implements Runnable {
	final b a;
	final Runnable b;

	n(b priority, Runnable runnable) {
		this.a = priority == null ? com.fw.ttze.lidroid.xutils.d.b.b : priority;
		this.b = runnable;
	}

	@Override
	public void run() {
		b.run();
	}
}
