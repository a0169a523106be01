package com.mob.datasync.core.utils;

public class VersionGenner {

	/**
	 * The major version fills the high 16 bits and the minor the low 16, so 1.1 gives 0x00010001.
	 */
	public static int gen(short major, short minor) {
		return (major << 16) | (minor & 0xFFFF);
	}
}
