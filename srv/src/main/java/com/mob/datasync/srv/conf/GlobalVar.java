/*
 * Loads datasync-srv.properties and kafka-consumer.properties once, when the class is first used.
 * It exposes their values, plus fixed ZooKeeper paths, as static constants.
 */
package com.mob.datasync.srv.conf;

import com.lamfire.utils.PropertiesUtils;

import java.util.Map;

public class GlobalVar {
	public static Map<String, String> srvProperties = null;
	public static Map<String, String> kafkaConsumerProperties = null;
	
	static {
		// This block must stay above the constants. Static initializers run in source order, so
		// the fields below would otherwise read a null map.
		srvProperties = PropertiesUtils.loadAsMap("datasync-srv.properties", GlobalVar.class);
		kafkaConsumerProperties = PropertiesUtils.loadAsMap("kafka-consumer.properties", GlobalVar.class);
	}
	
	public static final String SERVER_HOST		= srvProperties.get("serv.host");
	/**
	 * A missing or non-numeric key makes Integer.valueOf throw. That fails class initialization,
	 * and with it whatever first touches GlobalVar.
	 */
	public static final int    SERVER_PORT		= Integer.valueOf(srvProperties.get("serv.port"));
	public static final int    SERVER_PRIORITY	= Integer.valueOf(srvProperties.get("serv.priority"));
	/**
	 * ChannelActiveHandler compares this value against idle time measured in whole seconds.
	 */
	public static final int    ACTIVE_CLIENT_CHECK_INTERVAL       = Integer.valueOf(srvProperties.get("serv.active.client.check.interval"));
	public static final int    MAXCONN      = Integer.valueOf(srvProperties.get("maxconn"));
	
	public static final String SYNC_MSG_PREFIX      		   = "sync_";
	public static final String MOB_DATASYNC_SERVER_ZOOKEEPER_ROOT_PATH    = "/mob_datasync/servers";
	public static final String MOB_DATASYNC_CLIENT_ZOOKEEPER_ROOT_PATH    = "/mob_datasync/clients";
	
	public static final String ZOOKEEPER_CONNECT_LIST 		   = kafkaConsumerProperties.get("zookeeper.connect");
	public static final int    ZOOKEEPER_SESSION_TIMEOUT	 	   = Integer.valueOf(kafkaConsumerProperties.get("zookeeper.session.timeout.ms"));
	
}
