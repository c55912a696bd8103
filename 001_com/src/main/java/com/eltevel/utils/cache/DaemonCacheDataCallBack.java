/*
 * Loads a key's value for DaemonCache; null means no data.
 */
package com.eltevel.utils.cache;

public interface DaemonCacheDataCallBack<K, V> {

	V getDataByKey(K key) throws DaemonCacheDataCallBackException;

}
