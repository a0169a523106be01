/*
 * Runs against a live test server backed by ZooKeeper and Kafka. Bare connections (RawClient)
 * drive the protocol one message at a time, and DataSyncClient covers the end-to-end paths. The
 * tests cover handshake registration, heartbeats, publishing, subscription, idle and reset
 * connections, the connection cap, HTTP probes and topic discovery. Every bare connection goes
 * into rawClients and every handshaken session into sessionids, so closeRawClients can close them
 * and wait until the server has removed their nodes. Connection counts and the cap live in the
 * shared server, so one test's leftovers would otherwise skew the next.
 */
package com.mob.datasync.srv;

import static com.mob.datasync.srv.TestServer.await;
import static com.mob.datasync.srv.TestServer.clientNode;
import static com.mob.datasync.srv.TestServer.connectedCliNum;
import static com.mob.datasync.srv.TestServer.kafkaHas;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mob.datasync.cli.DataSyncClient;
import com.mob.datasync.core.entity.Message;
import com.mob.datasync.core.entity.Oplog;
import com.mob.datasync.core.utils.ProtocolCode;
import com.mob.datasync.srv.TestServer.RawClient;
import com.mob.datasync.srv.conf.GlobalVar;
import com.mob.datasync.srv.handler.ChannelActiveHandler;
import com.mob.datasync.srv.handler.IllegalReqFilter;
import com.mob.datasync.srv.kafka.KafkaConsumerRegister;
import com.mob.datasync.srv.kafka.RespConsumWorker;
import com.mob.datasync.srv.kafka.SimpleKafkaProducer;
import com.mob.datasync.srv.kafka.TopicAdjust;

