/*
 * Completion hook of a c task: done hands the outcome to c(result), which posts it only if the
 * callable never ran.
 */
package com.fw.ttze.lidroid.xutils.d;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

class e<Result> extends FutureTask<Result> {
	final c<?, ?, Result> a;

	e(c<?, ?, Result> owner,
			Callable<Result> callable) {
		super(callable);
		this.a = owner;
	}

	@Override
	protected void done() {
		try {
			a.c(get());
		} catch (InterruptedException e) {
			com.fw.ttze.lidroid.xutils.e.c.a(e.getMessage());
		} catch (ExecutionException e) {
			throw new RuntimeException(
					"An error occured while executing doInBackground()",
					e.getCause());
		} catch (CancellationException e) {
			// A cancelled task gets null, and it is posted only if the callable had not started.
			a.c((Result) null);
		}
	}

}
