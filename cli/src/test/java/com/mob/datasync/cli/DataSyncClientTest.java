/*
 * Exercises the client side against a local ServerSocket instead of a real server: the factory's
 * config loading and caching, the fate of a connection nobody answers, the acknowledgement of
 * pushed oplogs, and how a reply's status is logged. Handlers are run alone on Netty embedded
 * channels, so whatever they write can be read back at once with readOutbound. Messages built by
 * message carry session id 7, because the handlers pass on a message whose session id is 0.
 */
package com.mob.datasync.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.mob.datasync.cli.conf.GlobalVar;
import com.mob.datasync.cli.handler.SendDataReqHandler;
import com.mob.datasync.cli.handler.SendDataRespHandler;
import com.mob.datasync.core.entity.Header;
import com.mob.datasync.core.entity.Message;
import com.mob.datasync.core.entity.Oplog;
import com.mob.datasync.core.utils.ProtocolCode;

import io.netty.channel.embedded.EmbeddedChannel;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

public class DataSyncClientTest {
	/** A client of a server that accepts connections and never answers. */
	private static DataSyncClient client(String name, ServerSocket silentServer) throws Exception {
		// The config is filled in by hand rather than through build, so only servers points at
		// something real: the port bound by the socket opened on port 0.
		DataSyncClientConfig config = new DataSyncClientConfig();
		config.setName(name);
		config.setServers("127.0.0.1:" + silentServer.getLocalPort());
		config.setTopics("a");
		config.setGroupid("g");
		// Each test passes its own name, so it gets a client of its own rather than one another
		// test built.
		return DataSyncClientFactory.getInstance(config);
	}

	private static Message message(ProtocolCode type, Map<String, Object> attachs, String body) {
		Header header = new Header();
		header.setSessionID(7L);
		header.setType(type.getCodenum());
		// attachs may be null, as in the reply test, and the header then has no attachment.
		header.setAttachment(attachs);
		Message message = new Message();
		message.setHeader(header);
		message.setBody(body);
		return message;
	}

	@Test
	public void factoryReadsTheNamedConfigAndKeepsOneClientForIt() {
		// The expected values below are what the classpath file datasync-cli.properties must hold
		// for this test.
		DataSyncClient client = DataSyncClientFactory.getInstance("datasync-cli.properties");
		assertEquals("127.0.0.1:9090", client.getCliConfig().getServers());
		assertEquals("sync_a", client.getCliConfig().getTopics());
		assertEquals("group1", client.getCliConfig().getGroupid());
		// The no-argument getInstance must return this same instance rather than build a second
		// client.
		assertSame(client, DataSyncClientFactory.getInstance());
	}

	@Test
	public void silentServerChannelIsClosedAfterTheCheckInterval() throws Exception {
		// The field is static, so the shorter interval stays in force for later tests in the same
		// JVM.
		GlobalVar.DATASYNC_ACTIVE_CHECK_INTERVAL = 1;
		try (ServerSocket silentServer = new ServerSocket(0)) {
			client("inactive", silentServer);
			// Only one connection is accepted, and the loop below ends when the client closes it
			// and read returns -1.
			Socket socket = silentServer.accept();
			// If the client never closes the connection, read throws after 10 seconds and the test
			// fails.
			socket.setSoTimeout(10000);
			InputStream in = socket.getInputStream();
			while (in.read() != -1) {
				// the handshake, unanswered
			}
		}
	}

	@Test
	public void pushIsAcknowledgedWithItsMsgidAndHandedToTheWorker() throws Exception {
		ServerSocket silentServer = new ServerSocket(0);
		DataSyncClient client = client("ack", silentServer);
		BlockingQueue<Oplog> handled = new LinkedBlockingQueue<Oplog>();
		// handled::add is the worker, and polling the queue with a timeout lets the handoff happen
		// on another thread.
		client.getOplogConsumer().startup(handled::add);
		Map<String, Object> attachs = new HashMap<String, Object>();
		attachs.put("msgid", "m-9");
		EmbeddedChannel channel = new EmbeddedChannel(new SendDataRespHandler(client));
		// The body is the JSON form of an Oplog with topic a and datetime 5.
		channel.writeInbound(message(ProtocolCode.REQ_SEND_DATA, attachs, "{\"topic\":\"a\",\"datetime\":5}"));

		Message ack = channel.readOutbound();
		assertEquals(ProtocolCode.REP_SEND_DATA.getCodenum(), ack.getHeader().getType());
		// The acknowledgement carries the request's attachments, so the msgid comes back
		// unchanged.
		assertEquals("m-9", ack.getHeader().getAttachment().get("msgid"));
		assertEquals("{\"status\":200}", ack.getBody());
		assertEquals(5L, handled.poll(5, TimeUnit.SECONDS).getDatetime());

		// an oplog that can't be read is acknowledged as failed, so the server doesn't count it delivered
		channel.writeInbound(message(ProtocolCode.REQ_SEND_DATA, attachs, "not an oplog"));
		ack = channel.readOutbound();
		assertEquals("{\"status\":-100,\"error\":\"message error\"}", ack.getBody());
		// A push gets exactly one acknowledgement, and nothing else is written.
		assertNull(channel.readOutbound());
	}

	@Test
	public void channelIdWhileTheServerIsUnreachableIsZero() throws Exception {
		// Binding and then closing leaves a port on which nothing listens, so the connection is
		// refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		assertEquals(0, client("unreachable", closed).getChannelId());
	}

	@Test
	public void replyWithoutStatus200IsReportedAsAFailedSend() {
		// Collects the rendered text of every event that reaches the ERROR_LOG logger.
		final List<String> errors = new ArrayList<String>();
		AppenderSkeleton appender = new AppenderSkeleton() {
			@Override
			protected void append(LoggingEvent event) {
				errors.add(event.getRenderedMessage());
			}

			@Override
			public void close() {
			}

			@Override
			public boolean requiresLayout() {
				return false;
			}
		};
		// The test relies on ErrorOutput's ERROR_LOG logger reaching the log4j logger of the same
		// name.
		Logger.getLogger("ERROR_LOG").addAppender(appender);
		try {
			EmbeddedChannel channel = new EmbeddedChannel(new SendDataReqHandler());
			// A reply with status 200 logs no error.
			channel.writeInbound(message(ProtocolCode.REP_SEND_DATA, null, "{\"status\":200}"));
			assertTrue(errors.isEmpty());
			channel.writeInbound(message(ProtocolCode.REP_SEND_DATA, null, "{\"status\":-100,\"error\":\"illegal topic ==> b\"}"));
			assertTrue(errors.toString(), errors.get(0).startsWith("oplog send fail"));
		} finally {
			// Removed in finally, so later tests don't add to this list.
			Logger.getLogger("ERROR_LOG").removeAppender(appender);
		}
	}
}