import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.channel.ChannelOption;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.NewTopic;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class ServerJobsTest {
	private static final Random RANDOM = new Random();
	/**
	 * JUnit makes a new instance for each test method, so this list holds only the current test's
	 * connections.
	 */
	private final List<RawClient> rawClients = new ArrayList<RawClient>();

	@BeforeClass
	public static void startServer() {
		TestServer.start();
	}

	/**
	 * Holds only sessions that completed a handshake; a connection that never handshakes has no
	 * node to wait for.
	 */
	private final List<Long> sessionids = new ArrayList<Long>();

	/** Closes the test's bare connections and waits until the server has deregistered them. */
	@After
	public void closeRawClients() throws Exception {
		for (RawClient client : rawClients) {
			// sync waits until the local close is done before polling the server.
			client.channel.close().sync();
		}
		for (long sessionid : sessionids) {
			// Polls until the server has deleted the client node of each session.
			await(() -> clientNode(sessionid) == null);
		}
		// the count in the server node is written just after the client node is deleted
		Thread.sleep(500);
	}

	private RawClient rawClient() throws Exception {
		RawClient client = new RawClient();
		rawClients.add(client);
		return client;
	}

	private RawClient handshaken(long sessionid) throws Exception {
		RawClient client = rawClient();
		sessionids.add(sessionid);
		// The handshake request has no body.
		Message reply = client.request(ProtocolCode.REQ_HANDSHAKE, sessionid, null);
		assertEquals(ProtocolCode.REP_HANDSHAKE.getCodenum(), reply.getHeader().getType());
		return client;
	}

	private static long sessionid() {
		// nextInt with bound Integer.MAX_VALUE gives 0 to MAX_VALUE-1, and adding 1 makes 1 to
		// MAX_VALUE, so the result is never 0, which the server refuses.
		return RANDOM.nextInt(Integer.MAX_VALUE) + 1L;
	}

	private static String oplog(String topic, long datetime) {
		// For example, topic a and datetime 5 give {"topic":"a","datetime":5}, which the server
		// parses into an Oplog.
		return "{\"topic\":\"" + topic + "\",\"datetime\":" + datetime + "}";
	}

	@Test
	public void handshakeRegistersTheClientAndDisconnectRemovesIt() throws Exception {
		// a first client brings the count written in the server node up to date
		handshaken(sessionid());
		int before = connectedCliNum();
		long sessionid = sessionid();
		RawClient client = handshaken(sessionid);
		assertNotNull(clientNode(sessionid));
		// The second handshake must raise the count by exactly one.
		assertEquals(before + 1, connectedCliNum());

		client.channel.close().sync();
		// Closing must both delete the node and bring the count back to its earlier value.
		await(() -> clientNode(sessionid) == null && connectedCliNum() == before);
	}

	@Test
	public void pingGetsPong() throws Exception {
		long sessionid = sessionid();
		Message pong = handshaken(sessionid).request(ProtocolCode.HEARTBEAT_PING, sessionid, null);
		assertEquals(ProtocolCode.HEARTBEAT_PONG.getCodenum(), pong.getHeader().getType());
		// The pong carries the session id of the ping.
		assertEquals(sessionid, pong.getHeader().getSessionID());
	}

	@Test
	public void publishQueuesTheOplogToItsSyncTopicOrAnswersMinus100() throws Exception {
		long sessionid = sessionid();
		RawClient client = handshaken(sessionid);
		// nanoTime only supplies a value unlikely to repeat, so the record found in Kafka is this
		// one.
		long datetime = System.nanoTime();
		Message reply = client.request(ProtocolCode.REQ_SEND_DATA, sessionid, oplog("a", datetime));
		assertEquals(ProtocolCode.REP_SEND_DATA.getCodenum(), reply.getHeader().getType());
		assertEquals("{\"status\":200}", reply.getBody());
		// The accepted oplog is found in the prefixed topic sync_a.
		assertTrue(kafkaHas("sync_a", "\"datetime\":" + datetime));

		// Kafka has no topic sync_nosuch, so the server answers -100.
		reply = client.request(ProtocolCode.REQ_SEND_DATA, sessionid, oplog("nosuch", datetime));
		assertTrue((String) reply.getBody(), ((String) reply.getBody()).contains("\"status\":-100"));
	}

	/** Queues 3000 records for a broker that refuses them, prints what is still queued 5 s later, and exits. */
	public static class UnreachableBroker {
		public static void main(String[] args) throws Exception {
			for (int i = 0; i < 3000; i++) {
				// Key i and an empty JSON body, since only the number of queued records matters.
				SimpleKafkaProducer.getInstance().put("a", i, "{}");
			}
			Thread.sleep(5000);
			System.out.println("queued: " + SimpleKafkaProducer.getInstance().getQueueSize());
			// The explicit exit ends the JVM whatever threads the producer left running, and the
			// parent test checks that this happened.
			System.exit(0);
		}
	}

	@Test
	public void failedSendsKeepTheirRecordsQueuedAndTheJvmStillExits() throws Exception {
		File dir = Files.createTempDirectory("unreachable").toFile();
		// Nothing normally listens on port 1 of the local host, so every send to this broker list
		// fails.
		Files.write(new File(dir, "kafka-producer.properties").toPath(),
				"metadata.broker.list=127.0.0.1:1\nserializer.class=kafka.serializer.StringEncoder\n".getBytes("UTF-8"));
		File out = new File(dir, "out.log");
		// The child runs on the same java binary, with the temp directory ahead of the test
		// classpath, so the kafka-producer.properties written above is the one a classpath lookup
		// finds first.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				dir + File.pathSeparator + System.getProperty("java.class.path"), UnreachableBroker.class.getName())
				.redirectErrorStream(true).redirectOutput(out).start();
		// Waits up to 60 seconds; destroyForcibly then ends a child that hung and does nothing to
		// one that has exited.
		boolean exited = process.waitFor(60, TimeUnit.SECONDS);
		process.destroyForcibly();
		String output = new String(Files.readAllBytes(out.toPath()), "UTF-8");
		Matcher queued = Pattern.compile("queued: (\\d+)").matcher(output);
		assertTrue(output, queued.find());
		// a failed bulk send of 100 puts all of them back; each worker, one a processor, holds one bulk
		assertTrue(queued.group(), Integer.parseInt(queued.group(1)) >= 3000 - 100 * Runtime.getRuntime().availableProcessors());
		assertTrue("the JVM did not exit", exited);
	}

	@Test
	public void subscriberReceivesTheTopicsRecordsUntilItStops() throws Exception {
		// Subscribes to a, which has a sync topic, and to nosuch, which has none.
		DataSyncClient client = TestServer.client("subscribe", "a,nosuch", "subscribers");
		BlockingQueue<Oplog> received = new LinkedBlockingQueue<Oplog>();
		client.getOplogConsumer().startup(received::add);
		TestServer.putAndAwait(received);

		client.getOplogConsumer().stop();
		// Reads the server's private static map of workers; the keys are the group id, then #_#,
		// then the topic.
		Field field = KafkaConsumerRegister.class.getDeclaredField("groupidTopicWorker");
		field.setAccessible(true);
		@SuppressWarnings("unchecked")
		Map<String, RespConsumWorker> workers = (Map<String, RespConsumWorker>) field.get(null);
		// No worker was ever registered for the unknown topic.
		assertNull(workers.get("subscribers#_#nosuch"));
		// detached, and the worker left with no channel is shut down and dropped
		await(() -> workers.get("subscribers#_#a") == null);
	}

	@Test
	public void httpProbeIsAnsweredAndClosed() throws Exception {
		// Connects straight to the server port and sends an HTTP request in place of a protocol
		// frame.
		try (Socket socket = new Socket(GlobalVar.SERVER_HOST, GlobalVar.SERVER_PORT)) {
			socket.getOutputStream().write("GET / HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes("UTF-8"));
			socket.setSoTimeout(10000);
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			// Reads until the server closes the socket; if it never does, the read timeout fails
			// the test.
			for (int b = in.read(); b != -1; b = in.read()) {
				answer.write(b);
			}
			// The whole answer must be the greeting and a timestamp, with no HTTP status line or
			// headers.
			assertTrue(answer.toString("UTF-8").matches("Hello World!! Current Timestamp: \\d+"));
		}
		// the filter's copy of the probe is released too
		UnpooledByteBufAllocator allocator = new UnpooledByteBufAllocator(false);
		new EmbeddedChannel(new IllegalReqFilter()).writeInbound(allocator.heapBuffer().writeBytes("GET / HTTP/1.1".getBytes("UTF-8")));
		// An unpooled heap allocator keeps count of the memory it hands out, so 0 used means every
		// buffer taken from this input was released.
		assertEquals(0, allocator.metric().usedHeapMemory());
	}

	@Test
	public void remoteSyncBringsAPublishedOplogBackIntoItsOwnTopic() throws Exception {
		DataSyncClient client = TestServer.client("publish", "a", "publishers");
		Oplog oplog = new Oplog();
		oplog.setTopic("a");
		oplog.setDatetime(System.nanoTime());
		client.getOplogProducer().put(oplog);
		// The record is expected in topic a itself, not in sync_a.
		assertTrue(kafkaHas("a", "\"datetime\":" + oplog.getDatetime()));
	}

	@Test
	public void silentClientIsClosedAndDeregistered() throws Exception {
		long sessionid = sessionid();
		RawClient client = handshaken(sessionid);
		// Nothing is sent after the handshake, and the server must close the channel within 45
		// seconds.
		assertTrue(client.channel.closeFuture().await(45, TimeUnit.SECONDS));
		await(() -> clientNode(sessionid) == null);
	}

	@Test
	public void resetConnectionIsDeregistered() throws Exception {
		long sessionid = sessionid();
		RawClient client = handshaken(sessionid);
		// SO_LINGER 0 makes close send a TCP reset in place of a normal shutdown.
		client.channel.config().setOption(ChannelOption.SO_LINGER, 0);
		client.channel.close().sync();
		await(() -> clientNode(sessionid) == null);
	}

	@Test
	public void handshakePastMaxconnClosesTheChannel() throws Exception {
		// Handshakes new connections until the server's active channel count reaches MAXCONN.
		while (ChannelActiveHandler.activeChannelNum() < GlobalVar.MAXCONN) {
			handshaken(sessionid());
		}
		RawClient refused = rawClient();
		// send writes without waiting for a reply, since none is expected here.
		refused.send(ProtocolCode.REQ_HANDSHAKE, sessionid(), null);
		assertTrue(refused.channel.closeFuture().await(10, TimeUnit.SECONDS));
		// The refused handshake gets no reply before the channel closes.
		assertTrue(refused.received.isEmpty());
	}

	@Test
	public void topicCreatedInKafkaBecomesLegal() throws Exception {
		// The random suffix gives a new topic on each run.
		String topic = "later" + sessionid();
		Properties props = new Properties();
		props.put("bootstrap.servers", "127.0.0.1:9092");
		try (AdminClient admin = AdminClient.create(props)) {
			// The topic is created through the Kafka admin client, outside the server.
			admin.createTopics(Collections.singleton(new NewTopic(topic, 1, (short) 1))).all().get();
		}
		// The server's topic set must pick up the new topic while it runs.
		await(() -> TopicAdjust.exists(topic));
	}

	@Test
	public void messageWithSessionIdZeroClosesTheChannel() throws Exception {
		RawClient client = rawClient();
		// A handshake with session id 0 must close the channel without any reply.
		client.send(ProtocolCode.REQ_HANDSHAKE, 0L, null);
		assertTrue(client.channel.closeFuture().await(10, TimeUnit.SECONDS));
		assertTrue(client.received.isEmpty());
	}
}
