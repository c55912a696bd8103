/*
 * Supplies cache access records one at a time; analyseTimeCache stops once getNext returns null.
 */
package com.eltevel.utils.cache.util;

public interface CacheDataSource
{
	public CacheData getNext();
}
