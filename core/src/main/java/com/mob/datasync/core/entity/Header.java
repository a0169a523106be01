/*
 * Holds a message's version, session id, type and priority, plus an optional attachment map.
 * MessageEncoder writes them as an int, a long and two bytes, then the attachment as JSON.
 */
package com.mob.datasync.core.entity;

import java.util.Map;

/**
 * Message header. The frame length that goes with it on the wire is worked out by the encoder.
 */
public class Header {
	private int version;
	private long sessionID;
	private byte type;
	private byte priority;
	/**
	 * May be null: the codec writes null as byte count -1 and reads it back as null.
	 */
	private Map<String, Object> attachment;

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public long getSessionID() {
		return sessionID;
	}

	public void setSessionID(long sessionID) {
		this.sessionID = sessionID;
	}

	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}

	public byte getPriority() {
		return priority;
	}

	public void setPriority(byte priority) {
		this.priority = priority;
	}

	public Map<String, Object> getAttachment() {
		return attachment;
	}

	public void setAttachment(Map<String, Object> attachment) {
		this.attachment = attachment;
	}

	@Override
	public String toString() {
		return "Header [version=" + version + ", sessionID=" + sessionID + ", type=" + type + ", priority="
				+ priority + ", attachment=" + attachment + "]";
	}
}
