/*
 * Hands out one DataSyncClient per key and caches it in a static map, keyed by the properties file
 * name or by the name of a given config. Both overloads share the same map, so a config name equal
 * to a file name returns that file's client. Lookup is double-checked: an unlocked hit returns at
 * once, and a miss is checked again under the lock before the client is built.
 */
package com.mob.datasync.cli;

import com.lamfire.logger.Logger;
import com.mob.datasync.core.utils.ErrorOutput;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DataSyncClientFactory {
	private static final Logger LOGGER = Logger.getLogger(DataSyncClientFactory.class);
	private static final Map<String, DataSyncClient> map = new ConcurrentHashMap<>();
	private static Lock lock = new ReentrantLock();

	public static DataSyncClient getInstance() {
		// Default properties file name, also used as the cache key.
		return getInstance("datasync-cli.properties");
	}

	public static DataSyncClient getInstance(String conf) {
		if (map.containsKey(conf)) {
			return map.get(conf);
		}

		lock.lock();
		try {
			if (map.containsKey(conf)) {
				return map.get(conf);
			}

			LOGGER.info("new client instance, conf ----> " + conf);
			DataSyncClientConfig config = DataSyncClientConfig.build(conf);
			// The constructor connects at once. A refused connection is retried inside the client
			// rather than thrown, so such a client is still cached.
			DataSyncClient client = new DataSyncClient(config);
			map.put(conf, client);
			return client;
		} catch (Exception e) {
			// On a build or construction failure nothing is cached, the error is logged and null
			// is returned, so the next call tries again.
			ErrorOutput.log(e);
		} finally {
			lock.unlock();
		}
		return null;
	}

	public static DataSyncClient getInstance(DataSyncClientConfig config) {
		String configName = config.getName();
		LOGGER.info("get client instance, conf ----> " + configName);
		if (map.containsKey(configName)) {
			return map.get(configName);
		}

		lock.lock();
		try {
			if (map.containsKey(configName)) {
				return map.get(configName);
			}

			DataSyncClient client = new DataSyncClient(config);
			map.put(configName, client);
			return client;
		} catch (Exception e) {
			ErrorOutput.log(e);
		} finally {
			lock.unlock();
		}
		return null;
	}
}
