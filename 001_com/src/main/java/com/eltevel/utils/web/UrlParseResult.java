/*
 * Mutable holder for the result of parsing a video URL. It keeps a view type and two int
 * identifiers, id and iid, set and read through plain accessors.
 */
package com.eltevel.utils.web;

/**
 * 视频URL解析结果
 */
public class UrlParseResult {

	private ViewUrlType viewUrlType;

	private int id;

	private int iid;

	public ViewUrlType getViewUrlType() {
		return viewUrlType;
	}

	public void setViewUrlType(ViewUrlType viewUrlType) {
		this.viewUrlType = viewUrlType;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getIid() {
		return iid;
	}

	public void setIid(int iid) {
		this.iid = iid;
	}
}
