/*
 * Extracts numeric ids from site page URLs by finding a fixed path segment, cutting out the
 * fixed-length code that follows it and passing that code to IdEncrypter.decrypt. The public
 * getters only choose which segment to search for. getIdByUrl reads the code directly after the
 * segment, and getItemIdByUrl reads the second code after it. getViewUrlType classifies a URL by
 * which segment it contains. Parsing failures yield 0 instead of an exception.
 */
package com.eltevel.utils.web;

import com.eltevel.util.encry.IdEncrypter;
import com.eltevel.utils.lang.StrUtils;

import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@Deprecated
public class ParseUrlTool {

	private static final Logger logger = Logger.getLogger(ParseUrlTool.class);

	/**
	 * Each code in the URL is exactly this many characters long; a shorter tail makes substring
	 * throw, and the parsers turn that into 0.
	 */
	private static final int CODE_LENGTH = 11;
	/**
	 * One code plus its one-character separator, so getItemIdByUrl steps over the first code and
	 * the slash after it.
	 */
	private static final int NEXT_CODE_OFFSET = 12;

	/**
	 * Path segments located with indexOf; the parsers' regex parameter receives these and matches
	 * them literally, not as patterns.
	 */
	private static final String 单视频播放页规则 = "/programs/view/";
	private static final String 剧集播放页规则 = "/albumplay/";
	private static final String 剧集封面页规则 = "/albumcover/";
	private static final String 豆单播放页规则 = "/listplay/";
	private static final String 周边播放页规则 = "/oplay/";

	public static int getAlbumIdByAlbumPlayUrl(String albumPlayUrl) {
		return getIdByUrl(albumPlayUrl, 剧集播放页规则);
	}

	public static int getAlbumIdByOPlayUrl(String oPlayUrl) {
		return getIdByUrl(oPlayUrl, 周边播放页规则);
	}

	public static int getAlbumIdByAlbumCoverUrl(String albumCoverUrl) {
		return getIdByUrl(albumCoverUrl, 剧集封面页规则);
	}

	public static int getPlaylistIdByPlaylistPlayUrl(String playlistPlayUrl) {
		return getIdByUrl(playlistPlayUrl, 豆单播放页规则);
	}

	public static int getItemIdByViewUrl(String viewUrl) {
		return getIdByUrl(viewUrl, 单视频播放页规则);
	}

	public static int getItemIdByAlbumPlayUrl(String albumPlayUrl) {
		return getItemIdByUrl(albumPlayUrl, 剧集播放页规则);
	}

	public static int getItemIdByOPlayUrl(String oPlayUrl) {
		return getItemIdByUrl(oPlayUrl, 周边播放页规则);
	}

	public static int getItemIdByPlaylistPlayUrl(String playlistPlayUrl) {
		return getItemIdByUrl(playlistPlayUrl, 豆单播放页规则);
	}

	/**
	 * Returns the code that directly follows the segment: for .../albumplay/97kFWRRv1dQ.html the
	 * 11 characters 97kFWRRv1dQ are decrypted. Blank input, a missing segment, a too-short tail or
	 * any exception from decrypt give 0.
	 */
	private static int getIdByUrl(String url, String regex) {
		try {
			if (StringUtils.isBlank(url) || StringUtils.isBlank(regex)) {
				return 0;
			}
			int pos = url.indexOf(regex);
			if (pos == -1) {
				return 0;
			}
			pos += regex.length();
			String id = url.substring(pos, pos + CODE_LENGTH);
			return IdEncrypter.decrypt(id);
		} catch (Exception e) {
			logger.error(StrUtils.ex2Str(e));
			return 0;
		}
	}

