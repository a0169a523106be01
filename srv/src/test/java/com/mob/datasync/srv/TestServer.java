/*
 * Starts the real data-sync server once per test JVM and gives tests ways to observe and drive it:
 * a polling wait, the server's connected-client count, a client's ZooKeeper node, configured
 * clients, a Kafka scan and a raw codec-level connection. start() blocks until the server's own
 * remote-sync client has connected, so the count is at least 1 before any test runs. await is the
 * shared wait loop for start and for tests. Every RawClient runs its I/O on the one shared event
 * loop.
 */
package com.mob.datasync.srv;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.mob.datasync.cli.DataSyncClient;
import com.mob.datasync.cli.DataSyncClientConfig;
import com.mob.datasync.cli.DataSyncClientFactory;
import com.mob.datasync.core.entity.Header;
import com.mob.datasync.core.entity.Message;
import com.mob.datasync.core.entity.Oplog;
import com.mob.datasync.core.handler.code.MessageDecoder;
import com.mob.datasync.core.handler.code.MessageEncoder;
import com.mob.datasync.core.utils.ProtocolCode;
import com.mob.datasync.srv.bootstrap.DataSyncServer;
import com.mob.datasync.srv.conf.GlobalVar;
import com.mob.datasync.srv.kafka.SimpleKafkaProducer;
import com.mob.datasync.srv.utils.ServerGettor;
import com.mob.datasync.srv.zookeeper.ZookeeperUtils;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;

/**
 * The real server, started once per test JVM through DataSyncServer.main against the ZooKeeper and
 * Kafka that bin/hosts.sh runs (topics a and sync_a), and ways to talk to it.
 */
public class TestServer {
	/**
	 * A single thread serves every RawClient, so all raw connections share it.
	 */
	private static final EventLoopGroup GROUP = new NioEventLoopGroup(1);
	/**
	 * Read and written only inside synchronized start(), so concurrent callers cannot run main
	 * twice.
	 */
	private static boolean started = false;

	public static synchronized void start() {
		if (!started) {
			DataSyncServer.main(new String[0]);
			// Set before the wait, so if the wait times out, later calls do not start the server
			// again.
			started = true;
			// the remote-sync client of the test config (this same server) connects first
			await(() -> connectedCliNum() >= 1);
		}
	}

