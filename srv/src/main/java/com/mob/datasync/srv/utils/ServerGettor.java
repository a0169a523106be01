/*
 * Reads this server's ServerInfo JSON from its ZooKeeper node. If the JSON cannot be parsed, the
 * error is logged and null is returned. If the node has no data, it returns a new ServerInfo with
 * the configured host, port and hostname and both counts set to 0.
 */
package com.mob.datasync.srv.utils;

import com.lamfire.json.JSON;
import com.lamfire.utils.StringUtils;
import com.mob.datasync.core.utils.ErrorOutput;
import com.mob.datasync.srv.conf.GlobalVar;
import com.mob.datasync.srv.zookeeper.ZookeeperUtils;
import com.mob.datasync.srv.zookeeper.entity.ServerInfo;

public class ServerGettor {

	public static ServerInfo getServerInfo(String serverid){
		ServerInfo result = null;
		String data = ZookeeperUtils.readData(GlobalVar.MOB_DATASYNC_SERVER_ZOOKEEPER_ROOT_PATH+"/"+serverid);
		if(StringUtils.isNotEmpty(data)){
			try{
				result = JSON.toJavaObject(data, ServerInfo.class);
			}catch(Exception e){
				ErrorOutput.log("server info json format fail: "+data);
				ErrorOutput.log(e);
			}
		}else{
			result = new ServerInfo(serverid, GlobalVar.SERVER_HOST, GlobalVar.SERVER_PORT, HostnameUtils.getHostName(), 0, 0);
		}
		return result;
	}
}
