/*
 * Builds and tracks SimpleKafkaConsumer instances, one per group id and topic, from a shared
 * consumer properties file. getConsumer replaces any earlier consumer for the same pair,
 * repairConsumerConnector makes a new connector for a group, and destroyConsumer drops a map
 * entry. A JVM shutdown hook closes every consumer still tracked. All operations that touch the
 * map or the properties are synchronized on the single instance.
 */
package com.mob.datasync.srv.kafka;

import com.lamfire.logger.Logger;
import com.lamfire.utils.PropertiesUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kafka.consumer.Consumer;
import kafka.consumer.ConsumerConfig;
import kafka.javaapi.consumer.ConsumerConnector;

public class SimpleKafkaConsumerFactory {
	private static final Logger LOGGER = Logger.getLogger(SimpleKafkaConsumerFactory.class);
	private static final SimpleKafkaConsumerFactory instance = new SimpleKafkaConsumerFactory();
	private Properties commonProps;
	private Map<String, SimpleKafkaConsumer> consumersMap = new HashMap<String, SimpleKafkaConsumer>();

	static {
		// Runs shutdown when the JVM exits, so the tracked connectors are closed.
		Thread hook = new Thread(new Runnable() {
			@Override
			public void run() {
				if (instance != null) {
					instance.shutdown();
				}
			}
		});
		Runtime.getRuntime().addShutdownHook(hook);
	}

	private SimpleKafkaConsumerFactory() {
		// instance is still null while the static initializer runs this constructor, so the
		// properties are loaded once, for the singleton.
		if (instance == null) {
			commonProps = PropertiesUtils.load("kafka-consumer.properties", SimpleKafkaConsumerFactory.class);
		}
	}

	public static SimpleKafkaConsumerFactory getInstance() {
		return instance;
	}

	public synchronized SimpleKafkaConsumer getConsumer(String groupid, String topic) {
		// Pairs are keyed by the group id and topic joined by a colon, e.g. "g:t".
		String groupidTopic = String.format("%s:%s", groupid, topic);
		SimpleKafkaConsumer entity = consumersMap.get(groupidTopic);
		if (entity != null) {
			// An existing consumer for the pair is shut down first; its shutdown removes it from
			// the map, and the new consumer then takes its place.
			entity.shutdown();
		}
		// group.id is written into the shared properties just before each config is built; the
		// synchronized method keeps these two steps together.
		commonProps.put("group.id", groupid);
		// Rebalancing is retried up to six times, with ten seconds between attempts.
		commonProps.put("rebalance.max.retries", "6");
		commonProps.put("rebalance.backoff.ms", "10000");

		ConsumerConfig config = new ConsumerConfig(commonProps);

		ConsumerConnector consumer = Consumer.createJavaConsumerConnector(config);
		entity = new SimpleKafkaConsumer(consumer, groupid, topic);

		consumersMap.put(groupidTopic, entity);
		return entity;
	}

	synchronized ConsumerConnector repairConsumerConnector(ConsumerConnector consumer, String groupid) {
		// Any given connector is shut down first, then a new one with the same settings is
		// created; the new connector is not recorded in consumersMap.
		if (consumer != null) {
			consumer.shutdown();
		}
		commonProps.put("group.id", groupid);
		commonProps.put("rebalance.max.retries", "6");
		commonProps.put("rebalance.backoff.ms", "10000");
		ConsumerConfig config = new ConsumerConfig(commonProps);
		return Consumer.createJavaConsumerConnector(config);
	}

	public synchronized void destroyConsumer(String groupid, String topic) {
		String groupidTopic = String.format("%s:%s", groupid, topic);
		if (consumersMap.containsKey(groupidTopic)) {
			consumersMap.remove(groupidTopic);
		}
	}

	public synchronized void shutdown() {
		// Iterates over a copy because consumer.shutdown() calls destroyConsumer, which removes
		// entries from consumersMap. The reentrant monitor lets that nested call proceed on the
		// same thread.
		List<SimpleKafkaConsumer> consumers = new ArrayList<SimpleKafkaConsumer>();
		consumers.addAll(consumersMap.values());
		for (SimpleKafkaConsumer consumer : consumers) {
			if (consumer != null) {
				consumer.shutdown();
			}
		}
		consumersMap.clear();
		LOGGER.info("All KafkaConsumer Shutdown!!");
	}
}
