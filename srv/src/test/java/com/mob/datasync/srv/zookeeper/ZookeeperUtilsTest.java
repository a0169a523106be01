/*
 * Tests ZookeeperUtils against a live ZooKeeper. One test checks that each create, write and read
 * call reports success or failure. The other checks that SessionWatch, handling a SyncConnected
 * event after a session failure, takes over an ephemeral node still held by another session, so
 * that the node holds its data.
 */
package com.mob.datasync.srv.zookeeper;

import static com.mob.datasync.srv.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mob.datasync.srv.conf.GlobalVar;

import java.lang.reflect.Field;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher.Event.EventType;
import org.apache.zookeeper.Watcher.Event.KeeperState;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.junit.Test;

public class ZookeeperUtilsTest {

	@Test
	public void ephemeralNodeUnderTheRootIsCreatedAndEachCallReportsItsResult() {
		// The nanoTime suffix keeps runs apart from nodes left behind.
		String path = "/datasync-test-" + System.nanoTime();
		ZookeeperUtils.createEphemeralPath(path, "1");
		try {
			assertTrue(ZookeeperUtils.exists(path, null));
			assertTrue(ZookeeperUtils.writeData(path, "2"));
			assertEquals("2", ZookeeperUtils.readData(path));
			// False because the path already exists.
			assertFalse(ZookeeperUtils.createPersistentPath(path, null));
			// False because the parents do not exist and are not created.
			assertFalse(ZookeeperUtils.createEphemeralPath(path + "/no/such/parent", "3"));
		} finally {
			ZookeeperUtils.deleteNode(path);
			ZookeeperUtils.deleteNode(path + "/no/such/parent");
		}
	}

	@Test
	public void nodeStillHeldByTheOldSessionIsTakenOverAfterAReconnect() throws Exception {
		String path = "/mob_datasync/old-session-" + System.nanoTime();
		// A separate session with a no-op watcher plays the old session that still holds the node.
		ZooKeeper old = new ZooKeeper(GlobalVar.ZOOKEEPER_CONNECT_LIST, GlobalVar.ZOOKEEPER_SESSION_TIMEOUT, event -> {
		});
		Field failed = SessionWatch.class.getDeclaredField("SESSION_HAD_FAIL");
		failed.setAccessible(true);
		try {
			await(() -> old.getState().isConnected());
			old.create(path, null, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
			// This call is made while the old session owns the path.
			ZookeeperUtils.createEphemeralPath(path, "d");
			// The static flag makes process() treat the SyncConnected event as a reconnect after a
			// failure.
			failed.set(null, true);
			new SessionWatch(null).process(new WatchedEvent(EventType.None, KeeperState.SyncConnected, null));
			old.close();
			// The read follows close() with no wait, so "d" must be there when it runs.
			assertEquals("d", ZookeeperUtils.readData(path));
		} finally {
			// Reset so later code sees the normal state.
			failed.set(null, false);
			ZookeeperUtils.deleteNode(path);
		}
	}
}
