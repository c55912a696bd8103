/*
 * Tests that JSONBeanUtil turns beans, plain values, lists and maps into a JSONObject and back,
 * and that isBeanEquals compares them by property values. Every case goes through roundTrip, which
 * prints to text and parses again, so only what survives as JSON text comes back.
 */
package com.eltevel.utils.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;

public class JSONBeanUtilTest {

	public static class Holder {
		private CacheProxyTest.Item item;
		private Long big;
		private String text;
		private List<String> tags;

		public CacheProxyTest.Item getItem() { return item; }
		public void setItem(CacheProxyTest.Item item) { this.item = item; }
		public Long getBig() { return big; }
		public void setBig(Long big) { this.big = big; }
		public String getText() { return text; }
		public void setText(String text) { this.text = text; }
		public List<String> getTags() { return tags; }
		public void setTags(List<String> tags) { this.tags = tags; }
	}

	/**
	 * The result is typed Object, so callers cast it; the Holder cast succeeds only if the parsed
	 * text alone lets JSONObjectToBean rebuild a Holder.
	 */
	private static Object roundTrip(Object bean) throws Exception {
		String json = JSONBeanUtil.beanToJSONObject(bean).toString();
		return JSONBeanUtil.JSONObjectToBean((JSONObject) JSONValue.parse(json));
	}

	@Test
	public void beansRoundTripThroughJsonText() throws Exception {
		Holder h = new Holder();
		h.setItem(CacheProxyTest.item("名字"));
		// 5000000000 is above Integer.MAX_VALUE (2147483647), so this Long property cannot fit in
		// an int on the way back.
		h.setBig(5000000000L);
		h.setText("t");
		Holder back = (Holder) roundTrip(h);
		assertTrue(JSONBeanUtil.isBeanEquals(h, back));
		assertEquals(new Date(1000000000000L), back.getItem().getWhen());

		// Changing the original after the round trip must break equality, so isBeanEquals has to
		// look into the nested item's properties and not stop at the top level.
		h.getItem().setCount(9);
		assertFalse(JSONBeanUtil.isBeanEquals(h, back));
		assertFalse(JSONBeanUtil.isBeanEquals(CacheProxyTest.item("alice"), CacheProxyTest.item("carol")));
		assertFalse(JSONBeanUtil.isBeanEquals(h, null));
		assertTrue(JSONBeanUtil.isBeanEquals(null, null));
		assertFalse(JSONBeanUtil.isBeanEquals(1, 2));

		// a list held as a List, and a null bean property
		Holder tagged = new Holder();
		tagged.setTags(new ArrayList<String>(Arrays.asList("x", "y")));
		Holder taggedBack = (Holder) roundTrip(tagged);
		assertEquals(Arrays.asList("x", "y"), taggedBack.getTags());
		assertTrue(JSONBeanUtil.isBeanEquals(tagged, taggedBack));
		taggedBack.getTags().set(1, "z");
		assertFalse(JSONBeanUtil.isBeanEquals(tagged, taggedBack));
	}

	@Test
	public void simpleValuesListsAndMaps() throws Exception {
		// assertEquals(Object, Object) is the overload chosen here, so 7 must come back as an
		// Integer and 2.5f as a Float; a Long 7 or a Double 2.5 would not be equal.
		assertEquals(7, roundTrip(7));
		assertEquals(2.5f, roundTrip(2.5f));
		assertEquals(true, roundTrip(true));
		assertEquals("s", roundTrip("s"));
		assertEquals(new Date(12345L), roundTrip(new Date(12345L)));
		assertEquals(new ArrayList<Object>(Arrays.asList("a", 3L)), roundTrip(new ArrayList<Object>(Arrays.asList("a", 3L))));
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("k", "v");
		map.put("n", 4);
		assertEquals(map, roundTrip(map));
	}
}
