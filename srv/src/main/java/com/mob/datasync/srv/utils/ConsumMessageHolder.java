/*
 * Deprecated holder for oplogs that were sent but have had no response yet. The static map is
 * keyed by message id, and each MessageOpts holds the oplog, its creation time in milliseconds and
 * a sync flag. UnreceivedOplogResender swaps the whole map out on each run. The field is volatile,
 * so threads that read it after the swap see the new map.
 */
package com.mob.datasync.srv.utils;

import com.lamfire.logger.Logger;
import com.mob.datasync.core.entity.Oplog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Deprecated
public class ConsumMessageHolder {
	
	private static volatile Map<String,MessageOpts> MESS_OPT_MAP = new ConcurrentHashMap<String,MessageOpts>();
	private static final  Logger LOGGER = Logger.getLogger(ConsumMessageHolder.class);
	
	static Map<String,MessageOpts> getMessageOpts(){
		return MESS_OPT_MAP;
	}
	
	/**
	 * Replacing the map lets the resender take all current entries and start fresh. The resender
	 * installs a ConcurrentHashMap here.
	 */
	static void setMessageOpts(Map<String,MessageOpts> map){
		MESS_OPT_MAP = map;
	}
	
	static Logger getLogger(){
		return LOGGER;
	}
	
	/**
	 * Entry for one pending message. createat is compared with System.currentTimeMillis() by the
	 * resender, and isSyncData selects the prefixed sync topic when it resends.
	 */
	public static class MessageOpts{
		private String msgid;
		private Oplog oplog;
		private long createat;
		private boolean isSyncData;
		
		public MessageOpts(String msgid,Oplog oplog,long createat,boolean isSyncData){
			this.msgid = msgid;
			this.oplog = oplog;
			this.isSyncData = isSyncData;
			this.createat = createat;
		}
		
		public String getMsgid() {
			return msgid;
		}
		public void setMsgid(String msgid) {
			this.msgid = msgid;
		}
		public Oplog getOplog() {
			return oplog;
		}
		public void setOplog(Oplog oplog) {
			this.oplog = oplog;
		}
		public boolean isSyncData() {
			return isSyncData;
		}
		public void setSyncData(boolean isSyncData) {
			this.isSyncData = isSyncData;
		}

		public long getCreateat() {
			return createat;
		}

		public void setCreateat(long createat) {
			this.createat = createat;
		}
		
	}
	
}
