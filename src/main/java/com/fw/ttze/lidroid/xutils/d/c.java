/*
 * Runs a task once on an executor and reports back through messages. a(exec, params) calls d() on
 * the caller's thread, stores the params in the callable c, and submits it wrapped in the
 * FutureTask d. The callable sets g and posts its result as message 1 through b. The FutureTask d
 * posts from done only while g is still false, which covers a task cancelled before it started.
 * Progress goes out as message 2, and e(result) chooses b or a by the cancelled flag.
 */
package com.fw.ttze.lidroid.xutils.d;

import android.os.Message;

import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class c<Params, Progress, Result> {

	private static final g b = new g();

	private volatile boolean executed = false;

	private final AtomicBoolean cancelled = new AtomicBoolean();
	final AtomicBoolean g = new AtomicBoolean();

	private final h<Params, Result> c = new d(this);
	private final FutureTask<Result> d = new e(this, c);

	void c(Result result) {

		if (!g.get()) {
			d(result);
		}
	}

	Result d(Result result) {
		@SuppressWarnings("unchecked")
		Message message = b.obtainMessage(
				1, new f(this,
						result));
		message.sendToTarget();

		return result;
	}

	protected void d() {
	}

	protected abstract Result c(Params... params);

	protected void b(Progress... values) {
	}

	protected void a(Result result) {
	}

	protected void b(Result result) {
		e();
	}

	protected void e() {
	}

	public final boolean f() {
		return cancelled.get();
	}

	public final boolean a(boolean interrupt) {
		cancelled.set(true);
		return d.cancel(interrupt);
	}

	public void c() {
		a(true);
	}

	final void e(Result result) {

		if (f()) {
			b(result);
		} else {
			a(result);
		}
	}

	public final c<Params, Progress, Result> a(
			Executor exec, Params... params) {

		// A second call throws, even after the task has finished.
		if (executed)
			throw new IllegalStateException(
					"Cannot execute task: the task is already executed.");

		executed = true;

		d();

		c.b = params;
		exec.execute(new n(h, d));

		return this;
	}
	protected final void d(Progress... values) {
		if (!f()) {
			@SuppressWarnings("unchecked")
			Message message = b.obtainMessage(
					2, new f(this,
							values));
			message.sendToTarget();
		}
	}
	
    public static final Executor a = new i();
    private b h;
    public void a(b h) {
		this.h = h;
	}
	
}
