/*
 * Accepts handshakes while the number of registered clients is below MAXCONN. For each accepted
 * handshake it records a ClientInfo in ClientRegister under the session id and in
 * ChannelActiveHandler under the channel hash, then replies with REP_HANDSHAKE. Over the limit,
 * the connection is closed without a reply. Other message types are forwarded.
 */
package com.mob.datasync.srv.handler;

import com.lamfire.logger.Logger;
import com.mob.datasync.core.entity.Message;
import com.mob.datasync.core.utils.ProtocolCode;
import com.mob.datasync.srv.conf.GlobalVar;
import com.mob.datasync.srv.utils.ClientRegister;
import com.mob.datasync.srv.utils.MessageResponseGenner;
import com.mob.datasync.srv.zookeeper.entity.ClientInfo;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

public class HandshakeRespHandler extends ChannelInboundHandlerAdapter {
	private static final Logger LOGGER = Logger.getLogger(HandshakeRespHandler.class);

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		Message message = (Message) msg;
		if(message.getHeader() == null ||
				message.getHeader().getSessionID() == 0 ||
				message.getHeader().getType() != ProtocolCode.REQ_HANDSHAKE.getCodenum())
		{
			ctx.fireChannelRead(msg);
		} else {
			Message resp = null;
			
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("receive client handshake --> " + message);
			}
			
			// The comparison is strict. With MAXCONN 100 and 99 clients active, a handshake is
			// accepted and the count becomes 100; the next handshake is refused.
			if (GlobalVar.MAXCONN > ChannelActiveHandler.activeChannelNum()) {
				resp = MessageResponseGenner.buildResponse(message, ProtocolCode.REP_HANDSHAKE.getCodenum(), null);
				long now = System.currentTimeMillis();
				
				// init
				ClientInfo cinfo = new ClientInfo();
				Channel channel = ctx.channel();
				cinfo.setChannel(channel);
				cinfo.setChannelId(channel.hashCode());
				cinfo.setRegisterAt(now);
				cinfo.setLatestActionAt(now);
				cinfo.setSessionid(message.getHeader().getSessionID());
				// Registration happens before the reply is written, so the client is already
				// tracked by the time it can act on the response.
				ClientRegister.register(cinfo.getSessionid(), cinfo);
				
				ChannelActiveHandler.addActiveChannel(cinfo);
				ctx.writeAndFlush(resp);
				String remoteAddr = ctx.channel().remoteAddress().toString();
				LOGGER.info("Client Handshake Success ----> remoteAddr: " + remoteAddr + ", localAddr: " + ctx.channel().localAddress());
			} else {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("refused client connect --> " + message);
				}
				
				// 超过最大连接数限制, 关闭连接
				ctx.close();
			}
		}
	}
}
