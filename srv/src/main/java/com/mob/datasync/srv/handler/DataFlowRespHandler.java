/*
 * Handles a client's data-flow request. It reads the identity from the header attachments and
 * keeps only the requested topics that TopicAdjust knows. It then opens or closes Kafka
 * consumption for that channel and group through KafkaConsumerRegister. Every request of this type
 * gets a REP_DATAFLOW reply with a JSON status; other messages go on down the pipeline.
 */
package com.mob.datasync.srv.handler;

import com.lamfire.json.JSON;
import com.lamfire.logger.Logger;
import com.mob.datasync.core.entity.DataFlowIdentity;
import com.mob.datasync.core.entity.Message;
import com.mob.datasync.core.utils.ErrorOutput;
import com.mob.datasync.core.utils.ProtocolCode;
import com.mob.datasync.srv.kafka.KafkaConsumerRegister;
import com.mob.datasync.srv.kafka.TopicAdjust;
import com.mob.datasync.srv.utils.MessageResponseGenner;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DataFlowRespHandler extends ChannelInboundHandlerAdapter {
	private static Logger LOGGER = Logger.getLogger(DataFlowRespHandler.class);
	
	public void channelRead(ChannelHandlerContext ctx, Object msg)
	{
		Message message = (Message)msg;
		 
		// 验证消息是否合法
		if(message.getHeader() == null ||
				message.getHeader().getSessionID() == 0 ||
				message.getHeader().getType() != ProtocolCode.REQ_DATAFLOW.getCodenum())
		{
			ctx.fireChannelRead(msg);
		} else {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Receive client req dataflow messenge : --> " + message);
			}
			//构造响应信息
			Message resp;
			JSON res = new JSON();
			res.put("status", 200);
			
			DataFlowIdentity identity = null;
			try {
				Map<String, Object> attachs = message.getHeader().getAttachment();
				// Round-trips the attachment map through JSON to bind it to DataFlowIdentity. A
				// failure leaves identity null, which yields status -100.
				identity = JSON.toJavaObject(JSON.toJSONString(attachs), DataFlowIdentity.class);
			} catch (Exception e) {
				ErrorOutput.log(message.toString());
				ErrorOutput.log(e);
			}
			
			if (identity == null) {
				res.put("status", -100);
				res.put("error", "identity info error");
			} else {
				boolean isClient = (identity.getIdentity() == 1);
				// Only operationType 1 opens the flow; any other value closes it.
				boolean isOpenFlow = (identity.getOperationType() == 1);
				try {
					Set<String> legalTopic = new HashSet<String>();
					JSON body = JSON.fromJSONString((String) message.getBody());
					String groupid = (String) body.get("groupid");
					String topics = (String) body.get("topics");
					// topics is a comma-separated list. For example, "a,b,x" where no topic x
					// exists gives legal_topics [a, b]. A missing topics key throws and becomes
					// status -100.
					for (String topic: topics.split(",")) {
						if (TopicAdjust.exists(topic)){
							legalTopic.add(topic);
						}
					}
					// If registration below throws, the reply still carries groupid and
					// legal_topics alongside status -100.
					res.put("groupid", groupid);
					res.put("legal_topics", legalTopic);
					
					if (isOpenFlow) {
						KafkaConsumerRegister.register(ctx.channel(), groupid, legalTopic);
					} else {
						KafkaConsumerRegister.destroy(ctx.channel(), groupid, legalTopic);
					}
					
					LOGGER.info(ctx.channel().remoteAddress() + ", channelId: " + ctx.channel().hashCode() + 
							", groupid: " + groupid + " consume ==> " + JSON.toJSONString(legalTopic) + ", isClient ==> " + isClient + ", isOpenFlow ==> " + isOpenFlow);
				} catch (Exception e) {
					ErrorOutput.log(e);
					res.put("status", -100);
					res.put("error", "body json format process error");
				}
			}
			// Built after both branches, so each request of this type gets exactly one reply.
			resp = MessageResponseGenner.buildResponse(message, ProtocolCode.REP_DATAFLOW.getCodenum(), res.toJSONString());
			
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Send dataflow response messenge to client : --> " + resp);
			}
			ctx.writeAndFlush(resp);
		}
	}
}
