/*
 * Answers each HEARTBEAT_PING with a HEARTBEAT_PONG built from the request and stops it there;
 * other messages are forwarded.
 */
package com.mob.datasync.srv.handler;

import com.lamfire.logger.Logger;
import com.mob.datasync.core.entity.Message;
import com.mob.datasync.core.utils.ProtocolCode;
import com.mob.datasync.srv.utils.MessageResponseGenner;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

public class HeartBeatRespHandler extends ChannelInboundHandlerAdapter {
	private static Logger LOGGER = Logger.getLogger(HeartBeatRespHandler.class);
	
	public void channelRead(ChannelHandlerContext ctx, Object msg) {
		Message message = (Message)msg;
		 
		// 验证消息是否合法
		if(message.getHeader() == null ||
				message.getHeader().getSessionID() == 0 ||
				message.getHeader().getType() != ProtocolCode.HEARTBEAT_PING.getCodenum())
		{
			ctx.fireChannelRead(msg);
		} else {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Receive client heart beat messenge : --> " + message);
			}
			//构造心跳响应信息
			Message heartbeat = MessageResponseGenner.buildResponse(message, ProtocolCode.HEARTBEAT_PONG.getCodenum(), null);
			
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Send heart beat response messenge to client : --> " + heartbeat);
			}
			// The ping has already refreshed the client's activity time in ChannelActiveHandler,
			// which sits earlier in the pipeline. Regular pings therefore keep the channel from
			// idle eviction.
			ctx.writeAndFlush(heartbeat);
		}
	}
}
