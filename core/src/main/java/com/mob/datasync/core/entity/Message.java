package com.mob.datasync.core.entity;

/**
 * One protocol message: the header, and a body that the handlers read as a String.
 */
public class Message {
	private Header header;
	private Object body;

	public Header getHeader() {
		return header;
	}

	public void setHeader(Header header) {
		this.header = header;
	}

	public Object getBody() {
		return body;
	}

	public void setBody(Object body) {
		this.body = body;
	}

	@Override
	public String toString() {
		return "Message [header=" + header + ", body=" + body + "]";
	}
}
