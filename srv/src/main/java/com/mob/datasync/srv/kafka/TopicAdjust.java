/*
 * Keeps the set of Kafka topic names read from the ZooKeeper node /brokers/topics and answers
 * whether a topic is known. The set is loaded when the class initializes and reloaded by a watcher
 * whenever that node's children change.
 */
package com.mob.datasync.srv.kafka;

import com.lamfire.logger.Logger;
import com.mob.datasync.core.utils.ErrorOutput;
import com.mob.datasync.srv.zookeeper.ZookeeperUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;

public class TopicAdjust {
	private static final Logger LOGGER = Logger.getLogger(TopicAdjust.class);
	/**
	 * pullTopics replaces the set as a whole rather than changing it, so readers always see one
	 * complete set; volatile makes each new set visible to other threads.
	 */
	private static volatile Set<String> TOPICS = new HashSet<String>();

	static {
		init();
	}

	public static void init() {
		if (!pullTopics()) {
			LOGGER.info("##############   pullTopices Fail     #############");
			// If the topic list cannot be read at class load, the process exits with status -1.
			System.exit(-1);
		}
		// Registers the first watcher. ZooKeeper watches fire only once, so each watcher registers
		// a new one after it fires.
		ZookeeperUtils.listNodes("/brokers/topics", genWatcher());
	}

	private static boolean pullTopics() {
		try {
			List<String> ids = ZookeeperUtils.listNodes("/brokers/topics");
			Set<String> set = new HashSet<String>();
			set.addAll(ids);
			// Only a successful read replaces the set; on failure the previous topics stay in use.
			TOPICS = set;
			return true;
		} catch (Exception e) {
			ErrorOutput.log(e);
			return false;
		}
	}

	public static boolean exists(String topic) {
		return TOPICS.contains(topic);
	}

	/**
	 * Returns a copy, so callers can change it without touching the shared set.
	 */
	public static Set<String> getLegalTopics() {
		Set<String> topics = new HashSet<String>();
		topics.addAll(TOPICS);
		return topics;
	}

	private static Watcher genWatcher() {
		return new Watcher() {
			@Override
			public void process(WatchedEvent event) {
				if (Event.EventType.NodeChildrenChanged == event.getType()) {
					pullTopics();
				}
				ZookeeperUtils.listNodes("/brokers/topics", genWatcher());
			}
		};
	}
}
