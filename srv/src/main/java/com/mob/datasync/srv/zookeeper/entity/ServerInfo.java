/*
 * Plain bean with one server's id, address, hostname, priority and the number of clients connected
 * to it. It is the data of that server's ZooKeeper node, stored as JSON. The no-argument
 * constructor and the setters leave every field at its default until it is set.
 */
package com.mob.datasync.srv.zookeeper.entity;

/**
 * Data of a server's node under /mob_datasync/servers, stored as JSON.
 */
public class ServerInfo {

    private String serverid;

    private String host;

    private int port;

    private String hostname;

    private int priority;

    //当前连接的client数
    private int connectedCliNum;

    public ServerInfo() {
    }

    /**
     * Sets all six fields at once, in the order they are declared.
     */
    public ServerInfo(String serverid, String host, int port, String hostname, int priority, int connectedCliNum) {
        this.serverid = serverid;
        this.host = host;
        this.port = port;
        this.hostname = hostname;
        this.priority = priority;
        this.connectedCliNum = connectedCliNum;
    }

    public String getServerid() {
        return serverid;
    }

    public void setServerid(String serverid) {
        this.serverid = serverid;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getConnectedCliNum() {
        return connectedCliNum;
    }

    public void setConnectedCliNum(int connectedCliNum) {
        this.connectedCliNum = connectedCliNum;
    }
}
