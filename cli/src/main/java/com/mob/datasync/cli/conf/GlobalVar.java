/*
 * Loads the optional classpath resource datasync-cli.properties into a shared map and lets its
 * datasync.active.check.interval key override the default active-check interval of 600 seconds.
 */
package com.mob.datasync.cli.conf;

import com.lamfire.utils.PropertiesUtils;

import java.net.URL;
import java.util.Map;

public class GlobalVar {
	/**
	 * Stays null when the resource is absent, so readers must check for null before use, as the
	 * second static block does.
	 */
	public static Map<String, String> cliProperties = null;
	
	static {
		URL url  = GlobalVar.class.getResource("/datasync-cli.properties");
		if(url != null) {
			cliProperties = PropertiesUtils.loadAsMap("datasync-cli.properties", GlobalVar.class);
		}
	}

	public static int DATASYNC_ACTIVE_CHECK_INTERVAL = 600; // 单位：秒
	
	static {
		if((cliProperties != null) && cliProperties.containsKey("datasync.active.check.interval")) {
			DATASYNC_ACTIVE_CHECK_INTERVAL = Integer.valueOf(cliProperties.get("datasync.active.check.interval"));
		}
	}

}
