package com.mob.datasync.srv.zookeeper.entity;

import io.netty.channel.Channel;

/**
 * State for one client on a Netty channel. lastestActionAt is epoch milliseconds and defaults to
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

    private Channel channel;

    //记录最后一次请求时间
    private long lastestActionAt = System.currentTimeMillis();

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

    public long getLastestActionAt() {
        return lastestActionAt;
    }

    /**
     * Expected in epoch milliseconds, matching the default.
     */
    public void setLastestActionAt(long lastestActionAt) {
        this.lastestActionAt = lastestActionAt;
    }

    public long getRegisterAt() {
        return registerAt;
    }

    public void setRegisterAt(long registerAt) {
        this.registerAt = registerAt;
    }
}
