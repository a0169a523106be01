package com.mob.datasync.core.utils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks later on a small shared pool of daemon threads. Delays and periods are in seconds.
 */
public class TimerUtils {

	private static final ScheduledExecutorService EXECUTOR = Executors.newScheduledThreadPool(4, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "Thread-TimerUtils");
			thread.setDaemon(true);
			return thread;
		}
	});

	public static void schedule(Runnable task, long delay) {
		EXECUTOR.schedule(task, delay, TimeUnit.SECONDS);
	}

	public static void schedule(Runnable task, long delay, long period) {
		EXECUTOR.scheduleAtFixedRate(task, delay, period, TimeUnit.SECONDS);
	}
}
