/*
 * Turns beans, bean lists and string tables into JSON text, and checks field selection, null
 * handling and the paging wrapper.
 */
package com.eltevel.utils.json;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;

public class JSONUtilsTest {

	public static class Video {
		/**
		 * Static, and it has no getter, so it never appears; only id and title do, which is why
		 * the length is 2.
		 */
		private static final String TYPE = "v";
		private int id;
		private String title;

		Video(int id, String title) {
			this.id = id;
			this.title = title;
		}

		public int getId() { return id; }
		public String getTitle() { return title; }
	}

	@Test
	public void beansToJsonText() {
		JSONObject one = new JSONObject(JSONUtils.toJSONObjectString(new Video(1, "标题"), null));
		// Numbers come out as strings, so id reads back as "1".
		assertEquals("1", one.getString("id"));
		assertEquals("标题", one.getString("title"));
		assertEquals(2, one.length());
		// Of three items, the null one is dropped; the map keeps only title, and a null title is
		// written as the map's value "".
		assertEquals("[{\"title\":\"a\"},{\"title\":\"\"}]",
				JSONUtils.toJSONArrayString(Arrays.asList(new Video(1, "a"), null, new Video(2, null)), Collections.singletonMap("title", "")));
		// The total count 10 is written as given and is not the list size; the items go under the
		// name "rows".
		JSONObject paged = new JSONObject(JSONUtils.toPagingJSONString(Arrays.asList(new Video(3, "c")), 10, null, "rows", null));
		assertEquals(10, paged.getInt("totalCount"));
		assertEquals("3", paged.getJSONArray("rows").getJSONObject(0).getString("id"));
		JSONObject table = new JSONObject(JSONUtils.toPagingJSONString(new String[] { "k" }, new String[][] { { "x" }, { "y" } }, 2, "n", null));
		// Each row becomes an object keyed by the header array, and the rows go under
		// "recordList".
		assertEquals("y", table.getJSONArray("recordList").getJSONObject(1).getString("k"));
	}
}
