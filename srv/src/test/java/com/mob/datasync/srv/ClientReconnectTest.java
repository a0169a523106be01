/*
 * Checks that a client whose channel the server drops gets a new session and keeps delivering to
 * the worker it was started with.
 */
package com.mob.datasync.srv;

import static com.mob.datasync.srv.TestServer.await;
import static com.mob.datasync.srv.TestServer.clientNode;

import com.lamfire.json.JSON;
import com.mob.datasync.cli.DataSyncClient;
import com.mob.datasync.core.entity.Oplog;
import com.mob.datasync.srv.conf.GlobalVar;
import com.mob.datasync.srv.handler.ChannelActiveHandler;
import com.mob.datasync.srv.zookeeper.ZookeeperUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ClientReconnectTest {

	@BeforeClass
	public static void startServer() {
		TestServer.start();
	}

	@Test
	public void afterTheServerDropsTheChannelTheSameWorkerReceivesAgain() throws Exception {
		DataSyncClient client = TestServer.client("reconnect", "a", "reconnectors");
		BlockingQueue<Oplog> received = new LinkedBlockingQueue<Oplog>();
		client.getOplogConsumer().startup(received::add);
		TestServer.putAndAwait(received);

		long sessionid = client.getSessionid();
		// The client's ZooKeeper node holds JSON that includes the channel id the server assigned.
		String data = ZookeeperUtils.readData(GlobalVar.MOB_DATASYNC_CLIENT_ZOOKEEPER_ROOT_PATH + "/" + clientNode(sessionid));
		// Dropping the channel on the server side forces the client to reconnect.
		ChannelActiveHandler.removeActiveChannel((Integer) JSON.fromJSONString(data).get("channelId"));
		// A new session id that has its own node shows that the handshake was done again.
		await(() -> client.getSessionid() != sessionid && clientNode(client.getSessionid()) != null);
		TestServer.putAndAwait(received);
	}
}
