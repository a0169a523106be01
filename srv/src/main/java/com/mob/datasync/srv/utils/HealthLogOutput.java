/*
 * Writes health messages at info level to the "HEALTH_LOG" logger.
 */
package com.mob.datasync.srv.utils;

import com.lamfire.logger.Logger;

public class HealthLogOutput {

	private static final Logger LOGGER = Logger.getLogger("HEALTH_LOG");
	
	public static void log(String msg){
		LOGGER.info(msg);
	}
}
