/*
 * Holds up to maxSize byte arrays under rising integer ids, evicting the lowest id when full. For
 * example, with maxSize 200 the 201st add drops id 1. get removes what it returns, so each id is
 * read once.
 */
package com.eltevel.utils.mixsocket;

import java.util.TreeMap;

import org.apache.log4j.Logger;

public class ReturnDataTempStore {
	private TreeMap<Integer, byte[]> dataStore;
	private int maxSize;
	private int seqId = 0;
	private static Logger logger = Logger
			.getLogger(ReturnDataTempStore.class);

	ReturnDataTempStore(int maxSize) {
		dataStore = new TreeMap<Integer, byte[]>();
		this.maxSize = maxSize;
	}

	synchronized int add(byte[] data) {
		seqId++;
		dataStore.put(seqId, data);
		if (dataStore.size() > this.maxSize) {
			int firstKey = dataStore.firstKey();
			dataStore.remove(firstKey);
		}
		return seqId;
	}

	synchronized byte[] get(int id) {
		byte data[] = dataStore.get(id);
		dataStore.remove(id);
		return data;
	}
	void debugInfo(){
		logger.info(dataStore);
	}
}
