/*
 * Holder that pairs a map from Long keys to IpEntity values with an array of Long begin numbers;
 * the setters store the given references without copying them.
 */
package com.eltevel.utils.web;

import java.util.Map;

class IpAllSet {
	private Map<Long, IpEntity> ipMap;
	private Long[] ipBeginNumbers;

	public Map<Long, IpEntity> getIpMap() {
		return ipMap;
	}

	public void setIpMap(Map<Long, IpEntity> ipMap) {
		this.ipMap = ipMap;
	}

	public Long[] getIpBeginNumbers() {
		return ipBeginNumbers;
	}

	public void setIpBeginNumbers(Long[] ipBeginNumbers) {
		this.ipBeginNumbers = ipBeginNumbers;
	}

}
