/*
 * Splits a page URL into a ViewUrlType and its decoded ids. getViewUrlType picks the first type in
 * getAllViewUrlType order whose rule occurs in the URL. parseUrl then chooses by type whether one
 * code or two codes are read through that type's Pattern. Codes become ints via
 * IdEncrypter.decrypt and are stored in UrlParseResult as id and iid; unrecognised URLs give null.
 */
package com.eltevel.utils.web;

import com.eltevel.util.encry.IdEncrypter;
import com.eltevel.utils.json.JsonTool;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;

public class ReUrlTool {

	/**
	 * 返回两个id ，一个是iid( 剧集函数，单视频id， 周边id ),一个是id(剧集id)
	 */
	private static Map<String, Integer> parse2(String url,
			ViewUrlType viewUrlType) {
		Map<String, Integer> result = new HashMap<String, Integer>();
		if (StringUtils.isEmpty(url))
			return result;
		String id = null;
		String iid = null;
		// The whole URL must match; group 1 becomes id and group 3 becomes iid, and a missing or
		// empty group is stored as 0, so both keys are always present.
		Matcher matcher = viewUrlType.getPattern().matcher(url);
		if (matcher.matches()) {
			id = matcher.group(1);
			iid = matcher.group(3);
		}
		if (StringUtils.isNotEmpty(id)) {
			result.put("id", IdEncrypter.decrypt(id));
		} else {
			result.put("id", 0);
		}
		if (StringUtils.isNotEmpty(iid)) {
			result.put("iid", IdEncrypter.decrypt(iid));
		} else {
			result.put("iid", 0);
		}
		return result;
	}

	/**
	 * Single-code form of parse2: decodes only group 1 of a full match, otherwise returns 0.
	 */
	private static int parse1(String url, ViewUrlType viewUrlType) {
		if (StringUtils.isEmpty(url))
			return 0;
		String id = null;
		Matcher matcher = viewUrlType.getPattern().matcher(url);
		if (matcher.matches()) {
			id = matcher.group(1);
		}
		if (StringUtils.isNotEmpty(id)) {
			return IdEncrypter.decrypt(id);
		} else {
			return 0;
		}
	}

	public static ViewUrlType getViewUrlType(String viewUrl) {
		if (StringUtils.isBlank(viewUrl)) {
			return ViewUrlType.未知;
		}
		for (ViewUrlType vut : ViewUrlType.getAllViewUrlType()) {
			if (viewUrl.indexOf(vut.getRule()) > 0) {
				return vut;
			}
		}
		return ViewUrlType.未知;
	}

	public static UrlParseResult parseUrl(String viewUrl) {
		ViewUrlType vut = getViewUrlType(viewUrl);
		if (vut.isNull()) {
			return null;
		}
		UrlParseResult upr = new UrlParseResult();
		upr.setViewUrlType(vut);
		// Cover pages carry only the collection id and single-video pages only the item id, while
		// album, side-video and playlist play pages carry both; any other type leaves both fields
		// unset.
		if (vut.is剧集封面页() || vut.is豆单封面页()) {
			upr.setId(parse1(viewUrl, vut));
		} else if (vut.is单视频播放页()) {
			upr.setIid(parse1(viewUrl, vut));
		} else if (vut.is剧集播放页() || vut.is周边播放页() || vut.is豆单播放页()) {
			Map<String, Integer> map = parse2(viewUrl, vut);
			upr.setIid(map.get("iid"));
			upr.setId(map.get("id"));
		}
		return upr;
	}

	public static void main(String[] args) {
		System.out.println(JsonTool.writeValueAsString(parseUrl("http://www.eltevel.com/programs/view/BheAHdht61w/")));
	}
}
