/*
 * Callback that client-side handlers register to learn the client closed its channel.
 */
package com.mob.datasync.cli.event;

public interface ChannelEvent {
	
	public void channelCloseHandler();
	
}
