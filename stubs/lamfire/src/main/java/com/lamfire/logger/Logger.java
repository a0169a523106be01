/*
 * Stand-in for the com.lamfire library, which no registry here serves. Only the members this
 * project calls; logging is handed on to slf4j (reload4j behind it, configured by log4j.properties).
 */
package com.lamfire.logger;

import org.slf4j.LoggerFactory;

public class Logger {
	private final org.slf4j.Logger logger;

	private Logger(org.slf4j.Logger logger) {
		this.logger = logger;
	}

	public static Logger getLogger(Class<?> cls) {
		return new Logger(LoggerFactory.getLogger(cls));
	}

	public static Logger getLogger(String name) {
		return new Logger(LoggerFactory.getLogger(name));
	}

	public boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}

	public void debug(String msg) {
		logger.debug(msg);
	}

	public void info(String msg) {
		logger.info(msg);
	}

	public void error(String msg) {
		logger.error(msg);
	}

	public void error(String msg, Throwable t) {
		logger.error(msg, t);
	}
}
