/*
 * Screens raw bytes before decoding. Any read chunk whose UTF-8 text contains "HTTP" gets a fixed
 * greeting with the current time, and the connection is closed. Other chunks are passed on as a
 * copy.
 */
package com.mob.datasync.srv.handler;

import com.lamfire.logger.Logger;
import com.mob.datasync.core.utils.ErrorOutput;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

/**
 * 过滤网络扫描和非法请求
 * */
public class IllegalReqFilter extends ChannelInboundHandlerAdapter {
	private static Logger LOGGER = Logger.getLogger(IllegalReqFilter.class);
	
	private static final String HELLO = "Hello World!! Current Timestamp: ";
	
	public void channelRead(ChannelHandlerContext ctx, Object msg)
	{
		ByteBuf data = (ByteBuf)msg;
		// The copy is what gets forwarded, because readBytes consumes the original and the finally
		// block releases it.
		msg = data.copy();
		
		if (data.isReadable()) {
			try{
				byte[] req = new byte[data.readableBytes()];
				data.readBytes(req);
				String body = new String(req, "UTF-8");
				
				// 提供默认HTTP请求返回消息
				if (body.indexOf("HTTP") != -1) {
					ByteBuf resp= Unpooled.copiedBuffer((HELLO+System.currentTimeMillis()).getBytes());
					ctx.writeAndFlush(resp);
					ctx.close();
					((ByteBuf) msg).release();
					return;
				}
			}catch(Exception e){
				ErrorOutput.log(e);
			}finally{
				try {
					data.release();
				} catch (Exception e) {}
			}
		}
	 
		ctx.fireChannelRead(msg);
	}
}
