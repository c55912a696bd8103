/*
 * Classifies an HTTP request as crawler traffic by scanning its User-Agent header for
 * case-sensitive substrings from a static keyword list, with the request overload delegating to
 * the string overload.
 */
package com.eltevel.utils.filter;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SpiderTool {
    private static final Logger log = Logger.getLogger(SpiderTool.class);
    private static final List<String> SPRIDER_KEYWORD_LIST = new ArrayList<String>();

    static {
        // Because contains is case-sensitive, "pider" covers both "Spider" and "spider", and
        // "fetch" and "Fetch" are listed separately.
        SPRIDER_KEYWORD_LIST.add("pider");
        SPRIDER_KEYWORD_LIST.add("bot");
        SPRIDER_KEYWORD_LIST.add("fetch");
        SPRIDER_KEYWORD_LIST.add("Fetch");
    }

    public static boolean isSprider(final HttpServletRequest request) {
        if (request == null) {
            return false;
        }
        return isSprider(request.getHeader("User-Agent"));
    }

    public static boolean isSprider(final String userAgent) {
        // A missing or empty User-Agent counts as a crawler, whereas a null request returns false.
        if (StringUtils.isEmpty(userAgent)) {
            return true;
        }
        for (final String keyword : SPRIDER_KEYWORD_LIST) {
            if (userAgent.contains(keyword)) {
                return true;
            }
        }
        return false;
    }
}
