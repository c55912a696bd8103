/*
 * Subclasses produce the value for a single key through GenValue, and GenValueMap builds a map by
 * calling GenValue once for each key in a collection.
 */
package com.eltevel.utils.cache;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class ValueGenerator{ 
	/**
	 * 产生单条相关数据
	 */
	public abstract Object GenValue(String cacheName,Object key);	
	/**
	 * 产生多条相关数据
	 */
	public  Map GenValueMap(String cacheName,Collection keys){
		HashMap datas = new HashMap();
		Iterator ite = keys.iterator();
		while (ite.hasNext()){
			Object key = ite.next();
			Object value = GenValue(cacheName, key);
			// A duplicate key keeps only its last generated value, and a null value is stored as
			// it is.
			datas.put(key,value);
		}
		return datas;
	};
}
