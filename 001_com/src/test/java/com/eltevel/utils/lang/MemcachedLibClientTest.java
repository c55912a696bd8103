package com.eltevel.utils.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** MemcachedLibClient through the stand-in native library (stubs/memcache_lib.c) on memcached at 127.0.0.1. */
public class MemcachedLibClientTest {

	@Test
	public void setAndGetThroughTheNativeLibrary() throws InterruptedException {
		MemcachedLibClient client = new MemcachedLibClient("127.0.0.1:11211");
		// A key unique to each run, so values left by earlier runs can't answer the first get.
		String key = "libclient_" + System.nanoTime();
		assertNull(client.get(key));
		client.set(key, "值 value", 0);
		assertEquals("值 value", client.get(key));
		client.set(key + "_exp", "gone", 1);
		MemcachedLibClient other = new MemcachedLibClient("127.0.0.1");
		assertEquals("值 value", other.get(key));
		// 2.1 seconds outlasts the 1-second expiry set above.
		Thread.sleep(2100);
		assertNull(other.get(key + "_exp"));
		client.close();
		other.close();
	}

	@Test
	public void badKeyFailsAloneAndEmptyValueIsKept() {
		MemcachedLibClient client = new MemcachedLibClient("127.0.0.1:11211");
		String key = "libclient_" + System.nanoTime();
		// A key with a space is expected to fail without spoiling the calls that follow.
		client.set("bad " + key, "x", 0);
		assertNull(client.get("bad " + key));
		client.set(key, "after", 0);
		assertEquals("after", client.get(key));
		client.set(key, "", 0);
		assertEquals("", client.get(key));
		client.close();
	}
}
