/*
 * Inbound pipeline stage that consumes the server's dataflow replies and only logs them, passing
 * every other message to the next handler.
 */
package com.mob.datasync.cli.handler;

import com.lamfire.logger.Logger;
import com.mob.datasync.core.entity.Message;
import com.mob.datasync.core.utils.ProtocolCode;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

public class DataFlowReqHandler extends ChannelInboundHandlerAdapter {
	private static Logger LOGGER = Logger.getLogger(DataFlowReqHandler.class);

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) {
		Message message = (Message) msg;
		// A message is forwarded when it has no header, a session ID of 0, or any type other than
		// REP_DATAFLOW; a matching reply stops here and is not propagated.
		if (message.getHeader() == null || message.getHeader().getSessionID() == 0
				|| message.getHeader().getType() != ProtocolCode.REP_DATAFLOW.getCodenum()) {
			ctx.fireChannelRead(msg);
		} else {
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("Receive server resp dataflow messenge : --> " + message);
			}
		}
	}

}
