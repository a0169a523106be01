/*
 * Drives the client heartbeat: when the server's handshake reply with a non-zero session arrives,
 * a self-rescheduling task starts sending HEARTBEAT_PING messages through the client. Server
 * HEARTBEAT_PONG replies are logged and consumed, while other messages pass down the pipeline. The
 * task keeps rescheduling itself until either the channel goes inactive or the client reports a
 * close through the registered ChannelEvent, both of which clear the shared isChannelActive flag.
 */
package com.mob.datasync.cli.handler;

import com.lamfire.logger.Logger;
import com.mob.datasync.cli.DataSyncClient;
import com.mob.datasync.cli.event.ChannelEvent;
import com.mob.datasync.core.entity.Header;
import com.mob.datasync.core.entity.Message;
import com.mob.datasync.core.utils.ErrorOutput;
import com.mob.datasync.core.utils.ProtocolCode;
import com.mob.datasync.core.utils.TimerUtils;
import com.mob.datasync.core.utils.VersionGenner;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

public class HeartBeatReqHandler extends ChannelInboundHandlerAdapter implements ChannelEvent {
	private static Logger LOGGER = Logger.getLogger(HeartBeatReqHandler.class);
	private DataSyncClient client;
	private HeartBeatTask heartBeatTask;
	/**
	 * Read by the timer task and written by Netty and the client close callback; once false it is
	 * never set back to true, so heartbeats cannot resume on this instance.
	 */
	private boolean isChannelActive = true;

	public HeartBeatReqHandler(DataSyncClient dataSyncClient) {
		this.client = dataSyncClient;
		// Registration lets the client call channelCloseHandler, which stops the heartbeat chain
		// without a Netty inactive event.
		this.client.registerChannelEvent(this);
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) {
		Message message = (Message) msg;
		// 握手成功，主动发送心跳消息
		if (message != null && message.getHeader() != null && message.getHeader().getSessionID() != 0
				&& message.getHeader().getType() == ProtocolCode.REP_HANDSHAKE.getCodenum()) {
			// A later handshake reply does not start a second task, so one chain of heartbeats
			// runs per handler.
			if (this.heartBeatTask == null) {
				this.heartBeatTask = new HeartBeatTask();
				TimerUtils.schedule(heartBeatTask, 10);
			}
		} else if (message != null && message.getHeader() != null && message.getHeader().getSessionID() != 0
				&& message.getHeader().getType() == ProtocolCode.HEARTBEAT_PONG.getCodenum()) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Receive server response heartbeat : --> " + message);
			}
		} else {
			ctx.fireChannelRead(msg);
		}
	}
	
	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		this.isChannelActive = false;
		super.channelInactive(ctx);
	}
	
	@Override
	public void channelCloseHandler() {
		this.isChannelActive = false;
	}

	private class HeartBeatTask implements Runnable {

		@Override
		public void run() {
			Message heartBeat = buildHeartBeat();
			// The ping is built even when inactive, but nothing is sent and the task is not
			// rescheduled, which ends the chain.
			if (isChannelActive) {
				try {
					client.writeAndFlush(heartBeat);
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Client send heartbeat : --> " + heartBeat + ", channelid: "
								+ client.getChannelId());
					}
				} catch (Exception e) {
					ErrorOutput.log(e);
				}
				TimerUtils.schedule(heartBeatTask, 10);
			}
		}

		private Message buildHeartBeat() {
			Message message = new Message();
			Header header = new Header();
			// Each ping carries the client's current session ID, read when built, with no body.
			header.setVersion(VersionGenner.gen((short) 1, (short) 1));
			header.setPriority((byte) 1);
			header.setSessionID(client.getSessionid());
			header.setType(ProtocolCode.HEARTBEAT_PING.getCodenum());
			message.setHeader(header);
			return message;
		}

	}

}
