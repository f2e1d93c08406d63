/*
 * All callers share one static pool of three threads; work beyond three waits in its queue in
 * arrival order.
 */
package com.fw.ttze.business.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The shared pool that business work runs on.
 */
public class ThreadPool {
	private static final ExecutorService pool = Executors.newFixedThreadPool(3);

	public static void execute(Runnable task) {
		pool.execute(task);
	}
}
