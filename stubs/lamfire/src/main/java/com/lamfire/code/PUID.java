/*
 * Stand-in for the com.lamfire library, which no registry here serves. Only the members this
 * project calls.
 */
package com.lamfire.code;

import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ids unique across processes and machines: time, machine id, a per-process random part and a
 * counter, as hex.
 */
public class PUID {
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final int MACHINE_ID = machineId();
	private static final int PROCESS_ID = RANDOM.nextInt() & 0xFFFF;
	private static final AtomicInteger COUNTER = new AtomicInteger(RANDOM.nextInt());

	public static String puidAsString() {
		return String.format("%012x%08x%04x%08x", System.currentTimeMillis(), MACHINE_ID, PROCESS_ID,
				COUNTER.incrementAndGet());
	}

	public static int getMachineId() {
		return MACHINE_ID;
	}

	private static int machineId() {
		try {
			return InetAddress.getLocalHost().getHostName().hashCode();
		} catch (Exception e) {
			return RANDOM.nextInt();
		}
	}
}
