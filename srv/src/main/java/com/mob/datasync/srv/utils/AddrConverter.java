/*
 * Turns an address such as "/a.b:1" into the ZooKeeper node name "a-b_1".
 */
package com.mob.datasync.srv.utils;

public class AddrConverter {

	//地址转zk node
	public static String gen(String addr){
		return addr.replaceAll("/", "").replaceAll("\\.", "-").replaceAll(":", "_");
	}
	
	public static void main(String[] args){
		String addr = "/192.168.43.74:50981";
		System.out.println(gen(addr));
	}
}
