package com.mob.datasync.srv.monitor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mob.datasync.srv.TestServer;
import com.mob.datasync.srv.handler.ChannelActiveHandler;
import com.mob.datasync.srv.kafka.RespConsumWorker;
import com.mob.datasync.srv.utils.HostnameUtils;
import com.mob.datasync.srv.zookeeper.ZookeeperUtils;
import com.mob.datasync.srv.zookeeper.entity.ClientInfo;

import io.netty.channel.embedded.EmbeddedChannel;

import java.lang.reflect.Constructor;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

public class RespConsumLoadMonitorTest {

	@BeforeClass
	public static void startServer() {
		TestServer.start();
	}

	/**
	 * Runs the monitor's task once over one worker whose group has the given number of partitions of
	 * a topic, all owned by this host; true when it dropped the worker's channel.
	 */
	private static boolean dropsChannel(String groupid, int partitions) throws Exception {
		String owners = "/consumers/" + groupid + "/owners/t";
		ZookeeperUtils.createPersistentPath("/consumers/" + groupid, null);
		ZookeeperUtils.createPersistentPath("/consumers/" + groupid + "/owners", null);
		ZookeeperUtils.createPersistentPath(owners, null);
		for (int i = 0; i < partitions; i++) {
			ZookeeperUtils.createPersistentPath(owners + "/" + i, groupid + "_" + HostnameUtils.getHostName() + "-1-0");
		}
		EmbeddedChannel channel = new EmbeddedChannel();
		ClientInfo cinfo = new ClientInfo();
		cinfo.setChannel(channel);
		cinfo.setChannelId(channel.hashCode());
		ChannelActiveHandler.addActiveChannel(cinfo);
		RespConsumWorker worker = new RespConsumWorker(null, groupid);
		worker.add(channel);
		RespConsumLoadMonitor monitor = new RespConsumLoadMonitor(Collections.singletonMap(groupid + "#_#t", worker));
		Constructor<?> task = Class.forName(RespConsumLoadMonitor.class.getName() + "$1").getDeclaredConstructors()[0];
		task.setAccessible(true);
		((Runnable) task.newInstance(monitor)).run();
		boolean dropped = !channel.isOpen();
		ChannelActiveHandler.removeActiveChannel(channel.hashCode());
		return dropped;
	}

	@Test
	public void dropsAChannelOnlyPastTwiceTheFairShareAndNeverBelowTwo() throws Exception {
		// three servers: the test server and two more
		ZookeeperUtils.createPersistentPath("/mob_datasync/servers/monitor-1", null);
		ZookeeperUtils.createPersistentPath("/mob_datasync/servers/monitor-2", null);
		try {
			// 2 partitions on 3 servers: 2*2/3 is 1, raised to 2, and 2 owned is not past it
			assertFalse(dropsChannel("monitor2", 2));
			// 3 partitions on 3 servers: the limit is 2, and 3 owned is past it
			assertTrue(dropsChannel("monitor3", 3));
		} finally {
			ZookeeperUtils.deleteNode("/mob_datasync/servers/monitor-1");
			ZookeeperUtils.deleteNode("/mob_datasync/servers/monitor-2");
		}
	}
}
