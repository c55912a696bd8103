/*
 * Converts integers to string arrays and copies varargs into a mutable list.
 */
package com.eltevel.utils.lang;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class ArrayTool {
	private static final Logger log = Logger.getLogger(ArrayTool.class);

	public static void main(String[] args) {
		for (String s : int2str(1, 2)) {
			System.out.println(s);
		}
	}

	/**
	 * A null element becomes the string "null", since String.valueOf(Object) is chosen for
	 * Integer.
	 */
	public static String[] int2str(Collection<Integer> nums) {
		String[] ss = new String[nums.size()];
		int idx = 0;
		for (Integer v : nums) {
			ss[idx++] = String.valueOf(v);
		}
		return ss;
	}

	public static String[] int2str(Integer... nums) {
		return int2str(Arrays.asList(nums));
	}

	/**
	 * 建立泛型的链表
	 * 
	 * @param <T> 链表对象的类型
	 * @param v 链表对象的初始值
	 * @return 建立泛型链表
	 */
	public static <T> List<T> array2List(T... v) {
		// Copying into a LinkedList gives a list that can grow, unlike the fixed-size view from
		// Arrays.asList.
		return new LinkedList<T>(Arrays.asList(v));
	}
}
