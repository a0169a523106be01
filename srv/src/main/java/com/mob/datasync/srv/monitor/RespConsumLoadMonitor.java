package com.mob.datasync.srv.monitor;

import com.lamfire.logger.Logger;
import com.mob.datasync.core.utils.ErrorOutput;
import com.mob.datasync.core.utils.TimerUtils;
import com.mob.datasync.srv.conf.GlobalVar;
import com.mob.datasync.srv.handler.ChannelActiveHandler;
import com.mob.datasync.srv.kafka.RespConsumWorker;
import com.mob.datasync.srv.utils.HealthLogOutput;
import com.mob.datasync.srv.utils.HostnameUtils;
import com.mob.datasync.srv.zookeeper.ZookeeperUtils;

import io.netty.channel.Channel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Periodically checks whether this host owns more than its share of partitions for each consumer
 * group and topic it serves, and sheds load when it does. Each run copies the worker map given to
 * the constructor, which its owner can keep changing. For each "groupid#_#topic" key it reads that
 * topic's partition owner nodes in ZooKeeper and counts those held by this host. It then compares
 * the count with a limit based on the number of registered server nodes. If the count is over the
 * limit, it removes one of the worker's channels from the active set.
 */
public class RespConsumLoadMonitor {

	private static final Logger LOGGER = Logger.getLogger(RespConsumLoadMonitor.class);
	private Map<String,RespConsumWorker> groupidTopicWorker;
	
	public RespConsumLoadMonitor(Map<String,RespConsumWorker> groupidTopicWorker){
		this.groupidTopicWorker = groupidTopicWorker;
	}
	
	public void execute(){
		
		TimerUtils.schedule(new Runnable(){
			@Override
			public void run() {
				HealthLogOutput.log("RespConsumLoadMonitor Start");
				try{
					// An empty map ends the run at once, but the finally block still logs
					// "Finished".
					if(groupidTopicWorker.isEmpty()){
						return;
					}
					//浅拷贝,属于弱一致性的迭代器  
					Map<String,RespConsumWorker> monitorTargets = new HashMap<String,RespConsumWorker>();
					monitorTargets.putAll(groupidTopicWorker);
					
					RespConsumWorker consumWorker = null;
					String groupid =null;
					String topic =null;
					for(String groupidTopic : monitorTargets.keySet()){
						// Each entry has its own try, so one failing group or topic is logged and
						// the loop moves on to the next key.
						try{
							consumWorker = monitorTargets.get(groupidTopic);
							// Keys have the form "groupid#_#topic". A key without the separator
							// throws on splitFields[1], and the inner catch logs it.
							String[] splitFields = groupidTopic.split("#_#");
							groupid = splitFields[0];
							topic = splitFields[1];
							
							// Each child of this owners node is counted below as one partition of
							// the topic.
							String ownerPath = "/consumers/"+groupid+"/owners/" + topic;
							List<String> owners = ZookeeperUtils.listNodes(ownerPath);
							if(owners == null || owners.isEmpty()){
								continue;
							}
							
							int partitionNum = owners.size();
							int myselfOwnerNum = 0;
							String hostname = HostnameUtils.getHostName();
							String ownerData = null;
							for (String owner : owners) {
								ownerData = ZookeeperUtils.readData(ownerPath+"/"+owner);
								// Counts every owner whose consumer id, "groupid_hostname-...",
								// names this host.
								if(ownerData.indexOf("_" + hostname + "-") != -1){
									myselfOwnerNum++;
								}
							}
							// A host that owns no partition of this topic has nothing to shed.
							if(myselfOwnerNum <=0){
								continue;
							}
							
							// Every child under the server root counts as one running datasync
							// server.
							int datasyncServerNum = ZookeeperUtils.listNodes(GlobalVar.MOB_DATASYNC_SERVER_ZOOKEEPER_ROOT_PATH).size();
							// The limit is twice the even share, with a floor of 2. For example,
							// 10 partitions and 3 servers give 20/3 = 6, 10 partitions and 8
							// servers give 2, and 3 partitions and 4 servers give 1, which is
							// raised to 2.
							int loadLimit = partitionNum*2/datasyncServerNum<2?2:partitionNum*2/datasyncServerNum;
							if(myselfOwnerNum > loadLimit){
								// Only the first channel is dropped per run, so a host over its
								// limit sheds one channel each time the timer fires.
								List<Channel> channelList = consumWorker.getChannels();
								if(!channelList.isEmpty()){
									//移除certificated channel,等待根据权重重连
									ChannelActiveHandler.removeActiveChannel(channelList.get(0).hashCode());
								}
								HealthLogOutput.log("RespConsumLoadMonitor close channel, myselfOwnerNum ==> " + myselfOwnerNum 
										+ ", datasynServerNum ==> " + datasyncServerNum + ", partitionNum ==> " + partitionNum 
										+", loadLimit ==>" + loadLimit +", topic:" + topic + ", groupid:" + groupid);
							}
						}catch(Exception e){
							ErrorOutput.log(e);
						}
					}
				}catch(Exception e){
					ErrorOutput.log(e);
				}finally{
					HealthLogOutput.log("RespConsumLoadMonitor Finished");
				}
			}
		}, 1200L, 1200L);
	}
}