	private static int getItemIdByUrl(String url, String regex) {
		try {
			if (StringUtils.isBlank(url) || StringUtils.isBlank(regex)) {
				return 0;
			}
			int pos = url.indexOf(regex);
			if (pos == -1) {
				return 0;
			}
			// For .../listplay/0OO4-X_sTyE/aSg-1YRXMeE.html this jumps past 0OO4-X_sTyE and the
			// slash, so aSg-1YRXMeE is decoded; the URL must follow the segment, code, separator,
			// code layout.
			pos += (regex.length() + NEXT_CODE_OFFSET);
			String itemId = url.substring(pos, pos + CODE_LENGTH);
			return IdEncrypter.decrypt(itemId);
		} catch (Exception e) {
			logger.error(StrUtils.ex2Str(e));
			return 0;
		}
	}

	public static ViewUrlType getViewUrlType(String viewUrl) {
		if (StringUtils.isBlank(viewUrl)) {
			return ViewUrlType.未知;
		}
		// Keys are the values later passed to ViewUrlType.valueOfByValue, and the TreeMap keeps
		// them sorted so the single-video rule is tried before the playlist, album play, side
		// video and album cover rules.
		TreeMap<Integer, Integer> map = new TreeMap<Integer, Integer>();
		map.put(1, viewUrl.indexOf(单视频播放页规则));
		map.put(2, viewUrl.indexOf(豆单播放页规则));
		map.put(3, viewUrl.indexOf(剧集播放页规则));
		map.put(4, viewUrl.indexOf(周边播放页规则));
		map.put(5, viewUrl.indexOf(剧集封面页规则));
		// entries are taken in key order; the first rule found in the url wins
		while (map.entrySet().iterator().hasNext()) {
			// pollFirstEntry removes each entry, so the loop ends after all five are tried;
			// indexOf gives -1 for an absent segment, so a /listplay/ URL skips key 1 and returns
			// type 2.
			Map.Entry<Integer, Integer> e = map.pollFirstEntry();
			if (e.getValue() > 0) {
				return ViewUrlType.valueOfByValue(e.getKey());
			}
		}
		return ViewUrlType.未知;
	}

	/**
	 * Prints the type name, value and is… checks for sample URLs as a manual run of
	 * getViewUrlType.
	 */
	public static void main(String[] args) {
		System.out
				.println("ViewUrlType: "
						+ getViewUrlType(
								"http://www.eltevel.com/programs/view/9ADdU1vijX4/")
								.getName());
		System.out
				.println("ViewUrlType: "
						+ getViewUrlType(
								"http://www.eltevel.com/programs/view/9ADdU1vijX4/")
								.getValue());

		System.out
				.println("ViewUrlType: "
						+ getViewUrlType(
								"http://www.eltevel.com/listplay/0OO4-X_sTyE/aSg-1YRXMeE.html")
								.getName());
		System.out
				.println("ViewUrlType: "
						+ getViewUrlType(
								"http://www.eltevel.com/listplay/0OO4-X_sTyE/aSg-1YRXMeE.html")
								.getValue());

		System.out.println("ViewUrlType: "
				+ getViewUrlType("http://www.eltevel.com/albumplay/97kFWRRv1dQ.html")
						.getName());
		System.out.println("ViewUrlType: "
				+ getViewUrlType("http://www.eltevel.com/albumplay/97kFWRRv1dQ.html")
						.getValue());

		System.out
				.println("ViewUrlType: "
						+ getViewUrlType(
								"http://www.eltevel.com/programs/view/9ADdU1vijX4/")
								.is单视频播放页());
		System.out
				.println("ViewUrlType: "
						+ getViewUrlType(
								"http://www.eltevel.com/programs/view/9ADdU1vijX4/")
								.is豆单播放页());
		System.out.println("ViewUrlType: "
				+ getViewUrlType(
						"http://www.eltevel.com/programs/view/9ADdU1vijX4/")
						.is剧集播放页());
		System.out.println("ViewUrlType: "
				+ getViewUrlType(
						"http://www.eltevel.com/programs/view/9ADdU1vijX4/")
						.is周边播放页());
		System.out.println("ViewUrlType: "
				+ getViewUrlType(
						"http://www.eltevel.com/albumcover/97kFWRRv1dQ.html")
						.is剧集封面页());
	}
}
