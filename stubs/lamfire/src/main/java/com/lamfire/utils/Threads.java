/*
 * Stand-in for the com.lamfire library, which no registry here serves. Only the members this
 * project calls.
 */
package com.lamfire.utils;

public class Threads {

	/**
	 * Sleeps for millis; an interrupt ends the sleep early and stays set on the thread.
	 */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static Thread startup(Runnable runnable, String name) {
		Thread thread = new Thread(runnable, name);
		thread.start();
		return thread;
	}
}
