/*
 * Names cache commands; each constant's command string is its name without the leading underscore.
 */
package com.eltevel.utils.client;

/**
 * 缓存操作命令
 */
public enum MemCmd {
	_get, _set, _delete, _flush;

	/**
	 * 命令名称, 如 get
	 */
	public String getCmd() {
		// Example: _delete gives "delete".
		return name().substring(1);
	}

	/**
	 * Linear lookup by command string; unknown input or null yields null.
	 */
	public static MemCmd valueOfCmd(String cmd) {
		for (MemCmd item : values()) {
			if (item.getCmd().equals(cmd)) {
				return item;
			}
		}
		return null;
	}
}
