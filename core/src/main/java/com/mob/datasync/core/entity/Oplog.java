package com.mob.datasync.core.entity;

/**
 * One operation log entry, sent as JSON. topic names the data it belongs to; datetime is epoch
 * milliseconds.
 */
public class Oplog {
	private String topic;
	private long datetime;

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public long getDatetime() {
		return datetime;
	}

	public void setDatetime(long datetime) {
		this.datetime = datetime;
	}
}
