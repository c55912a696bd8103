/*
 * Tests the file-backed number and string lists and sets: fixed capacity, contents surviving close
 * and reopen, and sets evicting their oldest entry when full. It also covers concurrent add and
 * clear, removeAll past a missing element, and the bounds handling of ListTool.safeSublist.
 */
package com.eltevel.utils.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DiskMappedTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void listsKeepTheirContentsAcrossReopen() throws Exception {
		// The sub folder does not exist yet, so opening the list must create it.
		String path = new File(tmp.getRoot(), "sub/numbers.dat").getPath();
		DiskMappedNumberList<Long> longs = new DiskMappedNumberList<Long>(3, Long.class, path);
		longs.add(5000000000L);
		longs.add(-1L);
		longs.add(7L);
		// Capacity 3 is reached, so a fourth add returns false instead of growing.
		assertFalse(longs.add(8L)); // full
		longs.put(1, 2L);
		longs.close();
		DiskMappedNumberList<Long> reopened = new DiskMappedNumberList<Long>(3, Long.class, path);
		// Reopening the path with the same capacity and type reads back the stored values,
		// including the put at index 1.
		assertEquals(Arrays.asList(5000000000L, 2L, 7L), reopened.subList(0, 3));
		reopened.close();

		String strings = new File(tmp.getRoot(), "strings.dat").getPath();
		DiskMappedStringList list = new DiskMappedStringList(4, 3, strings);
		list.add("abc");
		list.add("xyz");
		list.close();
		DiskMappedStringList again = new DiskMappedStringList(4, 3, strings);
		assertEquals(2, again.size());
		assertEquals("xyz", again.get(1));
		again.close();
	}

	@Test
	public void fullSetsReplaceTheirOldestEntry() throws Exception {
		String path = new File(tmp.getRoot(), "set.dat").getPath();
		DiskMappedNumberSet<Integer> set = new DiskMappedNumberSet<Integer>(2, Integer.class, path);
		set.add(1);
		set.add(2);
		set.add(2);
		set.add(3);
		// The duplicate 2 is ignored, and adding 3 to the full set of capacity 2 evicts 1, the
		// oldest entry.
		assertEquals(2, set.size());
		assertFalse(set.contains(1));
		assertTrue(set.contains(2) && set.contains(3));

		// A second set opened on the same file sees the entries the first one wrote.
		DiskMappedNumberSet<Integer> reopened = new DiskMappedNumberSet<Integer>(2, Integer.class, path);
		assertTrue(reopened.contains(3) && reopened.contains(2));

		DiskMappedStringSet strings = new DiskMappedStringSet(2, 2, new File(tmp.getRoot(), "sset.dat").getPath());
		strings.add("aa");
		strings.add("bb");
		strings.add("cc");
		assertFalse(strings.contains("aa"));
		assertTrue(strings.contains("cc"));
		// cc is already present, so add returns false.
		assertFalse(strings.add("cc"));
	}

	/**
	 * The timeout fails the test if add on a full set hangs while another thread keeps clearing
	 * it.
	 */
	@Test(timeout = 10000)
	public void aFullSetTakesAddsWhileAnotherThreadClearsIt() throws Exception {
		final DiskMappedNumberSet<Integer> set = new DiskMappedNumberSet<Integer>(2, Integer.class, new File(tmp.getRoot(), "busy.dat").getPath());
		Thread clearer = new Thread() {
			public void run() {
				for (int i = 0; i < 20000; i++) {
					set.clear();
				}
			}
		};
		clearer.start();
		for (int i = 0; i < 200000; i++) {
			set.add(i);
		}
		clearer.join();
	}

	@Test
	public void removeAllGoesOnPastAnAbsentElement() throws Exception {
		DiskMappedNumberList<Long> list = new DiskMappedNumberList<Long>(4, Long.class, new File(tmp.getRoot(), "rm.dat").getPath());
		list.addAll(Arrays.asList(1L, 2L, 3L));
		// removeAll returns false here even though 2 is removed, and it carries on past the absent
		// 9.
		assertFalse(list.removeAll(Arrays.asList(9L, 2L)));
		assertEquals(Arrays.asList(1L, 3L), list.subList(0, 2));
	}

	@Test
	public void safeSublist() {
		List<Integer> list = Arrays.asList(1, 2, 3, 4);
		assertEquals(Arrays.asList(2, 3), ListTool.safeSublist(list, 1, 3));
		assertEquals(Arrays.asList(3, 4), ListTool.safeSublist(list, 2, 10));
		// A start past the end or a negative start returns the whole list, while an end beyond the
		// size is clamped.
		assertEquals(list, ListTool.safeSublist(list, 3, 1));
		assertEquals(list, ListTool.safeSublist(list, -1, 2));
	}
}