	/**
	 * Polls every 200 ms for up to 45 s. A timeout fails the test through assertTrue instead of
	 * returning, and an interrupt is rethrown unchecked.
	 */
	public static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 45000;
		while (!condition.getAsBoolean()) {
			// The deadline is checked only after a false result, so a condition that is already
			// true returns at once.
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static int connectedCliNum() {
		return ServerGettor.getServerInfo(DataSyncServer.getServerid()).getConnectedCliNum();
	}

	/** The name of the client's node under /mob_datasync/clients, or null. */
	public static String clientNode(long sessionid) {
		// Matches on the "_" + sessionid suffix: session 42 matches "x_42" but not "x_142". The
		// first match in listing order wins.
		for (String node : ZookeeperUtils.listNodes(GlobalVar.MOB_DATASYNC_CLIENT_ZOOKEEPER_ROOT_PATH)) {
			if (node.endsWith("_" + sessionid)) {
				return node;
			}
		}
		return null;
	}

	public static DataSyncClient client(String name, String topics, String groupid) {
		DataSyncClientConfig config = new DataSyncClientConfig();
		config.setName(name);
		config.setServers(GlobalVar.SERVER_HOST + ":" + GlobalVar.SERVER_PORT);
		config.setTopics(topics);
		config.setGroupid(groupid);
		return DataSyncClientFactory.getInstance(config);
	}

	/** Whether a record of the topic's one partition holds text, reading for up to 30 s. */
	public static boolean kafkaHas(String topic, String text) {
		// Auto-commit is off and the partition is assigned by hand, so the fixed group id stores
		// no offsets and every call rereads from the start.
		Properties props = new Properties();
		props.put("bootstrap.servers", "127.0.0.1:9092");
		props.put("group.id", "test-reader");
		props.put("enable.auto.commit", "false");
		props.put("key.deserializer", StringDeserializer.class.getName());
		props.put("value.deserializer", StringDeserializer.class.getName());
		try (KafkaConsumer<String, String> consumer = new KafkaConsumer<String, String>(props)) {
			// Only partition 0 is read.
			TopicPartition partition = new TopicPartition(topic, 0);
			consumer.assign(Collections.singletonList(partition));
			consumer.seekToBeginning(Collections.singletonList(partition));
			long end = System.currentTimeMillis() + 30000;
			while (System.currentTimeMillis() < end) {
				// Each poll waits at most 500 ms, so the 30 s deadline is checked at least about
				// twice a second. A record matches when its value contains text as a substring.
				for (ConsumerRecord<String, String> record : consumer.poll(500)) {
					if (record.value().contains(text)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/** Writes an oplog of topic a straight into Kafka a and waits until received holds it. */
	public static void putAndAwait(BlockingQueue<Oplog> received) throws Exception {
		// nanoTime gives a tag unique to this call. It goes to put together with a JSON body that
		// carries the same number as its datetime.
		long datetime = System.nanoTime();
		SimpleKafkaProducer.getInstance().put("a", datetime, "{\"topic\":\"a\",\"datetime\":" + datetime + "}");
		Oplog oplog;
		// Earlier oplogs still in the queue are skipped until one carries this call's datetime.
		// Each wait lasts up to 30 s, and a null fails the test.
		do {
			oplog = received.poll(30, TimeUnit.SECONDS);
			assertNotNull(oplog);
		} while (oplog.getDatetime() != datetime);
	}

	/** A bare connection with the project's codec, which sends only what a test tells it to. */
	public static class RawClient {
		/**
		 * A blocking queue hands messages from the event-loop thread to the test thread.
		 */
		public final BlockingQueue<Message> received = new LinkedBlockingQueue<Message>();
		public final Channel channel;

		public RawClient() throws Exception {
			// connect().sync() blocks until the connection is made and throws if it fails.
			channel = new Bootstrap().group(GROUP).channel(NioSocketChannel.class).handler(new ChannelInitializer<SocketChannel>() {
				@Override
				protected void initChannel(SocketChannel ch) {
					// Inbound bytes pass through the decoder and then the handler, so each decoded
					// Message lands in received. Outbound messages pass only through the encoder.
					ch.pipeline().addLast(new MessageDecoder(1024 * 1024, 4, 4, -8, 0), new MessageEncoder(),
							new SimpleChannelInboundHandler<Message>() {
								@Override
								protected void channelRead0(ChannelHandlerContext ctx, Message msg) {
									received.add(msg);
								}
							});
				}
			}).connect(GlobalVar.SERVER_HOST, GlobalVar.SERVER_PORT).sync().channel();
		}

		/** Sends a message and returns the first reply within 10 s, or null. */
		public Message request(ProtocolCode type, long sessionid, String body) throws Exception {
			// Replies are not matched to the request, so a message already queued from an earlier
			// exchange is returned first.
			send(type, sessionid, body);
			return received.poll(10, TimeUnit.SECONDS);
		}

		public void send(ProtocolCode type, long sessionid, String body) throws Exception {
			Header header = new Header();
			header.setSessionID(sessionid);
			header.setType(type.getCodenum());
			// The singleton map is copied into a HashMap so the header holds a mutable map. msgid
			// is always "raw".
			header.setAttachment(new HashMap<String, Object>(Collections.singletonMap("msgid", "raw")));
			Message message = new Message();
			message.setHeader(header);
			message.setBody(body);
			// sync waits until the write completes and rethrows a write failure.
			channel.writeAndFlush(message).sync();
		}
	}
}
