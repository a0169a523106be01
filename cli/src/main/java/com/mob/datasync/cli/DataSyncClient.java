/*
 * Keeps one Netty TCP connection from this client to a server picked at random from the configured
 * list, and reconnects on its own whenever that connection closes or fails to open. connect builds
 * the pipeline once, opens the channel, and installs a close listener that drops the channel, runs
 * and clears the registered close events, then calls connect again. Failed attempts retry after
 * five seconds on a static executor. writeAndFlush is the one send path used by the lazily created
 * OplogConsumer and OplogProducer, and it starts a reconnect instead of sending when the channel
 * is not usable.
 */
package com.mob.datasync.cli;

import com.lamfire.code.PUID;
import com.lamfire.logger.Logger;
import com.lamfire.utils.RandomUtils;
import com.lamfire.utils.Threads;
import com.mob.datasync.cli.event.ChannelEvent;
import com.mob.datasync.cli.handler.DataFlowReqHandler;
import com.mob.datasync.cli.handler.HandshakeReqHandler;
import com.mob.datasync.cli.handler.HeartBeatReqHandler;
import com.mob.datasync.cli.handler.SendDataReqHandler;
import com.mob.datasync.cli.handler.SendDataRespHandler;
import com.mob.datasync.cli.handler.ServerActiveHandler;
import com.mob.datasync.core.handler.code.MessageDecoder;
import com.mob.datasync.core.handler.code.MessageEncoder;
import com.mob.datasync.core.utils.ErrorOutput;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DataSyncClient {
	private static final Logger LOGGER = Logger.getLogger(DataSyncClient.class);
	/**
	 * Static, so its two threads run the reconnect tasks of every client instance in the JVM.
	 */
	private static ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);

	/**
	 * Serializes connect attempts and the lazy creation of the consumer and producer.
	 */
	private Lock lock = new ReentrantLock();
	EventLoopGroup group = new NioEventLoopGroup();
	/**
	 * Regenerated on every connect attempt, so messages built after a reconnect carry a new id.
	 */
	private long sessionid = 0L;
	private DataSyncClientConfig cliConfig;
	private Channel channel;
	private Bootstrap bootstrap;
	private OplogConsumer oplogConsumer;
	private OplogProducer oplogProducer;
	private DataSyncClient dataSyncClient;

	/**
	 * Close listeners fire once per disconnect and are then cleared, so they must register again
	 * after each reconnect. Synchronized, since handlers register from the event loop of a new
	 * channel while the old channel's close listener runs them.
	 */
	private Set<ChannelEvent> channelEvents = Collections.synchronizedSet(new HashSet<ChannelEvent>());

	DataSyncClient(DataSyncClientConfig config) throws Exception {
		this.cliConfig = config;
		// Kept as a field so the anonymous ChannelInitializer can hand this client to the
		// handlers.
		this.dataSyncClient = this;
		init();
	}

	private void init() throws Exception {
		// Set before the first connection so that Netty's buffer leak detector picks up the
		// advanced level.
		System.setProperty("io.netty.leakDetectionLevel", "advanced");
		connect();
	}
	
	public void connect() throws Exception {
		// Servers is a comma-separated list of host:port entries, and one is chosen at random per
		// attempt. A malformed entry throws here, before the try block, so no retry is scheduled
		// for it.
		String[] serverAddrs = this.cliConfig.getServers().split(",");
		String serverAddr = serverAddrs[RandomUtils.nextInt(serverAddrs.length)];
		String[] splitfields = serverAddr.split(":");
		String host = splitfields[0];
		int port = Integer.valueOf(splitfields[1]);
		lock.lock();
		try {
			// Another thread may already have reconnected, and a live channel makes this call a
			// no-op.
			if (channel != null && channel.isActive()) {
				return;
			}
			// The bootstrap and its pipeline setup are built once and reused for every reconnect.
			if (bootstrap == null) {
				bootstrap = new Bootstrap();
				bootstrap.group(group);
				bootstrap.channel(NioSocketChannel.class);
				bootstrap.option(ChannelOption.TCP_NODELAY, true);
				bootstrap.handler(new ChannelInitializer<SocketChannel>() {
					@Override
					protected void initChannel(SocketChannel ch) throws Exception {
						// Handlers are added after the decoder in this order, so each inbound
						// message reaches them in this sequence.
						ch.pipeline().addLast(
								new MessageDecoder(1024 * 1024 * 1024, 4, 4, -8,
										0));// 解码
						ch.pipeline().addLast(new MessageEncoder());// 编码

						ch.pipeline().addLast(new HandshakeReqHandler(dataSyncClient));

						ch.pipeline().addLast(new ServerActiveHandler(dataSyncClient));

						ch.pipeline().addLast(new HeartBeatReqHandler(dataSyncClient));

						ch.pipeline().addLast(new SendDataReqHandler());

						ch.pipeline().addLast(new SendDataRespHandler(dataSyncClient));
						
						ch.pipeline().addLast(new DataFlowReqHandler());
					}
				});
			}
			// The new session id is set before the attempt, so the subscription resent below
			// already carries it.
			this.sessionid = SessionIDGenner.gen();
			ChannelFuture future = bootstrap.connect(new InetSocketAddress(host, port));
			// Blocks until the TCP connect finishes; a failure throws into the catch below.
			future.sync();
			channel = future.channel();
			LOGGER.info("Connect Server Success ---> remoteAddr: "+channel.remoteAddress()+" , localAddr: "+channel.localAddress());
			
			// An active subscription is sent again on each new channel with operation type 1.
			if(oplogConsumer!=null && oplogConsumer.isConsuming()){
				writeAndFlush(oplogConsumer.buildDataFlowReq(1));
			}

			future.channel().closeFuture().addListener(new ChannelFutureListener() {
				@Override
				public void operationComplete(ChannelFuture future) throws Exception {
					if (future.isSuccess()) {
						try {
							// Only the channel that closed; another thread may have connected a new one.
							if (channel == future.channel()) {
								if(LOGGER.isDebugEnabled()) LOGGER.debug("Channel has disconnected , close channel");
								try{ channel.close(); }catch(Exception e){ErrorOutput.log(e);}
								channel = null;
							}
							// Each registered event runs once for this close, and then the set is
							// emptied. An event added while the loop runs waits on the set's own
							// lock.
							synchronized (channelEvents) {
								if (!channelEvents.isEmpty()) {
									for (ChannelEvent event : channelEvents) {
										event.channelCloseHandler();
									}
									channelEvents.clear();
								}
							}
						} catch (Exception e) {
							ErrorOutput.log(e);
						}
						
						// The reconnect runs on the executor, not in this callback, because the
						// callback runs on the Netty event loop where connect's sync() would
						// block.
						executor.execute(new Runnable() {
							@Override
							public void run() {
								try {
									connect();
								} catch (Exception e) {
									ErrorOutput.log(e);
								}
							}
						});
					}
				}
			});
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			// Each failed attempt schedules another one after five seconds on the shared executor.
			executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						Threads.sleep(1000 * 5);
						connect();
					} catch (Exception e) {
						ErrorOutput.log(e);
					}
				}
			});
		} finally {
			lock.unlock();
		}
	}

	public DataSyncClientConfig getCliConfig() {
		return cliConfig;
	}
	
	public long getSessionid() {
		return sessionid;
	}
	
	private Channel getChannel(){
		// May still return null when the reconnect fails, since connect then only schedules a
		// retry.
		if(channel==null || !channel.isActive()){
			try{
				connect();
			}catch (Exception e){
				ErrorOutput.log(e);
			}
		}
		return this.channel;
	}
	
	public ChannelFuture writeAndFlush(Object msg) throws Exception {
		// Read once: the close listener may null the field between the check and the write.
		Channel channel = this.channel;
		ChannelFuture cf = null;
		try {
			// All four checks must hold. Otherwise nothing is sent, a reconnect is started and
			// null is returned, so callers must handle a null future.
			if(channel!= null && channel.isActive() && channel.isWritable() && channel.isOpen()){
				cf = channel.writeAndFlush(msg);
			}else{
				try{
					connect();
				}catch (Exception e){
					ErrorOutput.log(e);
				}
			}
			return cf;
		} catch (Exception e) {
			throw new Exception("channel is exception ------> channel isActive: "+channel.isActive()+", channel.isWritable()"+ channel.isWritable()+", channel.isOpen()"+channel.isOpen(), e);
		}
	}

	/**
	 * Identity hash of the current channel, so the value changes after every reconnect; 0 while
	 * there is none.
	 */
	public int getChannelId() {
		// Goes through getChannel, so asking for the id can trigger a reconnect.
		Channel channel = getChannel();
		return channel == null ? 0 : channel.hashCode();
	}

	public boolean channelIsActive() {
		return channel!=null ? channel.isActive() : false;
	}
	
	public void closeChannel(){
		if(channel!=null){
			try{
				// Closing fires the close listener from connect, which reconnects; this is not a
				// permanent shutdown.
				channel.close();
			}catch (Exception e){
				ErrorOutput.log(e);
			}
		}
	}

	public void registerChannelEvent(ChannelEvent event) {
		channelEvents.add(event);
	}

	/**
	 * Builds an 8-byte id from the counter's bytes starting at index 0 and the machine id's bytes
	 * starting at index 4, then reads it back as a long. The counter starts at a random value and
	 * grows by one per call.
	 */
	private static class SessionIDGenner {
		private static AtomicInteger counter = new AtomicInteger(RandomUtils.nextInt(Integer.MAX_VALUE));

		public static long gen() {
			byte[] salt = com.lamfire.utils.Bytes.toBytes(counter.incrementAndGet());
			byte[] machineid = com.lamfire.utils.Bytes.toBytes(PUID.getMachineId());
			byte[] res = new byte[8];
			for (int i = 0; i < salt.length; i++) {
				res[i] = salt[i];
			}
			for (int j = 0; j < machineid.length; j++) {
				res[j + 4] = machineid[j];
			}

			return com.lamfire.utils.Bytes.toLong(res);
		}
	}
	
	
    /////API
	public OplogConsumer getOplogConsumer() {
		// Unlocked fast path. The null check is repeated under the lock so only one consumer is
		// created; a creation failure is logged and null is returned.
		if(oplogConsumer !=null){
			return this.oplogConsumer;
		}
		lock.lock();
		try{
			if(oplogConsumer ==null){
				oplogConsumer = new OplogConsumer(this);
			}
		}catch(Exception e){
			ErrorOutput.log(e);
		}finally{
			lock.unlock();
		}
		return this.oplogConsumer;
	}

	public OplogProducer getOplogProducer() {
		// Same double-checked creation as the consumer getter.
		if(oplogProducer !=null){
			return this.oplogProducer;
		}
		lock.lock();
		try{
			if(oplogProducer ==null){
				oplogProducer = new OplogProducer(this);
			}
		}catch(Exception e){
			ErrorOutput.log(e);
		}finally{
			lock.unlock();
		}
		return this.oplogProducer;
	}
	
	public void setOplogProducer(OplogProducer oplogProducer) {
		this.oplogProducer = oplogProducer;
	}

	/**
	 * The consumer set here is the one connect checks when deciding whether to resubscribe.
	 */
	public void setOplogConsumer(OplogConsumer oplogConsumer) {
		this.oplogConsumer = oplogConsumer;
	}
}
