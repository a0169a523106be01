/*
 * Handles client requests that carry an oplog to publish. A message whose header has a non-zero
 * session id and the REQ_SEND_DATA type is parsed, checked against the known topics and queued on
 * the Kafka producer; any other message goes on to the next handler. Each handled request gets one
 * REP_SEND_DATA reply whose JSON body holds a status: 200 on success, or -100 with an error text.
 */
package com.mob.datasync.srv.handler;

import com.lamfire.json.JSON;
import com.lamfire.logger.Logger;
import com.mob.datasync.core.entity.Message;
import com.mob.datasync.core.entity.Oplog;
import com.mob.datasync.core.utils.ErrorOutput;
import com.mob.datasync.core.utils.ProtocolCode;
import com.mob.datasync.srv.conf.GlobalVar;
import com.mob.datasync.srv.kafka.SimpleKafkaProducer;
import com.mob.datasync.srv.kafka.TopicAdjust;
import com.mob.datasync.srv.utils.MessageResponseGenner;
import com.mob.datasync.srv.utils.OpLogOutput;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.Map;

public class SendDataRespHandler extends ChannelInboundHandlerAdapter {
    private static Logger LOGGER = Logger.getLogger(SendDataRespHandler.class);
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg){
        Message message = (Message) msg;
        // Anything that is not a data-send request with a live session continues down the pipeline
        // untouched, so later handlers still see it.
        if (message.getHeader() == null || message.getHeader().getSessionID() == 0L
        		|| message.getHeader().getType() != ProtocolCode.REQ_SEND_DATA.getCodenum()){
            ctx.fireChannelRead(msg);
            return;
        }
       if(LOGGER.isDebugEnabled()){
    	   LOGGER.debug("Receive client oplog messenge : --> " + message);
       }
        JSON res = new JSON();
        // The status starts at 200 and is overwritten only by the illegal-topic branch or the
        // exception branch below.
        res.put("status", 200);
        try{
            Map<String, Object> attachs = message.getHeader().getAttachment();
            String msgid = (String) attachs.get("msgid");
            String oplogstr = (String) message.getBody();
            OpLogOutput.log(oplogstr);
            Oplog oplog = JSON.toJavaObject(oplogstr, Oplog.class);
            // The client names a bare topic and the prefix maps it to the Kafka topic, e.g. topic
            // "a" becomes SYNC_MSG_PREFIX + "a"; only topics listed by TopicAdjust are accepted.
            String targetTopic = GlobalVar.SYNC_MSG_PREFIX + oplog.getTopic();
            if (!TopicAdjust.exists(targetTopic)) {
                res.put("status", -100);
                res.put("error", "illegal topic ==> " + oplog.getTopic());
            } else {
                // The record key is the receive time in milliseconds, and the value is the oplog
                // re-serialized from the parsed object, not the raw body.
                SimpleKafkaProducer.getInstance().put(targetTopic, System.currentTimeMillis(), JSON.toJSONString(oplog));
            }
        }catch (Exception e){
            ErrorOutput.log(message.toString());
            ErrorOutput.log(e);
            // Any failure, such as a missing attachment map, a non-String body or unparsable JSON,
            // still yields a reply, with status -100.
            res.put("status", -100);
            res.put("error", "message error");
        }
        // The reply is built from the request message, so it answers that request; it is sent on
        // both the success path and the error path.
        Message resp = MessageResponseGenner.buildResponse(message, ProtocolCode.REP_SEND_DATA.getCodenum(), res.toJSONString());
        if(LOGGER.isDebugEnabled()){
        	LOGGER.debug("Send oplog response messenge to client : --> " + resp);
        }
        ctx.writeAndFlush(resp);
    }

}
