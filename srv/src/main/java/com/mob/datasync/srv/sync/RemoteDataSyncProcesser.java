/*
 * Starts syncing from remote datasync servers. It builds one DataSyncClient per entry in the
 * remote server config and attaches a RemoteServerSyncOplogConsumer to each. Only after all
 * clients exist does it start each consumer, with a worker that republishes every received oplog
 * to Kafka. Setup failures are logged and rethrown.
 */
package com.mob.datasync.srv.sync;

import com.lamfire.json.JSON;
import com.lamfire.logger.Logger;
import com.mob.datasync.cli.DataSyncClient;
import com.mob.datasync.cli.DataSyncClientConfig;
import com.mob.datasync.cli.DataSyncClientFactory;
import com.mob.datasync.cli.handler.processor.OplogProcessWorker;
import com.mob.datasync.core.entity.Oplog;
import com.mob.datasync.core.utils.ErrorOutput;
import com.mob.datasync.srv.kafka.SimpleKafkaProducer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RemoteDataSyncProcesser implements Runnable{

	private static final Logger LOGGER = Logger.getLogger(RemoteDataSyncProcesser.class);

	@Override
	public void run() {
		
		try {
			RemoteServersDataSyncConf remoteDataSyncConfig = RemoteServersDataSyncConf.build();
			List<DataSyncClient> dataSyncClients = new ArrayList<DataSyncClient>();
			Map<String, DataSyncClientConfig> clientConfigMap = remoteDataSyncConfig.getCliConfigs();
			// With no configured servers nothing is started, though the startup line below is
			// still printed.
			if(clientConfigMap.size() > 0){
				for (DataSyncClientConfig config : clientConfigMap.values()) {
					DataSyncClient client = DataSyncClientFactory.getInstance(config);
					client.setOplogConsumer(new RemoteServerSyncOplogConsumer(client));
					dataSyncClients.add(client);
				}
				
				for(DataSyncClient client : dataSyncClients){
					client.getOplogConsumer().startup(new OplogProcessWorker() {
						@Override
						public void handle(Oplog oplog) {
							try{
								// The Kafka record is stamped with the time of receipt, not the
								// oplog's own datetime.
								SimpleKafkaProducer.getInstance().put(oplog.getTopic(), System.currentTimeMillis(), JSON.toJSONString(oplog));
								if(LOGGER.isDebugEnabled()){
									LOGGER.debug("remote sync data ---> "+JSON.toJSONString(oplog));
								}
							}catch(Exception e){
								// The failed oplog is logged as JSON first so its payload is kept.
								// Serializing it can throw too, hence the nested try.
								try {
									ErrorOutput.log(JSON.toJSONString(oplog));
								} catch (Exception e1) {
									ErrorOutput.log(e1);
								}
								ErrorOutput.log(e);
							}
						}
					});
				}
			}
			System.out.println("Remote Server Data Sync StartUp!!!");
		} catch (Exception e) {
			ErrorOutput.log(e);
			// Rethrowing makes the failure visible to whatever runs this Runnable, instead of
			// leaving it half started.
			throw new RuntimeException(e);
		}
	}

}
