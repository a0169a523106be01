/*
 * Writes oplog messages at info level through this class's own logger.
 */
package com.mob.datasync.srv.utils;

import com.lamfire.logger.Logger;

public class OpLogOutput {

	private static final Logger LOGGER = Logger.getLogger(OpLogOutput.class);
	
	public static void log(String msg){
		LOGGER.info(msg);
	}
}
