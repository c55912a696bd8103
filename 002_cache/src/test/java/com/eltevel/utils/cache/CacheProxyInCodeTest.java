package com.eltevel.utils.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** CacheProxy on a config built in code; a class of its own, since Ehcache allows one unnamed CacheManager at a time (CacheProxyTest holds one). */
public class CacheProxyInCodeTest {

	@Test
	public void aConfigBuiltInCodeRunsNoClearCacheThread() throws Exception {
		CacheProxyConfig config = new CacheProxyConfig();
		CacheProxyConfig.LocalChacheConfig local = new CacheProxyConfig.LocalChacheConfig();
		local.setMaxElementsInMemory(10);
		config.addLocalCache("code1", local);
		CacheProxy inCode = new CacheProxy();
		// An in-code config gives no centre to poll, so no clear-cache thread is started.
		inCode.init(config);
		try {
			inCode.regValueGenerator("code1", new ValueGenerator() {
				public Object GenValue(String cacheName, Object key) {
					return "v_" + key;
				}
			});
			assertEquals("v_a", inCode.getCacheValue("code1", "a"));
			assertNull(inCode.clearCacheThread);
		} finally {
			// shutdown releases the CacheManager, so another test class can create its own.
			inCode.shutdown();
		}
	}
}
