/*
 * Sends one oplog per put call through the client as a REQ_SEND_DATA message, with the oplog
 * serialized to JSON as the body.
 */
package com.mob.datasync.cli;

import com.lamfire.code.PUID;
import com.lamfire.json.JSON;
import com.lamfire.logger.Logger;
import com.mob.datasync.core.entity.Header;
import com.mob.datasync.core.entity.Message;
import com.mob.datasync.core.entity.Oplog;
import com.mob.datasync.core.utils.ErrorOutput;
import com.mob.datasync.core.utils.ProtocolCode;
import com.mob.datasync.core.utils.VersionGenner;

import java.util.HashMap;
import java.util.Map;

public class OplogProducer{
	private static final Logger LOGGER = Logger.getLogger(OplogProducer.class);
	protected DataSyncClient client;

	OplogProducer(DataSyncClient client){
		this.client = client;
	}

	public void put(Oplog oplog) throws Exception{
		try {
			oplog.getTopic();
			Message message = new Message();
			Header header = new Header();
			header.setVersion(VersionGenner.gen((short) 1, (short) 1));
			header.setPriority((byte) 1);
			header.setSessionID(client.getSessionid());
			header.setType(ProtocolCode.REQ_SEND_DATA.getCodenum());
			Map<String, Object> attachs = new HashMap<>();
			// Each message gets a fresh PUID string as msgid in the header attachment.
			attachs.put("msgid", PUID.puidAsString());
			header.setAttachment(attachs);
			message.setBody(JSON.toJSONString(oplog));
			message.setHeader(header);
			// When the channel is down, the client only starts a reconnect and this message is not
			// sent, yet put still returns normally.
			client.writeAndFlush(message);
		} catch (Exception e) {
			ErrorOutput.log(e);
			// Errors are logged and then rethrown to the caller.
			throw e;
		}
	}
}
