package com.mob.datasync.cli.example;

import com.lamfire.json.JSON;
import com.lamfire.utils.Threads;
import com.mob.datasync.cli.DataSyncClient;
import com.mob.datasync.cli.DataSyncClientFactory;
import com.mob.datasync.cli.handler.processor.OplogProcessWorker;
import com.mob.datasync.core.entity.Oplog;

/**
 * Consumes the topics named in datasync-cli.properties, printing every oplog it receives, and puts
 * one oplog a second on each topic given on the command line.
 */
public class ClientExample {

	public static void main(String[] args) throws Exception {
		DataSyncClient client = DataSyncClientFactory.getInstance();
		client.getOplogConsumer().startup(new OplogProcessWorker() {
			@Override
			public void handle(Oplog oplog) {
				System.out.println("received: " + JSON.toJSONString(oplog));
			}
		});
		while (true) {
			for (String topic : args) {
				Oplog oplog = new Oplog();
				oplog.setTopic(topic);
				oplog.setDatetime(System.currentTimeMillis());
				client.getOplogProducer().put(oplog);
				System.out.println("put: " + JSON.toJSONString(oplog));
			}
			Threads.sleep(1000);
		}
	}
}
