/*
 * Tests ConfLoad reading properties from the class path: reload after the file changes,
 * directories with a space or plus in their path, and a missing file. The area-code and channel
 * maps that CNLocationUtil and ChannelIdName fetch over HTTP from port 80 are also covered.
 */
package com.eltevel.utils.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.Test;

import com.eltevel.test.LocalHttp;
import com.eltevel.test.LocalHttp.Req;

public class ConfTest {

	@Test
	public void propertiesReloadFromTheClasspathRoot() throws Exception {
		// Edits the real system.properties in the test classes root; the finally block restores
		// its original bytes.
		File file = new File(ConfTest.class.getResource("/").getPath(), "system.properties");
		byte[] original = Files.readAllBytes(file.toPath());
		try {
			assertEquals("eltevel", ConfLoadDefault.getParam("site"));
			ConfLoad named = ConfLoad.getInstance("system.properties");
			assertEquals("1", named.getParams().get("refreshTime"));
			Files.write(file.toPath(), "site=中文站\nneedAutoRefresh=true\nrefreshTime=1\n".getBytes("UTF-8"));
			// Waits past the one-second refresh that the file asks for, so the auto-refresh picks
			// up the new site value.
			Thread.sleep(2500);
			assertEquals("中文站", ConfLoadDefault.getInstance().getParam("site"));
			assertNull(named.getParam("none"));
		} finally {
			Files.write(file.toPath(), original);
		}
	}

	@Test
	public void propertiesFromAClassPathWithASpaceOrAPlusInIt() throws Exception {
		// The directory name holds Chinese characters, a space and plus signs, yet the file must
		// still be found through the class path.
		File dir = new File(Files.createTempDirectory("conf").toFile(), "类 c++");
		dir.mkdirs();
		Files.write(new File(dir, "spaced.properties").toPath(), "site=spaced\nneedAutoRefresh=false\n".getBytes("UTF-8"));
		// Runs in a child JVM, so that directory comes first on its class path.
		assertEquals("spaced", LocalHttp.runJava(dir.getPath() + File.pathSeparator, ConfTest.class, "spaced.properties"));
	}

	public static void main(String[] args) {
		System.out.println(ConfLoad.getInstance(args[0]).getParam("site"));
		// System.exit ends the child at once instead of waiting for any remaining non-daemon
		// threads.
		System.exit(0);
	}

	@Test(expected = IllegalArgumentException.class)
	public void missingFileIsAnError() {
		ConfLoad.getInstance("no-such.properties");
	}

	@Test
	public void areasAndChannelsFromTheirFixedUrls() throws Exception {
		// conf.internal.example resolves to 127.0.0.1 (src/test/hosts)
		LocalHttp.serve(80, "/common/areacode.properties", new LocalHttp.Answer() {
			public String answer(Req req) {
				req.status = 404;
				return "none";
			}
		});
		// The handler answers 404, so this first load leaves the code unknown.
		assertNull(CNLocationUtil.getAreaName(110101)); // the first load fails
		LocalHttp.serve(80, "/common/areacode.properties", LocalHttp.text("110000=北京市\n110100=北京市辖区\n110101=东城区\n110102=西城区\n220000=吉林省\n220100=长春市\n"));
		Method reload = CNLocationUtil.class.getDeclaredMethod("reload");
		reload.setAccessible(true);
		// Calls the private reload directly once the server returns data.
		reload.invoke(null);
		LocalHttp.serve(80, "/cmssrv/channel_id_name.properties", LocalHttp.text("1=news\n1_domain=news.example\n1_keywords=k1\n2=old\\u5e9f\\u5f03\n"));
		assertEquals("东城区", CNLocationUtil.getAreaName(110101));
		// Code 0 lists the codes ending in 0000; a city code lists its districts, and a district
		// lists none.
		assertEquals("[110000:北京市, 220000:吉林省]", CNLocationUtil.getNextAreasByCode(0).toString());
		assertEquals("[220100:长春市]", CNLocationUtil.getNextAreasByCode(220000).toString());
		assertEquals("[110101:东城区, 110102:西城区]", CNLocationUtil.getNextAreasByCode(110100).toString());
		assertEquals("[]", CNLocationUtil.getNextAreasByCode(110101).toString());

		assertEquals("news", ChannelIdName.getNameById(1));
		assertEquals("news.example", ChannelIdName.getDomainById(1));
		assertEquals("k1", ChannelIdName.getKeywordsById(1));
		assertNull(ChannelIdName.getNameById(2));

		// a key that is not a channel number: the reload keeps the channels it had
		LocalHttp.serve(80, "/cmssrv/channel_id_name.properties", LocalHttp.text("1=sports\nversion=3\n"));
		reload = ChannelIdName.class.getDeclaredMethod("reload");
		reload.setAccessible(true);
		reload.invoke(null);
		assertEquals("news", ChannelIdName.getNameById(1));
	}
}
