/*
 * Stand-in for the com.lamfire library, which no registry here serves. Only the members this
 * project calls.
 */
package com.lamfire.utils;

import java.util.concurrent.ThreadLocalRandom;

public class RandomUtils {

	/**
	 * A number from 0 up to, but not including, bound.
	 */
	public static int nextInt(int bound) {
		return ThreadLocalRandom.current().nextInt(bound);
	}
}
