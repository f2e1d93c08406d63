/*
 * Tasks run on a pool fixed at five threads. Tasks that cannot start at once wait in the priority
 * queue, where Queued orders them.
 */
package com.fw.ttze.lidroid.xutils.d;

import java.util.concurrent.Executor;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The default executor: waiting tasks run by their priority, then in the order they came.
 */
class i implements Executor {
	private final AtomicLong order = new AtomicLong();
	private final ThreadPoolExecutor pool = new ThreadPoolExecutor(5, 5, 1, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>());

	private class Queued implements Runnable, Comparable<Queued> {
		final n task;
		/**
		 * Numbered when wrapped, so tasks of equal priority keep the order in which execute was
		 * called.
		 */
		final long seq = order.getAndIncrement();

		Queued(n task) {
			this.task = task;
		}

		@Override
		public void run() {
			task.run();
		}

		@Override
		public int compareTo(Queued o) {
			int p = task.a.compareTo(o.task.a);
			return p != 0 ? p : Long.compare(seq, o.seq);
		}
	}

	@Override
	public void execute(Runnable r) {
		// Every Runnable is wrapped in Queued, because the priority queue needs Comparable
		// entries; a plain Runnable gets null priority and so the middle one.
		pool.execute(new Queued(r instanceof n ? (n) r : new n(null, r)));
	}
}
