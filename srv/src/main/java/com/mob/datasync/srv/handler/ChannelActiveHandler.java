/*
 * Tracks registered clients in a shared static map keyed by channel hash code, refreshes their
 * last-activity time on each valid message, and evicts idle or disconnected ones.
 * HandshakeRespHandler adds entries. A timer task, channelInactive and ExceptionCatchHandler
 * remove them through removeActiveChannel, which closes the channel and drops its ClientRegister
 * and Kafka consumer state. A message with no header or with session id 0 closes the connection
 * here.
 */
package com.mob.datasync.srv.handler;

import com.lamfire.logger.Logger;
import com.mob.datasync.core.entity.Message;
import com.mob.datasync.core.utils.ErrorOutput;
import com.mob.datasync.core.utils.TimerUtils;
import com.mob.datasync.srv.conf.GlobalVar;
import com.mob.datasync.srv.kafka.KafkaConsumerRegister;
import com.mob.datasync.srv.utils.ClientRegister;
import com.mob.datasync.srv.zookeeper.entity.ClientInfo;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 检测一定时间段内在server与client之间未产生交互的channel, 主动关闭
 * 执行时可能无法保证实时关闭到期channel, 但是也能执行到目的
 * */

public class ChannelActiveHandler extends ChannelInboundHandlerAdapter {
	private static Logger LOGGER = Logger.getLogger(ChannelActiveHandler.class);
	
	/**
	 * Keyed by Channel.hashCode(). It is concurrent because the timer thread and the channel event
	 * loops both read and write it.
	 */
	private static Map<Integer, ClientInfo> currentActiveClients = new ConcurrentHashMap<Integer, ClientInfo>();
	
	static {
		// Scheduled with ACTIVE_CLIENT_CHECK_INTERVAL as both the initial delay and the period.
		TimerUtils.schedule(new Runnable() {
			@Override
			public void run() {
				try {
					// Iterates a snapshot, so removals during the loop do not touch the map being
					// walked.
					Map<Integer, ClientInfo> map = new HashMap<Integer, ClientInfo> ();
					map.putAll(currentActiveClients);
					long now = System.currentTimeMillis();
					ClientInfo cinfo = null;
					long lastAction = 0;
					for (Integer channelId: map.keySet()) {
						cinfo = map.get(channelId);
						lastAction = cinfo.getLatestActionAt();
						// Uses integer division into seconds. With an interval of 60, an idle time
						// of 60,999 ms gives 60 and the client is kept; 61,000 ms gives 61 and it
						// is evicted.
						if (((now - lastAction) / 1000) > GlobalVar.ACTIVE_CLIENT_CHECK_INTERVAL) {
							LOGGER.info("Remove active channel: had not active " + (now - lastAction) / 1000 + ", channelId: " + channelId + ", remoteAddr: " + cinfo.getChannel().remoteAddress());
							removeActiveChannel(channelId);
						}
					}
				} catch (Exception e) {
					ErrorOutput.log(e);
				}
			}
		}, GlobalVar.ACTIVE_CLIENT_CHECK_INTERVAL, GlobalVar.ACTIVE_CLIENT_CHECK_INTERVAL);
	}
	
	public void channelRead(ChannelHandlerContext ctx, Object msg) {
		Message message = (Message)msg;
		 
		// 验证消息是否合法
		if(message.getHeader() == null ||
				message.getHeader().getSessionID() == 0)
		{
			ctx.close();
		}else{
			long now = System.currentTimeMillis();
			int channelid = ctx.channel().hashCode();
			// Only channels added by a successful handshake are in the map; other valid messages
			// pass on without a timestamp update.
			ClientInfo cinfo = currentActiveClients.get(channelid);
			if (cinfo != null) {
				cinfo.setLatestActionAt(now);
			}
			ctx.fireChannelRead(msg);
		}
	}
	
	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		Channel channel = ctx.channel();
		if(channel != null){
			// This is a no-op when the entry is already gone, for example after eviction closed
			// the channel.
			removeActiveChannel(channel.hashCode());
		}
		ctx.fireChannelInactive();
	}
	
	public static boolean isActive(Integer channelId) {
		return currentActiveClients.containsKey(channelId);
	}

	public static long getSessionId(Integer channelId) {
		ClientInfo cinfo = currentActiveClients.get(channelId);
		// Returns 0 for an unknown channel, the same session value the handlers treat as invalid.
		return (cinfo != null? cinfo.getSessionid(): 0);
	}
	
	public static int activeChannelNum() {
		return currentActiveClients.size();
	}
	
	public static void addActiveChannel(ClientInfo cinfo) {
		currentActiveClients.put(cinfo.getChannelId(), cinfo);
	}
	
	public static void removeActiveChannel(Integer channelId) {
		// The entry is removed before anything else. A second call for the same id, such as the
		// channelInactive that the close below leads to, then finds nothing and returns.
		ClientInfo cinfo = currentActiveClients.remove(channelId);
		if (cinfo != null) {
			Channel channel = null;
			// Each cleanup step has its own try block, so a failure in one does not skip the
			// others.
			try {
				channel = cinfo.getChannel();
				if (channel != null) {
					channel.close();
				}
			} catch (Exception e) {
				if (channel != null) {
					ErrorOutput.log(channel.toString());
				}
				ErrorOutput.log(e);
			}
			
			try {
				ClientRegister.destroy(cinfo.getSessionid());
			} catch (Exception e) {
				ErrorOutput.log(e);
			}
			
			try {
				KafkaConsumerRegister.destroy(channel);
			} catch (Exception e) {
				ErrorOutput.log(e);
			}
		}
	}
}
