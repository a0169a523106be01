/*
 * Loads "remote-servers-datasync.properties" and groups its "<server>.<field>" keys into one
 * DataSyncClientConfig per server name. The known fields are servers, topics and groupid. Every
 * topic is prefixed with GlobalVar.SYNC_MSG_PREFIX. Any other field fails the whole build. An
 * empty file yields an empty config map.
 */
package com.mob.datasync.srv.sync;

import com.lamfire.logger.Logger;
import com.lamfire.utils.PropertiesUtils;
import com.mob.datasync.cli.DataSyncClientConfig;
import com.mob.datasync.srv.conf.GlobalVar;

import java.util.HashMap;
import java.util.Map;

class RemoteServersDataSyncConf {

	private static final Logger LOGGER = Logger.getLogger(RemoteServersDataSyncConf.class);
	
	private Map<String,DataSyncClientConfig> cliConfigs = new HashMap<String,DataSyncClientConfig>();
	
	static RemoteServersDataSyncConf build(){
		String propertiesFileName = "remote-servers-datasync.properties";
		RemoteServersDataSyncConf remoteDataSyncConf = new RemoteServersDataSyncConf();
		Map<String,String> properties = PropertiesUtils.loadAsMap(propertiesFileName,RemoteServersDataSyncConf.class);
		Map<String,DataSyncClientConfig> cliConfigs = remoteDataSyncConf.getCliConfigs();
		DataSyncClientConfig dataSyncClientConfig = null;
		if(properties.size() > 0 ){
			for (String k : properties.keySet()) {
				//servername1.servers / servername1.topics / servername1.groupid
				String[] ksplitFields = k.split("\\.");
				String servername = ksplitFields[0];
				String propertiesKey = ksplitFields[1];
				// The config for a server is created the first time any of its keys appears, so
				// the keys can come in any order.
				if(! cliConfigs.containsKey(servername)){
					cliConfigs.put(servername, new DataSyncClientConfig());
				}
				dataSyncClientConfig = cliConfigs.get(servername);
				dataSyncClientConfig.setName(servername);
				if(propertiesKey.equals("servers")){
					dataSyncClientConfig.setServers(properties.get(k));
				}else if(propertiesKey.equals("topics")){
					//topic前缀加sync_
					String topics = properties.get(k);
					// An empty topics value is stored as it is, without a prefix.
					if(topics.length() > 0){
						// For example, "t1,t2" becomes the prefix plus "t1", then a comma, then
						// the prefix plus "t2".
						String[] topicsSplitFields = topics.split(",");
						StringBuilder sb = new StringBuilder();
						for(int i = 0 ; i< topicsSplitFields.length ; i++){
							if(i > 0){
								sb.append(",");
							}
							sb.append(GlobalVar.SYNC_MSG_PREFIX + topicsSplitFields[i]);
						}
						topics = sb.toString();
					}
					dataSyncClientConfig.setTopics(topics);
				}else if(propertiesKey.equals("groupid")){
					dataSyncClientConfig.setGroupid(properties.get(k));
				}else{
					LOGGER.error(propertiesFileName+" field error");
					// An unknown field aborts the build, so no partial config is returned.
					throw new RuntimeException(propertiesFileName+" field error");
				}
			}
		}
		
		return remoteDataSyncConf;
	}
	
	public Map<String,DataSyncClientConfig> getCliConfigs(){
		return cliConfigs;
	}
	
	public static void main(String[] args){
		RemoteServersDataSyncConf remoteDataSyncConf = RemoteServersDataSyncConf.build();
		System.out.println(remoteDataSyncConf.getCliConfigs());
	}
}
