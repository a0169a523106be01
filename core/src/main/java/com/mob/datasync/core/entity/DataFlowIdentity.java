package com.mob.datasync.core.entity;

/**
 * Attachment of a dataflow request. identity 1 is a client, 2 a server syncing from another
 * server; operationType 1 subscribes, 0 unsubscribes.
 */
public class DataFlowIdentity {
	private int identity;
	private int operationType;

	public int getIdentity() {
		return identity;
	}

	public void setIdentity(int identity) {
		this.identity = identity;
	}

	public int getOperationType() {
		return operationType;
	}

	public void setOperationType(int operationType) {
		this.operationType = operationType;
	}
}
