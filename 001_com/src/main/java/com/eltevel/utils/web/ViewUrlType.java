/*
 * Classifies video-site page URLs by a path marker, each type having an int value and a pattern
 * that captures one or two 11-character codes after that marker.
 */
package com.eltevel.utils.web;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 视频网站的页面类型
 */
public enum ViewUrlType {
	/**
	 * 未知 has no rule and no pattern; it is the fallback and the null type.
	 */
	未知(0, null), 单视频播放页(1, "/programs/view/"), 豆单播放页(2, "/listplay/"), 剧集播放页(3, "/albumplay/"), 周边播放页(4, "/oplay/"), 剧集封面页(
			5, "/albumcover/"), 豆单封面页(6, "/listcover/");

	private final int value;

	private final String rule;

	private final Pattern pattern;

	ViewUrlType(int value, String rule) {
		this.value = value;
		this.rule = rule;
		// group 1: 第一个编码, group 3: 可选的第二个编码
		this.pattern = rule == null ? null : Pattern.compile(".*" + Pattern.quote(rule) + "([\\w-]{11})(/([\\w-]{11}))?.*");
	}

	/**
	 * Unknown values map to 未知, never null.
	 */
	public static ViewUrlType valueOfByValue(int value) {
		for (ViewUrlType type : values()) {
			if (type.value == value) {
				return type;
			}
		}
		return 未知;
	}

	/**
	 * Leaves out 未知, so only types with a pattern are listed.
	 */
	public static List<ViewUrlType> getAllViewUrlType() {
		List<ViewUrlType> result = new ArrayList<ViewUrlType>();
		for (ViewUrlType type : values()) {
			if (!type.isNull()) {
				result.add(type);
			}
		}
		return result;
	}

	public String getRule() {
		return rule;
	}

	/**
	 * Null for 未知, so callers must check isNull before matching.
	 */
	public Pattern getPattern() {
		return pattern;
	}

	public boolean isNull() {
		return this == 未知;
	}

	/**
	 * The constant's own name, as declared.
	 */
	public String getName() {
		return name();
	}

	public int getValue() {
		return value;
	}

	public boolean is单视频播放页() {
		return this == 单视频播放页;
	}

	public boolean is豆单播放页() {
		return this == 豆单播放页;
	}

	public boolean is剧集播放页() {
		return this == 剧集播放页;
	}

	public boolean is周边播放页() {
		return this == 周边播放页;
	}

	public boolean is剧集封面页() {
		return this == 剧集封面页;
	}

	public boolean is豆单封面页() {
		return this == 豆单封面页;
	}
}
