/*
 * Describes one IP range by numeric start and end address with an operator code.
 */
package com.eltevel.utils.web;

/**
 * IP段: 开始IP, 结束IP 与运营商编码
 */
public class IpEntity {

	/**
	 * Numeric addresses held as long, so values above 127.x.x.x stay positive.
	 */
	private long beginIp;

	private long endIp;

	/**
	 * Operator code that applies to every address from beginIp to endIp.
	 */
	private String operCode;

	public long getBeginIp() {
		return beginIp;
	}

	public void setBeginIp(long beginIp) {
		this.beginIp = beginIp;
	}

	public long getEndIp() {
		return endIp;
	}

	public void setEndIp(long endIp) {
		this.endIp = endIp;
	}

	public String getOperCode() {
		return operCode;
	}

	public void setOperCode(String operCode) {
		this.operCode = operCode;
	}
}
