/*
 * Builds a reply to a request. It copies the request's version, priority and session id, then sets
 * the given type. It adds "server_hostname" to the request's attachment map, creating the map if
 * needed, and uses that same map as the reply's attachment. A null request gives a header with
 * only the type. An empty result leaves the body unset.
 */
package com.mob.datasync.srv.utils;

import com.lamfire.utils.StringUtils;
import com.mob.datasync.core.entity.Header;
import com.mob.datasync.core.entity.Message;

import java.util.HashMap;

public class MessageResponseGenner {
	
	public static Message buildResponse(Message reqMsg,byte type,String result){
		Message message = new Message();
		Header header = new Header();
		if(reqMsg != null && reqMsg.getHeader() != null){
			header.setVersion(reqMsg.getHeader().getVersion());
			header.setPriority(reqMsg.getHeader().getPriority());
			header.setSessionID(reqMsg.getHeader().getSessionID());
		}
		header.setType(type);
		//增加server trace
		if(reqMsg != null && reqMsg.getHeader() != null){
			if(reqMsg.getHeader().getAttachment() == null){
				reqMsg.getHeader().setAttachment(new HashMap<String,Object>());
			}
			reqMsg.getHeader().getAttachment().put("server_hostname", HostnameUtils.getHostName());
			header.setAttachment(reqMsg.getHeader().getAttachment());
		}
		message.setHeader(header);
		
		if(StringUtils.isNotEmpty(result)){
			message.setBody(result);
		}
		return message;
	}
}
