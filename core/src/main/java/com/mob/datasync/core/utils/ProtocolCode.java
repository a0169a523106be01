/*
 * Each reply code is its request's code plus one, so the eight types form four pairs from 1 to 8.
 */
package com.mob.datasync.core.utils;

/**
 * Message types, carried in the header's type byte.
 */
public enum ProtocolCode {
	REQ_HANDSHAKE((byte) 1),
	REP_HANDSHAKE((byte) 2),
	HEARTBEAT_PING((byte) 3),
	HEARTBEAT_PONG((byte) 4),
	REQ_SEND_DATA((byte) 5),
	REP_SEND_DATA((byte) 6),
	REQ_DATAFLOW((byte) 7),
	REP_DATAFLOW((byte) 8);

	private final byte codenum;

	private ProtocolCode(byte codenum) {
		this.codenum = codenum;
	}

	public byte getCodenum() {
		return codenum;
	}
}
