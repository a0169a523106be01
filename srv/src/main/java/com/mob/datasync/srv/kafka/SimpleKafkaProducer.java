/*
 * Publishes records to Kafka through an in-memory queue that worker threads drain. put checks the
 * topic against TopicAdjust and offers a keyed message to the queue. One worker per available
 * processor takes messages and sends them singly or, when the queue backs up, in batches. A timer
 * logs the queue size at a fixed interval, and a shutdown hook tries to send what is left when the
 * JVM exits.
 */
package com.mob.datasync.srv.kafka;

import com.lamfire.logger.Logger;
import com.lamfire.utils.PropertiesUtils;
import com.lamfire.utils.Threads;
import com.mob.datasync.core.utils.ErrorOutput;
import com.mob.datasync.core.utils.TimerUtils;
import com.mob.datasync.srv.utils.HealthLogOutput;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import kafka.javaapi.producer.Producer;
import kafka.producer.KeyedMessage;
import kafka.producer.ProducerConfig;

public class SimpleKafkaProducer {
    private static final Logger LOGGER = Logger.getLogger(SimpleKafkaProducer.class);
    /**
     * Created during class initialization, so the constructor sees instance as null and sets
     * everything up once.
     */
    private static final SimpleKafkaProducer instance = new SimpleKafkaProducer();

    private Properties props;
    private ProducerConfig config;
    private Producer<String, String> producer;
    private BlockingQueue<KeyedMessage<String, String>> queue;
    /**
     * Set by shutdown; each worker checks it before every take.
     */
    private boolean SHUTDOWN = false;
    /**
     * Batch size used once the backlog passes 2000 messages.
     */
    private static final int BULK_SEND_SIZE = 100;

    private SimpleKafkaProducer() {
        if (instance == null) {
            props = PropertiesUtils.load("kafka-producer.properties", SimpleKafkaProducer.class);
            config = new ProducerConfig(props);
            producer = new Producer<String, String>(config);

            // The queue holds at most 1,000,000 messages.
            queue = new ArrayBlockingQueue<KeyedMessage<String, String>>(1000000);
            for (int i = 0; i < Runtime.getRuntime().availableProcessors(); i++) {
                Threads.startup(worker, "SimpleKafKaProducerWorkder-" + i);
            }

            TimerUtils.schedule(new Runnable() {
                @Override
                public void run() {
                    HealthLogOutput.log("PRODUCER QUEUE SIZE: " + queue.size());
                }
            }, 10 * 60, 10 * 60);

            // On JVM exit, drains the remaining records one at a time, beside the workers. A failed
            // send puts the record back and ends the drain, so the JVM can exit.
            Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
                @Override
                public void run() {
                    KeyedMessage<String, String> msg = null;
                    while ((msg = queue.poll()) != null) {
                        try {
                            getProducer().send(msg);
                        } catch (Exception e) {
                            ErrorOutput.log(e);
                            queue.offer(msg);
                            break;
                        }
                    }
                }
            }));

            LOGGER.info("SimpleKafkaProducer Init Finished!! ");
        }
    }

    public static SimpleKafkaProducer getInstance() {
        return instance;
    }

    public boolean put(String topic, long datetime, String log) throws UnsupportedEncodingException {
        // Records for unknown topics are refused with false and never queued.
        if (!TopicAdjust.exists(topic)) {
            return false;
        }
        // The key is the datetime as a decimal string, e.g. 42 becomes "42".
        KeyedMessage<String, String> msg = new KeyedMessage(topic, datetime + "", log);
        // offer does not block, so put never waits on the queue.
        queue.offer(msg);
        return true;
    }

    private Producer<String, String> getProducer() {
        return producer;
    }

    public synchronized void shutdown() {
        // Once the producer has been closed, repeated calls do nothing.
        if (SHUTDOWN) {
            return;
        }
        if (producer != null) {
            producer.close();
            producer = null;
        }
        SHUTDOWN = true;
    }

    private Runnable worker = new Runnable() {
        @Override
        public void run() {
            LOGGER.info(Thread.currentThread().getName() + "Start Work!! ");
            KeyedMessage<String, String> msg = null;
            while (!SHUTDOWN) {
                List<KeyedMessage<String, String>> list = new ArrayList<KeyedMessage<String, String>>();
                try {
                    // take blocks until a message is available.
                    msg = queue.take();
                    list.add(msg);
                    // When more than 2000 messages are waiting, the worker takes 99 more and sends
                    // a batch of 100 in one call; otherwise it sends the single message. For
                    // example, with 2500 queued, 2499 remain after the first take, so a batch is
                    // built.
                    if (queue.size() > 2000) {
                        for (int i = 1; i < BULK_SEND_SIZE; i++) {
                            list.add(queue.take());
                        }
                        getProducer().send(list);
                    } else {
                        getProducer().send(msg);
                    }
                } catch (Exception e) {
                    ErrorOutput.log(e);
                    // Failed records go back at the tail of the queue, so they are sent after
                    // records queued meanwhile.
                    for (KeyedMessage<String, String> failed : list) {
                        queue.offer(failed);
                    }
                }
            }
        }
    };

    public int getQueueSize() {
        return queue.size();
    }
}
