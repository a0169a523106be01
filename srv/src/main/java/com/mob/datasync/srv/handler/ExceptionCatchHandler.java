/*
 * Ends tracking of connections whose exception message reports a closed, reset or aborted
 * connection. Every other exception, including one with no message, goes to the default handling.
 */
package com.mob.datasync.srv.handler;

import com.lamfire.logger.Logger;

import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;

public class ExceptionCatchHandler extends ChannelHandlerAdapter {
	private static final Logger LOGGER = Logger.getLogger(ExceptionCatchHandler.class);

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		String exceptionMsg = cause.getMessage();
		if (exceptionMsg == null){
			super.exceptionCaught(ctx, cause);
			return;
		}
		
		// Lowercasing lets "Connection reset by peer" match. The Chinese keyword pairs (close plus
		// connection, abort plus connection) are unaffected by it.
		exceptionMsg = exceptionMsg.toLowerCase();
		if(
			(exceptionMsg.indexOf("关闭") != -1 && exceptionMsg.indexOf("连接") != -1) ||
			(exceptionMsg.indexOf("connection") != -1 && (exceptionMsg.indexOf("reset") != -1 || exceptionMsg.indexOf("close") != -1)) ||
			(exceptionMsg.indexOf("中止") != -1 && exceptionMsg.indexOf("连接") != -1)
		){
			Integer channelId = ctx.channel().hashCode();
			if (ChannelActiveHandler.isActive(channelId)) {
				LOGGER.info("===============================\n\n\n\n");
				LOGGER.info(exceptionMsg);
				LOGGER.info("Remove active channel: Invalid  channelId: " + channelId + ", remoteAddr: " + ctx.channel().remoteAddress());
				LOGGER.info("\n\n\n\n===============================");
			}
			// Called even when the channel is not tracked; removeActiveChannel then does nothing.
			ChannelActiveHandler.removeActiveChannel(channelId);
		}else{
			super.exceptionCaught(ctx, cause);
		}
	}
}
