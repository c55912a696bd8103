/*
 * Decodes a search response given as a positional JSON array, where parse reads the time used,
 * item count, item ids, list ids and list count by index into the setters.
 */
package com.eltevel.msn.model;

import org.json.simple.JSONArray;
import org.json.simple.JSONValue;

/**
 * 搜索结果
 *
 */
public class SearchResult {
	private double timeUsed;
	private long itemCount;
	private long listCount;
	private long itemIdArray[];
	private long listArray[];
	
	/**
	 * 解析json数据
	 * @param json
	 * @return
	 */
	public static SearchResult parse(String json){
		JSONArray ja=(JSONArray)JSONValue.parse(json);
		SearchResult sr=new SearchResult();
		// Element 0 is stored only when it decodes as a Double, so a whole number such as 3
		// decodes as Long and leaves timeUsed at 0.0.
		if(ja.get(0) instanceof Double){
			sr.setTimeUsed((Double)ja.get(0));
		}
		sr.setItemCount((Long)ja.get(1));
		// Element 2 must be an array of integers, because each entry is unboxed from Long and a
		// fractional entry throws ClassCastException.
		JSONArray ja1=(JSONArray)ja.get(2);
		long id[]=new long[ja1.size()];
		for(int i=0;i<id.length;i++){
			id[i]=(Long)ja1.get(i);
		}
		sr.setItemIdArray(id);
		JSONArray ja2=(JSONArray)ja.get(3);
		long id2[]=new long[ja2.size()];
		for(int i=0;i<id2.length;i++){
			id2[i]=(Long)ja2.get(i);
		}
		sr.setListArray(id2);
		// The list count sits at index 4, after the list id array at index 3.
		sr.setListCount((Long)ja.get(4));
		return sr;
	}
	public double getTimeUsed() {
		return timeUsed;
	}
	public void setTimeUsed(double timeUsed) {
		this.timeUsed = timeUsed;
	}
	public long getItemCount() {
		return itemCount;
	}
	public void setItemCount(long itemCount) {
		this.itemCount = itemCount;
	}
	public long getListCount() {
		return listCount;
	}
	public void setListCount(long listCount) {
		this.listCount = listCount;
	}
	public long[] getItemIdArray() {
		return itemIdArray;
	}
	public void setItemIdArray(long[] itemIdArray) {
		this.itemIdArray = itemIdArray;
	}
	public long[] getListArray() {
		return listArray;
	}
	public void setListArray(long[] listArray) {
		this.listArray = listArray;
	}
}
