/*
 * Lists client device types, each with a numeric id and a display text. getDeviceEnum maps an id
 * back to its constant, and the is-methods group the types, with mobile meaning Android or iOS.
 */
package com.eltevel.utils.web;

public enum FromType {
	PC(1, "PC"),
	ANDROID(2, "Android"),
	IOS(3, "ios"),
	
	NULL(-1, "null");
	
	FromType(int id, String desc) {
		this.id = id;
		this.desc = desc;
	}

	/**
	 * 检索
	 * 
	 * @param id
	 * @return
	 */
	public static FromType getDeviceEnum(int id) {
		for (FromType device : values()) {
			if (device.getId() == id) {
				return device;
			}
		}
		// Unknown ids such as 0 return NULL rather than a null reference, so callers need no null
		// check.
		return NULL;
	}
	
	private int id;
	private String desc;
	
	public int getId() {
		return id;
	}

	public String getDesc() {
		return desc;
	}

	public boolean isPC() {
		return this == PC;
	}

	public boolean isAndroid() {
		return this == ANDROID;
	}
	
	public boolean isIOS() {
		return this == IOS;
	}
	
	public boolean isMobile() {
		return isAndroid() || isIOS();
	}
}
