/*
 * Wraps a natively loaded memcache library. Every instance claims its own integer slot, and each
 * native call is keyed by that slot. The constructor opens the slot, get and set then work on it,
 * and close ends it. The native methods take the slot number explicitly, so the instance methods
 * only pass currentSrvIndex along.
 */
package com.eltevel.utils.lang;

public class MemcachedLibClient {

	static {
		System.loadLibrary("memcache_lib");
	}

	/**
	 * Next slot to hand out. It is shared by all instances and only ever increases.
	 */
	private static int srvIndex = 0;
	private int currentSrvIndex = 0;

	public static native void printInfo();

	public static native byte[] demoGetBytes(int index);

	public static native String demoGetString(int index);

	public static native void _init(String ip, int port, int index);

	public static native String _get(int index, String key);

	public static native void _set(int index, String key, String value, int expTime);

	public static native void _finish(int index);

	public MemcachedLibClient(String server) {
		// "cache1:11300" opens the slot with host cache1 and port 11300. A string without exactly
		// one colon is used whole as the host, with port 11211. A port that is not numeric throws
		// a NumberFormatException.
		currentSrvIndex = srvIndex++;
		String[] serverInfo = server.split(":");
		if (serverInfo.length == 2) {
			_init(serverInfo[0], Integer.parseInt(serverInfo[1]), currentSrvIndex);
		} else {
			_init(server, 11211, currentSrvIndex);
		}
	}

	/**
	 * Synchronized on the instance, so get and set calls on one client never overlap.
	 */
	public synchronized String get(String key) {
		String result = _get(currentSrvIndex, key);
		return result;
	}

	public synchronized void set(String key, String value, int expTime) {
		_set(currentSrvIndex, key, value, expTime);
	}

	public void close() {
		_finish(currentSrvIndex);
	}
}
