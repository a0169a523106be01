/*
 * Wraps a Kafka high-level consumer connector for one group id and one topic and hands out its
 * records one at a time. The stream iterator is created lazily on the first take, under a lock,
 * and take keeps retrying until the iterator exists. shutdown unregisters the consumer from
 * SimpleKafkaConsumerFactory and closes the connector.
 */
package com.mob.datasync.srv.kafka;

import com.lamfire.logger.Logger;
import com.lamfire.utils.Threads;
import com.mob.datasync.core.utils.ErrorOutput;
import com.mob.datasync.srv.utils.HealthLogOutput;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import kafka.consumer.ConsumerIterator;
import kafka.consumer.KafkaStream;
import kafka.javaapi.consumer.ConsumerConnector;
import kafka.message.MessageAndMetadata;

public class SimpleKafkaConsumer {
	private static final Logger LOGGER = Logger.getLogger(SimpleKafkaConsumer.class);

	private Lock lock = new ReentrantLock();
	private ConsumerConnector consumer;
	private String groupid;
	private String topic;
	private ConsumerIterator<byte[], byte[]> it;
	/**
	 * Counts the records handed out; every 2000th one is written to the health log.
	 */
	private AtomicInteger CONSUME_SIZE = new AtomicInteger();

	SimpleKafkaConsumer(ConsumerConnector consumer, String groupid, String topic) {
		this.consumer = consumer;
		this.groupid = groupid;
		this.topic = topic;
	}

	public MessageAndMetadata<byte[], byte[]> take() {
		// Retries until a stream iterator exists; initConsumerIterator pauses two seconds after
		// each failure, so this loop does not spin.
		while (it == null) {
			it = initConsumerIterator(topic);
		}
		try {
			// When hasNext is false the result is null, which callers treat as nothing to deliver.
			if (!it.hasNext()) {
				return null;
			}
			int size = CONSUME_SIZE.incrementAndGet();
			if (size % 2000 == 0) {
				HealthLogOutput.log("CONSUME_SIZE_LOG: groupid ==> " + groupid + ", topic ===> " + topic + " consume size ===> " + size);
			}
			return it.next();
		} catch (IllegalStateException e) {
			// An iterator left in the failed state is reset so that the next take can use it
			// again; any other IllegalStateException just yields null.
			if (e.getMessage().toLowerCase().indexOf("failed state") != -1) {
				LOGGER.info("ConsumerIterator resetState\n\n\n\n");
				it.resetState();
			}
		}
		return null;
	}

	private ConsumerIterator<byte[], byte[]> initConsumerIterator(String topic) {
		lock.lock();
		try {
			// Another thread may have created the iterator while this one waited for the lock.
			if (it != null) {
				return it;
			}
			Map<String, Integer> topicCountMap = new HashMap<String, Integer>();
			// Only one stream is requested for the topic, so streams.get(0) is the only stream.
			topicCountMap.put(topic, 1);
			if (consumer == null) {
				// A connector cleared by shutdown is rebuilt through the factory before streams
				// are requested.
				consumer = SimpleKafkaConsumerFactory.getInstance().repairConsumerConnector(consumer, groupid);
			}
			Map<String, List<KafkaStream<byte[], byte[]>>> consumerMap = consumer.createMessageStreams(topicCountMap);
			List<KafkaStream<byte[], byte[]>> streams = consumerMap.get(topic);
			it = streams.get(0).iterator();
		} catch (Exception e) {
			// Only MessageStreamsExistException is kept out of the error log; every failure, that
			// one included, is followed by a two-second pause.
			if (!e.getClass().getSimpleName().equals("MessageStreamsExistException")) {
				ErrorOutput.log(e);
			}
			Threads.sleep(2000);
		} finally {
			lock.unlock();
		}

		return it;
	}

	public synchronized void shutdown() {
		if (consumer != null) {
			try {
				// Removes this consumer from the factory's map before closing the connector. The
				// connector is then set to null, so a second call does nothing.
				SimpleKafkaConsumerFactory.getInstance().destroyConsumer(groupid, topic);
				consumer.shutdown();
				LOGGER.info(consumer.toString() + " Shutdown!!");
				consumer = null;
			} catch (Exception e) {
				ErrorOutput.log(e);
			}
		}
	}

	public String getGroupid() {
		return groupid;
	}

	public String getTopic() {
		return topic;
	}

}
