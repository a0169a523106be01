/*
 * Builds the data flow request that a remote sync client sends. The header carries version 1.1,
 * priority 1, the client's current session id and the REQ_DATAFLOW type. Its attachment is a
 * DataFlowIdentity with identity 2 and the caller's operation type. The body is JSON holding the
 * client config's groupid and topics. Those topics are already prefixed by
 * RemoteServersDataSyncConf.
 */
package com.mob.datasync.srv.sync;

import com.lamfire.json.JSON;
import com.mob.datasync.cli.DataSyncClient;
import com.mob.datasync.cli.OplogConsumer;
import com.mob.datasync.core.entity.DataFlowIdentity;
import com.mob.datasync.core.entity.Header;
import com.mob.datasync.core.entity.Message;
import com.mob.datasync.core.utils.ProtocolCode;
import com.mob.datasync.core.utils.VersionGenner;

public class RemoteServerSyncOplogConsumer extends OplogConsumer{
	
	RemoteServerSyncOplogConsumer(DataSyncClient client) {
		super(client);
	}

	@Override
	protected Message buildDataFlowReq(int optype) {
		Message message = new Message();
		Header header = new Header();
		header.setVersion(VersionGenner.gen((short) 1,(short) 1));
		header.setPriority((byte) 1);
		header.setSessionID(client.getSessionid());
		header.setType(ProtocolCode.REQ_DATAFLOW.getCodenum());
		
		DataFlowIdentity identity = new DataFlowIdentity();
		identity.setIdentity(2);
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

}
