/*
 * Subscribes the client to its configured group and topics, and keeps the worker passed to startup
 * for getWorker. startup and stop toggle the isConsuming flag and send a data-flow request with
 * operation type 1 or 0. A repeated call in the same state sends nothing. The client reads
 * isConsuming on every reconnect and sends the type 1 request again then.
 */
package com.mob.datasync.cli;

import com.lamfire.json.JSON;
import com.mob.datasync.cli.handler.processor.OplogProcessWorker;
import com.mob.datasync.core.entity.DataFlowIdentity;
import com.mob.datasync.core.entity.Header;
import com.mob.datasync.core.entity.Message;
import com.mob.datasync.core.utils.ProtocolCode;
import com.mob.datasync.core.utils.VersionGenner;

public class OplogConsumer{
	protected DataSyncClient client;
	protected OplogProcessWorker opWorker;
	protected boolean isConsuming = false;
	   
	protected OplogConsumer(DataSyncClient client){
		this.client = client;
	}

	public void startup(OplogProcessWorker worker) throws Exception {
		if (isConsuming) {
			return;
		}
		// The flag is set before sending, so even when the write is skipped for a reconnect, the
		// subscription still goes out once the new channel is up.
		this.isConsuming = true;
		this.opWorker = worker;
	    //开始訂閱
	    client.writeAndFlush(buildDataFlowReq(1));
	}

	public void stop() throws Exception {
		if (!isConsuming) {
			return;
		}
		this.isConsuming = false;
		//停止訂閱
		client.writeAndFlush(buildDataFlowReq(0));
	}

	/**
	 * Builds a REQ_DATAFLOW message whose header attachment is a DataFlowIdentity with identity 1
	 * and the given operation type, and whose body is a JSON object of groupid and topics. The
	 * session id is read at build time, so a message built after a reconnect carries the new id.
	 */
	protected Message buildDataFlowReq(int optype) {
		Message message = new Message();
		Header header = new Header();
		header.setVersion(VersionGenner.gen((short) 1, (short) 1));
		header.setPriority((byte) 1);
		header.setSessionID(client.getSessionid());
		header.setType(ProtocolCode.REQ_DATAFLOW.getCodenum());

		DataFlowIdentity identity = new DataFlowIdentity();
		identity.setIdentity(1);
		identity.setOperationType(optype);
		JSON attachs = JSON.fromJavaObject(identity);
		header.setAttachment(attachs);
		message.setHeader(header);
		
		JSON json = new JSON();
		json.put("groupid", client.getCliConfig().getGroupid());
		json.put("topics", client.getCliConfig().getTopics());
		message.setBody(json.toJSONString());
		
		return message;
	}

	public OplogProcessWorker getWorker() {
		return opWorker;
	}

	public boolean isConsuming() {
		return isConsuming;
	}
}
