/*
 * Keeps ZooKeeper in step with client connections. register creates an ephemeral node for each
 * client session and raises this server's connected count. destroy deletes that node and lowers
 * the count. After each change it writes the updated ServerInfo to this server's node. Static
 * state is shared across connections: the count and a map from session id to converted address.
 * Errors are logged, not thrown.
 */
package com.mob.datasync.srv.utils;

import com.lamfire.json.JSON;
import com.lamfire.utils.DateFormatUtils;
import com.mob.datasync.core.utils.ErrorOutput;
import com.mob.datasync.srv.bootstrap.DataSyncServer;
import com.mob.datasync.srv.conf.GlobalVar;
import com.mob.datasync.srv.zookeeper.ZookeeperUtils;
import com.mob.datasync.srv.zookeeper.entity.ClientInfo;
import com.mob.datasync.srv.zookeeper.entity.ServerInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ClientRegister {
	
	/**
	 * This counter is kept in process and is the only source of the connected count written to
	 * ZooKeeper.
	 */
	private static AtomicInteger CONNECTED_CLI_NUM = new AtomicInteger();
	/**
	 * Maps a session id to its converted address, so destroy can rebuild the node path without the
	 * channel.
	 */
	private static Map<Long,String> sessionIdCliAddr = new ConcurrentHashMap<Long,String>();
	
	//连接连接注册
	public static void register(long cliSessionid,ClientInfo cinfo){
		/**
		 * /mob_datasync/clients
		 * key => val
		 * 地址 => 注册来源服务的hostname,当前服务节点的地址,client id,注册时间
		 */
		try {
			String addrConvertVal = AddrConverter.gen(cinfo.getChannel().remoteAddress().toString());
			sessionIdCliAddr.put(cliSessionid, addrConvertVal);
			// For example, remote address "/a.b:1" with session 7 gives the root path plus
			// "/a-b_1_7".
			String cliNodePath = GlobalVar.MOB_DATASYNC_CLIENT_ZOOKEEPER_ROOT_PATH+"/"+addrConvertVal+"_"+cliSessionid;
			JSON cliInfo = new JSON();
			cliInfo.put("cliAddr", cinfo.getChannel().remoteAddress());
			cliInfo.put("serAddr", cinfo.getChannel().localAddress());
			cliInfo.put("serHostname", HostnameUtils.getHostName());
			cliInfo.put("channelId", cinfo.getChannelId());
			cliInfo.put("registerAt", DateFormatUtils.format(cinfo.getRegisterAt(), "yyyy-MM-dd HH:mm:ss"));
			ZookeeperUtils.createEphemeralPath(cliNodePath, cliInfo.toJSONString());
			
			//connected num统计
			ServerInfo sinfo = ServerGettor.getServerInfo(DataSyncServer.getServerid());
			sinfo.setConnectedCliNum(CONNECTED_CLI_NUM.incrementAndGet());
			ZookeeperUtils.createEphemeralPath(GlobalVar.MOB_DATASYNC_SERVER_ZOOKEEPER_ROOT_PATH+"/"+DataSyncServer.getServerid(), JSON.toJSONString(sinfo));
		} catch (Exception e) {
			ErrorOutput.log(e);
		}
	}
	
	//链接断开注销
	public static void destroy(long cliSessionid){
		try {
			String addrConvertVal = sessionIdCliAddr.get(cliSessionid);
			// An unknown or already removed session changes nothing, so calling destroy twice does
			// not decrement twice.
			if(addrConvertVal == null){
				return;
			}
			String cliNodePath = GlobalVar.MOB_DATASYNC_CLIENT_ZOOKEEPER_ROOT_PATH+"/"+addrConvertVal+"_"+cliSessionid;
			// The map entry goes before the node is deleted, so a second destroy for this session
			// finds nothing and returns.
			sessionIdCliAddr.remove(cliSessionid);
			ZookeeperUtils.deleteNode(cliNodePath);
			
			//connected num
			ServerInfo sinfo = ServerGettor.getServerInfo(DataSyncServer.getServerid());
			// The count is lowered only after a mapped session is found, which keeps it matched to
			// register calls.
			sinfo.setConnectedCliNum(CONNECTED_CLI_NUM.decrementAndGet());
			ZookeeperUtils.createEphemeralPath(GlobalVar.MOB_DATASYNC_SERVER_ZOOKEEPER_ROOT_PATH+"/"+DataSyncServer.getServerid(), JSON.toJSONString(sinfo));
		} catch (Exception e) {
			ErrorOutput.log(e);
		}
	}
	
}
