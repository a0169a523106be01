/*
 * Keeps one RespConsumWorker for each group id and topic pair and attaches client channels to it,
 * so records consumed from that topic are spread across the channels registered for it. register
 * creates the worker and its consumer thread the first time a pair is used, and the destroy
 * methods detach a channel from one or all workers. A timer started at class load shuts down and
 * removes workers that have no channels left. The same live worker map is also handed to a load
 * monitor.
 */
package com.mob.datasync.srv.kafka;

import com.lamfire.json.JSON;
import com.lamfire.logger.Logger;
import com.lamfire.utils.StringUtils;
import com.lamfire.utils.Threads;
import com.mob.datasync.core.utils.ErrorOutput;
import com.mob.datasync.core.utils.TimerUtils;
import com.mob.datasync.srv.conf.GlobalVar;
import com.mob.datasync.srv.monitor.RespConsumLoadMonitor;

import io.netty.channel.Channel;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class KafkaConsumerRegister {
    private static final Logger LOGGER = Logger.getLogger(KafkaConsumerRegister.class);
    /**
     * Serializes worker creation, so two channels registering the same pair at once cannot create
     * two consumers.
     */
    private static final Lock createWorkerLock = new ReentrantLock();
    /**
     * Keys are the group id and topic joined by workerKeyGen, e.g. group g and topic t give
     * "g#_#t".
     */
    private static final Map<String, RespConsumWorker> groupidTopicWorker = new ConcurrentHashMap<String, RespConsumWorker>();

    static{
        TimerUtils.schedule(new Runnable() {
            @Override
            public void run() {
                try{
                    // Works on a snapshot, so removing entries from the live map does not disturb
                    // the loop.
                    Map<String, RespConsumWorker> processMap = new HashMap<String, RespConsumWorker>();
                    processMap.putAll(groupidTopicWorker);
                    for(String key : processMap.keySet()){
                        RespConsumWorker worker= processMap.get(key);
                        // A worker whose channels have all been detached is removed from the map
                        // before it is shut down, so a later register for that pair builds a fresh
                        // worker.
                        if(worker != null && worker.getChannels().isEmpty()){
                            groupidTopicWorker.remove(key);
                            LOGGER.info("Worker channel is empty, start shutdown worker");
                            worker.shutdown();
                            LOGGER.info("Worker channel is empty, finished shutdown worker");
                        }
                    }
                }catch (Exception e){
                    ErrorOutput.log(e);
                }
            }
        }, GlobalVar.ACTIVE_CLIENT_CHECK_INTERVAL, GlobalVar.ACTIVE_CLIENT_CHECK_INTERVAL);

        // The monitor receives the live map itself, so it sees workers as they are added and
        // removed.
        new RespConsumLoadMonitor(groupidTopicWorker).execute();
    }

    public static void register(Channel channel, String groupid, Set<String> topics) {
        // Refuses the request and logs a dump of the inputs when the group id is empty, there are
        // no topics, or the channel is missing, inactive or not writable.
        if(StringUtils.isEmpty(groupid) || topics == null || topics.isEmpty() ||
                channel == null || !channel.isActive() || !channel.isWritable()){
            printErrorInfo(channel, groupid, topics);
            return;
        }
        initRegister(channel, groupid, topics);
    }

    /**
     * Detaches the channel only from the workers of the given topics, and pairs without a worker
     * are skipped. Workers are not stopped here; the timer does that once a worker's channel list
     * is empty.
     */
    public static void destroy(Channel channel, String groupid, Set<String> topics){
        RespConsumWorker worker;
        for(String topic: topics){
            String key = workerKeyGen(groupid, topic);
            worker = groupidTopicWorker.get(key);
            if(worker == null){
                continue;
            }else{
                worker.remove(channel);
            }
        }
    }

    /**
     * Detaches the channel from every worker, whatever the group or topic.
     */
    public static void destroy(Channel channel){
        RespConsumWorker worker = null;
        for(String key : groupidTopicWorker.keySet()){
            worker = groupidTopicWorker.get(key);
            if(worker == null){
                continue;
            }else{
                worker.remove(channel);
            }
        }
    }

    private static void initRegister(Channel channel, String groupid, Set<String> topics) {
        RespConsumWorker worker;
        String key;
        for(String topic : topics){
            key = workerKeyGen(groupid, topic);
            // Double-checked creation: the unlocked read serves the common case, and the second
            // read under the lock ensures only one worker is built per key.
            worker = groupidTopicWorker.get(key);
            if(worker == null){
                createWorkerLock.lock();
                try{
                    worker = groupidTopicWorker.get(key);
                    if(worker == null){
                        String workerName = "Thread-ConsumeWorker-"+key;
                        // The factory call gives this worker its own consumer for the group and
                        // topic.
                        worker = new RespConsumWorker(SimpleKafkaConsumerFactory.getInstance().getConsumer(groupid, topic), workerName);
                        groupidTopicWorker.put(key, worker);
                        // The registering channel is added before the thread starts, so the new
                        // worker's first loop finds a channel instead of sleeping.
                        worker.add(channel);
                        Threads.startup(worker,workerName);
                        LOGGER.info("Thread-ConsumeWorker-"+key+" Started!!");
                    }
                }catch (Exception e){
                    // A failure is logged and the loop moves on to the next topic.
                    ErrorOutput.log(e);
                }finally {
                    createWorkerLock.unlock();
                }
            }else{
                worker.add(channel);
            }
            LOGGER.info("Worker initRegiste Finished, key = " + key);
        }
    }

    private static void printErrorInfo(Channel channel, String groupid, Set<String> topics) {
        ErrorOutput.log(new StringBuilder().append("===========================================\n")
                .append("KafkaConsumerRegister Fail ==> ").append("\n")
                .append("Channel ==> isActive+ ").append(channel == null ? "NULL" : String.valueOf(channel.isActive()))
                .append("isWritable").append(channel == null ? "NULL" : String.valueOf(channel.isWritable())).append("\n")
                .append("groupid is ==> ").append(String.format("%s", groupid)).append("\n")
                .append("topics is ==> ").append(topics == null ? "NULL" : JSON.toJSONString(topics)).append("\n")
                .append("===========================================\n").toString());
    }

    private static String workerKeyGen(String groupid, String topic){
        return String.format("%s#_#%s", groupid, topic);
    }
}
