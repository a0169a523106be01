package com.mob.datasync.srv.utils;

import com.mob.datasync.core.utils.ErrorOutput;

import java.net.InetAddress;

public class HostnameUtils {

	private static String HOSTNAME = null;

	/**
	 * The local host name, looked up once; "unknown" while the lookup fails.
	 */
	public static String getHostName() {
		if (HOSTNAME == null) {
			try {
				HOSTNAME = InetAddress.getLocalHost().getHostName();
			} catch (Exception e) {
				ErrorOutput.log(e);
				return "unknown";
			}
		}
		return HOSTNAME;
	}
}
