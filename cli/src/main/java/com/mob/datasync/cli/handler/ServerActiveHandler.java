/*
 * Closes the client channel when no inbound message has arrived for longer than the configured
 * check interval. Every read updates latestActionTime before passing the message on, and a timer
 * task started in the constructor compares the current time against it. The task reschedules
 * itself after each check unless it closed the channel or the channel was marked inactive by Netty
 * or the client's close callback.
 */
package com.mob.datasync.cli.handler;

import com.lamfire.logger.Logger;
import com.lamfire.utils.DateFormatUtils;
import com.mob.datasync.cli.DataSyncClient;
import com.mob.datasync.cli.conf.GlobalVar;
import com.mob.datasync.cli.event.ChannelEvent;
import com.mob.datasync.core.utils.ErrorOutput;
import com.mob.datasync.core.utils.TimerUtils;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

public class ServerActiveHandler extends ChannelInboundHandlerAdapter implements ChannelEvent {
	private static Logger LOGGER = Logger.getLogger(ServerActiveHandler.class);
	/**
	 * Starts at 0, so if nothing is read before the first check the elapsed time is measured from
	 * the epoch and the channel is closed.
	 */
	private long latestActionTime = 0;
	
	private DataSyncClient client;
	private ServerActiveCheckTask checkTask;
	private boolean isChannelActive = true;
	public ServerActiveHandler(DataSyncClient dataSyncClient){
		this.client = dataSyncClient;
		this.client.registerChannelEvent(this);
		// A fresh instance always has a null task here, so each handler builds and schedules its
		// own check task.
		if(checkTask == null){
			checkTask = new ServerActiveCheckTask();
		}
		TimerUtils.schedule(checkTask, GlobalVar.DATASYNC_ACTIVE_CHECK_INTERVAL);
	}
	
	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg)  {
		// Every inbound message counts as server activity, whatever its type, and is always
		// forwarded.
		latestActionTime = System.currentTimeMillis();
		ctx.fireChannelRead(msg);
	}
	
	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		this.isChannelActive = false;
		super.channelInactive(ctx);
	}
	
	@Override
	public void channelCloseHandler() {
		this.isChannelActive = false;
	}
	
	private class ServerActiveCheckTask implements Runnable{

		@Override
		public void run() {
			boolean isCloseChannel = false;
			try {
				LOGGER.debug("Start Check Server Active");
				LOGGER.debug("Server Last Active: " + DateFormatUtils.format(latestActionTime, "yyyy-MM-dd HH:mm:ss"));
				long now = System.currentTimeMillis();
				// With an interval of 600, a last read 601 seconds ago gives 601 > 600 and closes
				// the channel, while exactly 600 seconds does not.
				if(((now - latestActionTime) / 1000) > GlobalVar.DATASYNC_ACTIVE_CHECK_INTERVAL) { // 一个检查间隔内都没有服务端消息，关闭连接
					boolean isActive = client.channelIsActive();
					LOGGER.debug("Server Active Status ==> " + isActive);
					client.closeChannel();
					isCloseChannel = true;
					if(LOGGER.isDebugEnabled()){
						LOGGER.debug("Server Not Active Or Not Response For " + GlobalVar.DATASYNC_ACTIVE_CHECK_INTERVAL + " seconds, close channel");
					}
				}
				LOGGER.debug("Finished Check Server Active");
			}catch (Exception e) {
				ErrorOutput.log(e);
			} finally {
				// Rescheduling happens in finally so a thrown exception still keeps the checks
				// running.
				if(isChannelActive && !isCloseChannel){
					TimerUtils.schedule(checkTask, GlobalVar.DATASYNC_ACTIVE_CHECK_INTERVAL);
				}
			}			
		}
		
	}

}
