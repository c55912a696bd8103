/*
 * Sends strings, numbers, booleans, maps, lists and null through PHPSerializer and back, and reads
 * a serialized PHP object.
 */
package com.eltevel.utils.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class PHPSerializerTest {

	@Test
	public void valuesRoundTrip() {
		// The 5 counts bytes, not characters: 'a', the space and 'b' take one byte each and 中
		// takes two under GBK.
		assertEquals("s:5:\"a 中b\";", PHPSerializer.serializer("a 中b"));
		assertEquals("a b", PHPSerializer.unSerializer(PHPSerializer.serializer("a b")));
		assertEquals("tab\there\nline", PHPSerializer.unSerializer(PHPSerializer.serializer("tab\there\nline")));
		assertEquals("全角，中文", PHPSerializer.unSerializer(PHPSerializer.serializer("全角，中文")));
		// GBK writes U+00B7 and U+00D7 as two bytes and U+007F as one
		assertEquals("约翰·史密斯×2\u007f", PHPSerializer.unSerializer(PHPSerializer.serializer("约翰·史密斯×2\u007f")));
		assertEquals(-42, PHPSerializer.unSerializer(PHPSerializer.serializer(-42)));
		assertEquals(true, PHPSerializer.unSerializer(PHPSerializer.serializer(true)));
		assertEquals(false, PHPSerializer.unSerializer("b:0;"));
		assertNull(PHPSerializer.unSerializer(null));
	}

	@Test
	public void arraysAndObjects() {
		HashMap<Object, Object> map = new HashMap<Object, Object>();
		map.put("name", "张 三");
		map.put("age", 30);
		// A list is written as a PHP array with keys 0 and 1, so it comes back as a Map keyed by
		// Integer.
		map.put("tags", new ArrayList<Object>(Arrays.asList("x", "y")));
		Map<?, ?> back = (Map<?, ?>) PHPSerializer.unSerializer(PHPSerializer.serializer(map));
		assertEquals("张 三", back.get("name"));
		assertEquals(30, back.get("age"));
		Map<?, ?> tags = (Map<?, ?>) back.get("tags");
		assertEquals("x", tags.get(0));
		assertEquals("y", tags.get(1));

		// An O: string is read back as a Map of its properties, just like an array.
		Map<?, ?> obj = (Map<?, ?>) PHPSerializer.unSerializer("O:4:\"User\":2:{s:2:\"id\";i:5;s:4:\"nick\";s:3:\"a b\";}");
		assertEquals(5, obj.get("id"));
		assertEquals("a b", obj.get("nick"));

		// null values keep their place
		ArrayList<Object> withNull = new ArrayList<Object>(Arrays.asList("a", null, "c"));
		// N; stands for the null element, so the keys 0, 1 and 2 stay in a row.
		assertEquals("a:3:{i:0;s:1:\"a\";i:1;N;i:2;s:1:\"c\";}", PHPSerializer.serializer(withNull));
		Map<?, ?> list = (Map<?, ?>) PHPSerializer.unSerializer(PHPSerializer.serializer(withNull));
		// Size 3 shows that the null entry is kept as a key with a null value.
		assertEquals(3, list.size());
		assertNull(list.get(1));
		assertEquals("c", list.get(2));
	}
}
