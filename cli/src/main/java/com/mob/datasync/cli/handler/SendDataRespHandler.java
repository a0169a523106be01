/*
 * Handles oplogs pushed by the server: each REQ_SEND_DATA message body is parsed as JSON into an
 * Oplog, handed to the client's oplog consumer worker, and answered with a REP_SEND_DATA message
 * whose body is a JSON status. Other messages pass down the pipeline. The response reuses the
 * request's attachments and the client's session ID.
 */
package com.mob.datasync.cli.handler;

import com.lamfire.json.JSON;
import com.lamfire.logger.Logger;
import com.mob.datasync.cli.DataSyncClient;
import com.mob.datasync.core.entity.Header;
import com.mob.datasync.core.entity.Message;
import com.mob.datasync.core.entity.Oplog;
import com.mob.datasync.core.utils.ErrorOutput;
import com.mob.datasync.core.utils.ProtocolCode;
import com.mob.datasync.core.utils.VersionGenner;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class SendDataRespHandler extends ChannelInboundHandlerAdapter{
	/**
	 * Static, so the count is shared by every handler instance in the process, not kept per
	 * connection.
	 */
	private static final AtomicInteger READ_SIZE = new AtomicInteger();
	private static Logger LOGGER = Logger.getLogger(SendDataRespHandler.class);

	private DataSyncClient client;
	public SendDataRespHandler(DataSyncClient dataSyncClient){
		this.client = dataSyncClient;
	}
	
	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) {
		Message message = (Message) msg;
		if (message != null && message.getHeader() != null && message.getHeader().getSessionID() != 0
				&& message.getHeader().getType() == ProtocolCode.REQ_SEND_DATA.getCodenum()) {
			// Logs on every 2000th oplog received, e.g. at 2000, 4000, 6000.
			if(READ_SIZE.incrementAndGet() % 2000 == 0){
				LOGGER.debug("Receive server oplog size : --> " + READ_SIZE.get());
			}
			
			JSON res = new JSON();
			// Defaults to success; the catch block overwrites status and adds an error field.
			res.put("status", 200);
			
			// Read before the try so the same map is available to build the response even when
			// parsing fails.
			Map<String,Object> attachs = message.getHeader().getAttachment();
			try {
				String msgid = (String)attachs.get("msgid");


				String oplogstr = (String)message.getBody();

				Oplog oplog = JSON.toJavaObject(oplogstr, Oplog.class);
				// Handling is synchronous on the Netty event-loop thread, so a slow worker delays
				// both the acknowledgement and reading of later messages.
				client.getOplogConsumer().getWorker().handle(oplog);
			} catch (Exception e) {
				ErrorOutput.log(message.toString());
				ErrorOutput.log(e);
				res.put("status", -100);
				res.put("error", "message error");
			}
			// The acknowledgement is written once the oplog is handled, so it carries -100 when
			// parsing or the worker failed. The request's attachments are echoed back, msgid included.
			ctx.writeAndFlush(buildSendDataResponse(attachs,res.toJSONString()));
		} else {
			ctx.fireChannelRead(msg);
		}
	}
	
	/**
	 * Builds the REP_SEND_DATA reply that the server matches through the echoed attachments; the
	 * result string becomes the body verbatim.
	 */
	private Message buildSendDataResponse(Map<String,Object> attachs,String result) {
		Message message = new Message();
		Header header = new Header();
		header.setVersion(VersionGenner.gen((short) 1, (short) 1));
		header.setPriority((byte) 1);
		header.setSessionID(client.getSessionid());
		header.setType(ProtocolCode.REP_SEND_DATA.getCodenum());
		header.setAttachment(attachs);
		message.setHeader(header);
		message.setBody(result);

		return message;
	}

}
