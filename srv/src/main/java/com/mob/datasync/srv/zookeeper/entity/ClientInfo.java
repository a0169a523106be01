/*
 * Plain holder of the data for one client connection, with getters and setters and no logic beyond
 * the field defaults.
 */
package com.mob.datasync.srv.zookeeper.entity;

import io.netty.channel.Channel;

/**
 * State for one client on a Netty channel. latestActionAt is epoch milliseconds and defaults to
 * construction time.
 */
public class ClientInfo {

    public ClientInfo() {
    }

    //建立NIO连接的ID
    private int channelId;

    /**
     * Stays 0 until setSessionid is called.
     */
    private long sessionid = 0L;

    /**
     * The Netty channel used for this client. It is null until set.
     */
    private Channel channel;

    //记录最后一次请求时间
    private long latestActionAt = System.currentTimeMillis();

    //注册成功时间
    private long registerAt;

    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public long getSessionid() {
        return sessionid;
    }

    public void setSessionid(long sessionid) {
        this.sessionid = sessionid;
    }

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    public long getLatestActionAt() {
        return latestActionAt;
    }

    /**
     * Overwrites the default set at construction, so callers update it on each request.
     */
    public void setLatestActionAt(long latestActionAt) {
        this.latestActionAt = latestActionAt;
    }

    public long getRegisterAt() {
        return registerAt;
    }

    /**
     * registerAt is 0 until this is called.
     */
    public void setRegisterAt(long registerAt) {
        this.registerAt = registerAt;
    }
}
