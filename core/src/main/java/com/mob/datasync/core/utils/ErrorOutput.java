package com.mob.datasync.core.utils;

import com.lamfire.logger.Logger;

/**
 * Writes to the logger named ERROR_LOG, so errors can be routed apart from class loggers.
 */
public class ErrorOutput {

	private static final Logger LOGGER = Logger.getLogger("ERROR_LOG");

	public static void log(String msg) {
		LOGGER.error(msg);
	}

	public static void log(Throwable t) {
		LOGGER.error(t.getMessage(), t);
	}
}
