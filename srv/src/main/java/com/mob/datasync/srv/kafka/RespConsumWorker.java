/*
 * Runs as the thread that drains one Kafka consumer and pushes each record to a client. The loop
 * takes records from its SimpleKafkaConsumer, parses each one as an Oplog and hands it to write.
 * write picks a registered channel in round-robin order, sends the record as a REQ_SEND_DATA
 * message and waits for the write to finish. KafkaConsumerRegister adds and removes channels, and
 * channelIds holds one hash code per channel so that a channel is not listed twice.
 */
package com.mob.datasync.srv.kafka;

import com.lamfire.code.PUID;
import com.lamfire.json.JSON;
import com.lamfire.logger.Logger;
import com.lamfire.utils.Threads;
import com.mob.datasync.core.entity.Header;
import com.mob.datasync.core.entity.Message;
import com.mob.datasync.core.entity.Oplog;
import com.mob.datasync.core.utils.ErrorOutput;
import com.mob.datasync.core.utils.ProtocolCode;
import com.mob.datasync.core.utils.VersionGenner;
import com.mob.datasync.srv.handler.ChannelActiveHandler;

import io.netty.channel.Channel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kafka.message.MessageAndMetadata;

public class RespConsumWorker implements Runnable {
    private static Logger LOGGER = Logger.getLogger(RespConsumWorker.class);
    private SimpleKafkaConsumer consumer;
    private Set<Integer> channelIds = new HashSet<Integer>();
    private List<Channel> channels = new ArrayList<Channel>();
    /**
     * Round-robin cursor; only its value modulo the channel count is used.
     */
    private AtomicInteger counter = new AtomicInteger();
    private String workerName;

    public RespConsumWorker(SimpleKafkaConsumer consumer, String name){
        this.consumer = consumer;
        this.workerName = name;
    }

    @Override
    public void run() {
        // The loop has no stop flag; it ends only when the consumer's topic disappears from
        // TopicAdjust.
        while(true) {
            try{
                //list is empty
                if (channels.isEmpty()) {
                    Threads.sleep(3000);
                    continue;
                }
                //topic is illegal
                if(!TopicAdjust.exists(consumer.getTopic())){
                    // Ends the thread once the topic is no longer known; the worker is not removed
                    // from the register here.
                    return;
                }
                MessageAndMetadata<byte[], byte[]> messageAndMetadata = consumer.take();
                // take returns null when there is nothing to hand out or the iterator was reset,
                // so the loop simply tries again.
                if(messageAndMetadata == null){
                    continue;
                }
                String message = new String(messageAndMetadata.message());
                Oplog oplog = JSON.toJavaObject(message, Oplog.class);
                write(oplog);
            }catch (Exception e){
                ErrorOutput.log(e);
            }
        }
    }

    public void remove(Channel channel){
        try{
            // Membership is checked by hash code, so two channels with equal hash codes count as
            // one.
            if(!channelIds.contains(channel.hashCode())){
                return;
            }
            channelIds.remove(channel.hashCode());
            channels.remove(channel);
        }catch (Exception e){
            ErrorOutput.log(e);
        }
    }

    public void add(Channel channel){
        try{
            if(channelIds.contains(channel.hashCode())){
                return;
            }
            channelIds.add(channel.hashCode());
            channels.add(channel);
        }catch (Exception e){
            ErrorOutput.log(e);
        }
    }

    /**
     * Empties both lists and shuts down the consumer; the run loop itself is not stopped here.
     */
    public void shutdown(){
        try{
            channelIds.clear();
            channels.clear();
            consumer.shutdown();
        }catch (Exception e){
            ErrorOutput.log(e);
        }
    }

    public List<Channel> getChannels(){
        return channels;
    }

    private void write(Oplog oplog) {
        try {
            //list is empty
            if (channels.isEmpty()) {
                // Gives channels three seconds to register; if none have appeared by then, this
                // record is dropped.
                Threads.sleep(3000);
                if(channels.isEmpty()){
                    return;
                }
            }
            // floorMod keeps the index non-negative after the counter wraps past
            // Integer.MAX_VALUE. For example, counter 7 with 3 channels picks index 1.
            Channel channel = channels.get(Math.floorMod(counter.incrementAndGet(), channels.size()));
            if(channel == null){
                return;
            }
            // A channel that is dead, unwritable, closed or no longer active in
            // ChannelActiveHandler is removed, and the record is retried on the next channel. This
            // repeats until a usable channel is found or the list is empty.
            if(!channel.isActive() || !channel.isWritable() ||
                    !channel.isOpen() ||
                    !ChannelActiveHandler.isActive(channel.hashCode())){
                remove(channel);
                write(oplog);
                return;
            }
            Message message = new Message();
            Header header = new Header();
            header.setVersion(VersionGenner.gen((short) 1, (short) 1));
            header.setPriority((byte) 1);
            // The header carries the session id that ChannelActiveHandler holds for this channel's
            // hash code, and each message gets a fresh msgid.
            header.setSessionID(ChannelActiveHandler.getSessionId(channel.hashCode()));
            header.setType(ProtocolCode.REQ_SEND_DATA.getCodenum());
            Map<String, Object> attachs = new HashMap<String, Object>();
            attachs.put("msgid", PUID.puidAsString());
            header.setAttachment(attachs);
            message.setBody(JSON.toJSONString(oplog));
            message.setHeader(header);
            // sync blocks this worker until the write completes, so each worker sends its records
            // one at a time.
            channel.writeAndFlush(message).sync();
        } catch (Exception e) {
            ErrorOutput.log(e);
        }
    }
}
