/*
 * Deprecated task that retries oplogs that got no response. Each run takes the whole pending map
 * and installs an empty one in its place. It puts back entries less than five minutes old and
 * republishes older ones to Kafka, using the oplog's own datetime. Sync data goes to the topic
 * with the sync prefix. Resent entries are no longer tracked.
 */
package com.mob.datasync.srv.utils;

import com.lamfire.json.JSON;
import com.mob.datasync.core.entity.Oplog;
import com.mob.datasync.core.utils.ErrorOutput;
import com.mob.datasync.srv.conf.GlobalVar;
import com.mob.datasync.srv.kafka.SimpleKafkaProducer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Deprecated
final class UnreceivedOplogResender implements Runnable{

	@Override
	public void run() {
		ConsumMessageHolder.getLogger().info("UnReceive oplog resp size: " + ConsumMessageHolder.getMessageOpts().size());
		try{
			Map<String,ConsumMessageHolder.MessageOpts> processMap = ConsumMessageHolder.getMessageOpts();
			// Entries added from now on land in the new map, so the loop below works only on the
			// snapshot it took.
			ConsumMessageHolder.setMessageOpts(new ConcurrentHashMap<String,ConsumMessageHolder.MessageOpts>());
			long now = System.currentTimeMillis();
			ConsumMessageHolder.MessageOpts opts = null;
			Oplog oplog = null;
			for(String msgid : processMap.keySet()){
				opts = processMap.get(msgid);
				if(opts == null){
					continue;
				}
				oplog = opts.getOplog();
				// For example, an entry created 4 minutes ago gives 240000 < 300000 and is kept.
				// One created 6 minutes ago is resent.
				if(now - opts.getCreateat() < 5*60*1000 ){
					//5分钟内的oplog要继续缓存
					ConsumMessageHolder.getMessageOpts().put(msgid, opts);
					continue;
				}
				
				//超过5分钟的oplog重新投递
				if(opts.isSyncData()){
					SimpleKafkaProducer.getInstance().put(GlobalVar.SYNC_MSG_PREFIX+oplog.getTopic(), oplog.getDatetime(), JSON.toJSONString(oplog));
				}else{
					SimpleKafkaProducer.getInstance().put(oplog.getTopic(), oplog.getDatetime(), JSON.toJSONString(oplog));
				}
			}
		}catch(Exception e){
			ErrorOutput.log(e);
		}
	}

}
