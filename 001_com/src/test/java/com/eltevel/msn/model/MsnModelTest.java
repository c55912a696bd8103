/*
 * Exercises the MSN model classes. A binary header is written little-endian and parsed back, and
 * an msnobj tag is parsed and re-serialised with a computed SHA1C. A search result is read from a
 * JSON array, and a callback keeps its method name and class.
 */
package com.eltevel.msn.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.security.MessageDigest;
import java.util.Base64;

import org.junit.Test;

public class MsnModelTest {

	@Test
	public void binaryHeaderRoundTripsLittleEndian() {
		BinaryHeader h = new BinaryHeader();
		h.setSessionId(0x01020304);
		h.setIdentifier(-2);
		h.setDataOffset(0x0102030405060708L);
		h.setTotalDataSize(5000000000L);
		h.setMessageLength(1202);
		h.setFlag(0x20);
		h.setAKLIdentifier(7);
		h.setAKLUniqueId(8);
		h.setAKLDataSize(9);
		byte[] data = h.getBytes();
		// Little-endian order puts the low byte 4 of session id 0x01020304 first and its high byte
		// 1 at index 3.
		assertEquals(4, data[0]);
		assertEquals(1, data[3]);
		BinaryHeader back = new BinaryHeader();
		back.parse(data);
		assertArrayEquals(data, back.getBytes());
		assertEquals(-2, back.getIdentifier());
		assertEquals(5000000000L, back.getTotalDataSize());
		assertEquals(h.toString(), back.toString());
	}

	@Test(expected = RuntimeException.class)
	public void binaryHeaderNeeds48Bytes() {
		// A 47-byte input is too short to parse and must throw.
		new BinaryHeader().parse(new byte[47]);
	}

	@Test
	public void msnObjectParsesAndSignsItself() throws Exception {
		MSNObject obj = MSNObject.parse("<msnobj Creator=\"a@b.example\" Size=\"1024\" Type=\"3\" Location=\"0\" Friendly=\"AAA=\" SHA1D=\"abc=\"/>");
		assertEquals("a@b.example", obj.getCreator());
		assertEquals("1024", obj.getSize());
		assertEquals("abc=", obj.getSha1d());
		// SHA1C is the Base64 SHA-1 of each attribute name and value joined in tag order and UTF-8
		// encoded; toString appends it after SHA1D.
		String sha1c = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
				.digest("Creatora@b.exampleSize1024Type3Location0FriendlyAAA=SHA1Dabc=".getBytes("utf-8")));
		assertEquals("<msnobj Creator=\"a@b.example\" Size=\"1024\" Type=\"3\" Location=\"0\" Friendly=\"AAA=\" SHA1D=\"abc=\" SHA1C=\"" + sha1c + "\"/>",
				obj.toString());
	}

	@Test
	public void searchResultFromJson() {
		// Array positions are time used, item count, item ids, list ids and list count.
		SearchResult r = SearchResult.parse("[0.25, 3, [11, 12, 13], [21], 1]");
		assertEquals(0.25, r.getTimeUsed(), 0);
		assertEquals(3, r.getItemCount());
		assertArrayEquals(new long[] { 11, 12, 13 }, r.getItemIdArray());
		assertArrayEquals(new long[] { 21 }, r.getListArray());
		assertEquals(1, r.getListCount());
	}

	@Test
	public void callbackKeepsItsTarget() {
		Callback c = Callback.getInstance("onReply", String.class);
		assertEquals("onReply", c.getMethodName());
		assertSame(String.class, c.getClassRef());
		c.setInfinite();
		assertEquals(true, c.isInfinite());
	}
}
