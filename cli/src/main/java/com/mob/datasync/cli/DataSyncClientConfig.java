package com.mob.datasync.cli;

import com.lamfire.utils.PropertiesUtils;

import java.util.Map;

/**
 * Where a client connects and what it consumes. servers is "host:port,host:port", topics is
 * comma-separated; name keys the client in DataSyncClientFactory.
 */
public class DataSyncClientConfig {
	private String name;
	private String servers;
	private String topics;
	private String groupid;

	/**
	 * Reads datasync.servers, datasync.topics and datasync.groupid from the classpath properties
	 * file conf, which also names the config.
	 */
	public static DataSyncClientConfig build(String conf) {
		Map<String, String> properties = PropertiesUtils.loadAsMap(conf, DataSyncClientConfig.class);
		DataSyncClientConfig config = new DataSyncClientConfig();
		config.setName(conf);
		config.setServers(properties.get("datasync.servers"));
		config.setTopics(properties.get("datasync.topics"));
		config.setGroupid(properties.get("datasync.groupid"));
		return config;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getServers() {
		return servers;
	}

	public void setServers(String servers) {
		this.servers = servers;
	}

	public String getTopics() {
		return topics;
	}

	public void setTopics(String topics) {
		this.topics = topics;
	}

	public String getGroupid() {
		return groupid;
	}

	public void setGroupid(String groupid) {
		this.groupid = groupid;
	}

	@Override
	public String toString() {
		return "DataSyncClientConfig [name=" + name + ", servers=" + servers + ", topics=" + topics + ", groupid="
				+ groupid + "]";
	}
}
