/*
 * Sends a handshake request once the channel opens and watches the reads for the server's
 * handshake reply. The request's header takes its session id from the client when it is sent. On
 * reads, this handler only logs a matching reply and then passes every message on unchanged.
 */
package com.mob.datasync.cli.handler;

import com.lamfire.logger.Logger;
import com.mob.datasync.cli.DataSyncClient;
import com.mob.datasync.core.entity.Header;
import com.mob.datasync.core.entity.Message;
import com.mob.datasync.core.utils.ProtocolCode;
import com.mob.datasync.core.utils.VersionGenner;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

/**
 * Opens the session: it sends the handshake as soon as the channel becomes active.
 */
public class HandshakeReqHandler extends ChannelInboundHandlerAdapter {
	private static final Logger LOGGER = Logger.getLogger(HandshakeReqHandler.class);
	
	/**
	 * The client is read only for its session id, at the moment the request is built.
	 */
	private DataSyncClient client;
	public HandshakeReqHandler(DataSyncClient dataSyncClient){
		this.client = dataSyncClient;
	}

	/**
	 * This is the first message on the channel. It carries the client's session id.
	 */
	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		Message message = buildHandshakeReq();
		if(LOGGER.isDebugEnabled()){
			LOGGER.debug("handshake messenger --> " + message);
		}
		ctx.writeAndFlush(message);
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		// A non-Message object fails this cast with an exception, but null passes it and is
		// forwarded below.
		Message message = (Message) msg;
		// 如果是握手应答消息，需要判断是否认证成功
		if (message != null && message.getHeader() != null
				&& message.getHeader().getSessionID() != 0
				&& message.getHeader().getType() == ProtocolCode.REP_HANDSHAKE.getCodenum()) {
			if(LOGGER.isDebugEnabled()){
				LOGGER.debug("Handshake Ok!");
			}
		}
		// Forwarding is unconditional, so handlers after this one still see the handshake reply.
		ctx.fireChannelRead(msg);
	}


	/**
	 * 构造握手请求消息
	 * 
	 * @return
	 */
	private Message buildHandshakeReq() {
		Message message = new Message();
		Header header = new Header();
		header.setVersion(VersionGenner.gen((short) 1, (short) 1));
		header.setPriority((byte) 1);
		// A reply whose session id is 0 is not logged as a successful handshake.
		header.setSessionID(this.client.getSessionid());
		header.setType(ProtocolCode.REQ_HANDSHAKE.getCodenum());
		message.setHeader(header);
		return message;
	}

}
