package com.eltevel.utils.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import net.rubyeye.xmemcached.MemcachedClient;

import org.junit.Test;

import com.eltevel.test.LocalHttp;
import com.eltevel.test.LocalHttp.Req;
import com.eltevel.utils.error.report.ErrorReportTest;
import com.eltevel.utils.error.report.XmemcachedErrorHandler;

public class BaseClientXTest {

	static class XClient extends BaseClientX {
		XClient(String addr) {
			super(addr);
		}

		@Override
		public boolean safeCheck() {
			return true;
		}
	}

	@Test
	public void xmemcachedPoolFromThePropertiesFile() throws Exception {
		int port = LocalHttp.serve(0, "/x.properties", new LocalHttp.Answer() {
			public String answer(Req req) {
				return "memcache.mx.servers=127.0.0.1:11211\nmemcache.mx.opTimeout=3000\nmemcache.mx.transcoder=serializingTranscoder\nlimit=9\n";
			}
		});
		XClient client = new XClient("http://127.0.0.1:" + port + "/x.properties");
		assertEquals(9, client.getIntPropValue("limit", 0));
		MemcachedClient mc = client.getMemCacheClient("mx");
		assertEquals(3000, mc.getOpTimeout());
		String key = "clientx_" + System.nanoTime();
		assertTrue(mc.set(key, 60, 42L));
		assertEquals(42L, (long) (Long) mc.get(key));
		assertTrue(mc == client.getMemCacheClient("mx"));
	}

	@Test
	public void getErrorsAreCountedAndIoErrorsReported() throws Exception {
		XmemcachedErrorHandler handler = new XmemcachedErrorHandler();
		handler.setMemName("e1");
		handler.setRemoteAddr("127.0.0.1:11311");
		handler.addNeedStatMemCmds(MemCmd._get);
		handler.handleErrorOnGet(new IOException("refused e1"), "k1");
		handler.handleErrorOnGet(new TimeoutException("slow"), new String[] { "k2", "k3" });
		handler.handleErrorOnSet(new IOException("set e1"), "k4");
		StatisticsReport report = handler.getStatistics().get(0);
		assertEquals("get", report.getStatisticsName());
		assertEquals("e1", report.getRemoteAddr());
		assertEquals(2, report.getCounter());
		assertEquals(0, handler.getStatistics().get(0).getCounter());
		String line = ErrorReportTest.lineWith(ErrorReportTest.reportFile(System.getProperty("user.home") + "/logs/errorReport"), "refused e1");
		assertTrue(line, line.endsWith("||memcached||127.0.0.1:11311||-1||get,k1||java.io.IOException: refused e1"));
	}
}
