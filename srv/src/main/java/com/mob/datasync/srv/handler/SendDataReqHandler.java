/*
 * Consumes client messages of type REP_SEND_DATA and logs those whose body does not report
 * success. Nothing is forwarded or written back for them.
 */
package com.mob.datasync.srv.handler;

import com.lamfire.json.JSON;
import com.lamfire.logger.Logger;
import com.mob.datasync.core.entity.Message;
import com.mob.datasync.core.utils.ErrorOutput;
import com.mob.datasync.core.utils.ProtocolCode;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

public class SendDataReqHandler extends ChannelInboundHandlerAdapter {
	private static Logger LOGGER = Logger.getLogger(SendDataReqHandler.class);
	
	public void channelRead(ChannelHandlerContext ctx, Object msg)
	{
		Message message = (Message)msg;
		 
		// 验证消息是否合法
		if(message.getHeader() == null ||
				message.getHeader().getSessionID() == 0 ||
				message.getHeader().getType() != ProtocolCode.REP_SEND_DATA.getCodenum())
		{
			ctx.fireChannelRead(msg);
		} else {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Receive client oplogresp messenge : --> " + message);
			}
			//构造响应信息
			JSON res = new JSON();
			res.put("status", 200);
			try {
				// A non-String body throws ClassCastException and a null body throws
				// NullPointerException; both are caught and logged.
				String body = (String)message.getBody();
				// This is a plain substring test, so any body containing "200", such as
				// {"status":200}, counts as success.
				if (body.indexOf("200") == -1) {
					ErrorOutput.log("oplog send fail, message ---> " + message);
				}
			} catch (Exception e) {
				ErrorOutput.log(message.toString());
				ErrorOutput.log(e);
				res.put("status", -100);
				res.put("error", "message error");
			}
		}
	}
}
