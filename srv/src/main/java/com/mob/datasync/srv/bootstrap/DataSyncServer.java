/*
 * Starts the sync server. It builds a Netty NIO server whose per-connection pipeline first screens
 * raw bytes, then decodes them into Message objects. Each Message then passes through a chain of
 * handlers, where each handler answers one message type and forwards the rest. Once the port is
 * bound, the server publishes itself as an ephemeral ZooKeeper node and starts the background
 * RemoteDataSyncProcesser thread.
 */
package com.mob.datasync.srv.bootstrap;

import com.lamfire.code.PUID;
import com.lamfire.json.JSON;
import com.lamfire.logger.Logger;
import com.lamfire.utils.Threads;
import com.mob.datasync.core.handler.code.MessageDecoder;
import com.mob.datasync.core.handler.code.MessageEncoder;
import com.mob.datasync.core.utils.ErrorOutput;
import com.mob.datasync.srv.conf.GlobalVar;
import com.mob.datasync.srv.handler.ChannelActiveHandler;
import com.mob.datasync.srv.handler.DataFlowRespHandler;
import com.mob.datasync.srv.handler.ExceptionCatchHandler;
import com.mob.datasync.srv.handler.HandshakeRespHandler;
import com.mob.datasync.srv.handler.HeartBeatRespHandler;
import com.mob.datasync.srv.handler.IllegalReqFilter;
import com.mob.datasync.srv.handler.SendDataReqHandler;
import com.mob.datasync.srv.handler.SendDataRespHandler;
import com.mob.datasync.srv.sync.RemoteDataSyncProcesser;
import com.mob.datasync.srv.utils.HostnameUtils;
import com.mob.datasync.srv.zookeeper.ZookeeperUtils;
import com.mob.datasync.srv.zookeeper.entity.ServerInfo;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;

public class DataSyncServer {
	private static final Logger LOGGER = Logger.getLogger(DataSyncServer.class);
	/**
	 * Set once in main, after a successful bind. It stays null until then, so getServerid returns
	 * null to any caller that runs earlier.
	 */
	private static String serverid = null;

	public static void main(String[] args) {
		EventLoopGroup bossGroup = new NioEventLoopGroup();
		EventLoopGroup workerGroup = new NioEventLoopGroup();
		ServerBootstrap bootstrap = new ServerBootstrap();
		bootstrap.group(bossGroup, workerGroup);
		bootstrap.channel(NioServerSocketChannel.class);

		// MAXCONN serves two roles: it is the accept backlog here, and HandshakeRespHandler uses
		// it as the cap on registered clients.
		bootstrap.option(ChannelOption.SO_BACKLOG, GlobalVar.MAXCONN);
		bootstrap.handler(new LoggingHandler(LogLevel.INFO));

		bootstrap.childHandler(new ChannelInitializer<SocketChannel>() {
			@Override
			protected void initChannel(SocketChannel ch) throws Exception {
				// Order matters here. IllegalReqFilter sees the raw ByteBuf before MessageDecoder
				// does, and every handler after the decoder casts its input to Message.
				ch.pipeline().addLast(new ExceptionCatchHandler());
				ch.pipeline().addLast(new IllegalReqFilter());
				// 1024 * 1024 * 1024 evaluates to 1,073,741,824, which still fits in an int.
				ch.pipeline().addLast(new MessageDecoder(1024 * 1024 * 1024, 4, 4, -8, 0));
				ch.pipeline().addLast(new MessageEncoder());

				// 处理消息逻辑头信息
				ch.pipeline().addLast(new HandshakeRespHandler());
				// This sits after HandshakeRespHandler, so a valid handshake is answered and
				// consumed before this handler can close the channel. It sits before the other
				// message handlers, so each later valid message refreshes the client's
				// last-activity time.
				ch.pipeline().addLast(new ChannelActiveHandler());
				ch.pipeline().addLast(new HeartBeatRespHandler());
				ch.pipeline().addLast(new SendDataRespHandler());
				ch.pipeline().addLast(new SendDataReqHandler());
				ch.pipeline().addLast(new DataFlowRespHandler());
			}
		});

		try {
			// sync() blocks until the bind finishes and rethrows a bind failure. That failure
			// exits the process before anything is registered in ZooKeeper.
			bootstrap.bind(GlobalVar.SERVER_HOST, GlobalVar.SERVER_PORT).sync();
		} catch (Exception e) {
			ErrorOutput.log("Server bind host fail!!");
			ErrorOutput.log(e);
			e.printStackTrace();
			// 未注册到zk, 无法对外提供服务
			System.exit(-1);
		}

		// init server infomation in zk
		String serverAddr = GlobalVar.SERVER_HOST + ":" + GlobalVar.SERVER_PORT;
		// Joins the PUID string and the host name with an underscore. The result names the
		// ZooKeeper node and is what getServerid returns.
		serverid = PUID.puidAsString() + "_" + HostnameUtils.getHostName();
		ServerInfo srvinfo = new ServerInfo(serverid, GlobalVar.SERVER_HOST, GlobalVar.SERVER_PORT, HostnameUtils.getHostName(), GlobalVar.SERVER_PRIORITY, 0);
		// The node is ephemeral, so it lives only as long as the ZooKeeper session; its data is
		// the ServerInfo serialized as JSON.
		ZookeeperUtils.createEphemeralPath(GlobalVar.MOB_DATASYNC_SERVER_ZOOKEEPER_ROOT_PATH + "/" + serverid, JSON.toJSONString(srvinfo));

		System.out.println("DataSync Server start ok: " + serverAddr + ", ServerID: " + serverid + ", priority: " + GlobalVar.SERVER_PRIORITY);
		// Started last, only after the server is bound and registered.
		Threads.startup(new RemoteDataSyncProcesser(), "Thread-RemoteDataSyncProcesser");
	}

	public static String getServerid() {
		return serverid;
	}
}
