/*
 * Shows subList and offers a sublist helper that clamps end to the size and returns the whole list
 * for a null, empty or invalid range.
 */
package com.eltevel.utils.collection;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class ListTool {
	public static void main(String[] args) {
		List<Integer> ii = Arrays.asList(1,2,3,4);
		System.out.println(ii.subList(0,2));
	}
	
	public static <T> List<T> safeSublist(List<T> list, int start, int end){
		if(CollectionUtils.isEmpty(list)){
			return list;
		}
		
		int size = list.size();
		// With size 4, start 1 and end 10, end is clamped to 4 and the result is the view [2, 3,
		// 4].
		if(start<0 || start>=size ||end<=0 ||start>=end){
			return list;
		}
		if(end>=size) end = size;
		
		return list.subList(start, end);
	}
}
