/*
 * Inbound pipeline stage that consumes the server's REP_SEND_DATA replies to oplogs the client
 * sent, logging a failure when the reply body does not report status 200. Messages of any other
 * type or without a session are passed on unchanged.
 */
package com.mob.datasync.cli.handler;

import com.lamfire.logger.Logger;
import com.mob.datasync.core.entity.Message;
import com.mob.datasync.core.utils.ErrorOutput;
import com.mob.datasync.core.utils.ProtocolCode;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

public class SendDataReqHandler extends ChannelInboundHandlerAdapter {
	private static Logger LOGGER = Logger.getLogger(SendDataReqHandler.class);

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) {
		Message message = (Message) msg;
		if (message != null && message.getHeader() != null && message.getHeader().getSessionID() != 0
				&& message.getHeader().getType() == ProtocolCode.REP_SEND_DATA.getCodenum()) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Receive server response oplog messenge : --> " + message);
			}
			String body = (String)message.getBody();
			
			// This is a plain substring test on the body string, so a body such as {"status":-100}
			// is logged as a failure while any body containing "200" anywhere counts as success.
			if(body.indexOf("200") == -1){
				ErrorOutput.log("oplog send fail, message ---> " + message );
				ErrorOutput.log("body ---> " + body );
			}
			
		} else {
			ctx.fireChannelRead(msg);
		}
	}

}
