/*
 * Escapes text for HTML and JavaScript and cuts strings to a byte length measured in GBK.
 * escapeHTML works from a character-to-entity table and then restores numeric entities that were
 * already in the input. truncateStrByByte feeds the length-limited escapeHTML overload.
 * truncateIdName joins names, stops at a length limit, then escapes the result. js and html are
 * separate escapers with their own rules and do not depend on the table.
 */
package com.eltevel.utils.text;

import com.eltevel.utils.bean.IdName;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 转义字符的工具类
 * 
 * 
 */
public class EscapeUtil {
    /**
     * Each character maps to the entity that replaces it. '&' maps to a single entity, so the text
     * is never escaped twice in one pass.
     */
    private static final Map<Character, String> SPECIAL_CHAR = new HashMap<Character, String>();
    private static final String DEFAULT_ENCODE = "GBK";

    static {
        SPECIAL_CHAR.put(Character.valueOf('<'), "&lt;");
        SPECIAL_CHAR.put(Character.valueOf('>'), "&gt;");
        SPECIAL_CHAR.put(Character.valueOf('\''), "&#39;");
        SPECIAL_CHAR.put(Character.valueOf('"'), "&quot;");
        SPECIAL_CHAR.put(Character.valueOf('{'), "&#123;");
        SPECIAL_CHAR.put(Character.valueOf('}'), "&#125;");
        SPECIAL_CHAR.put(Character.valueOf('&'), "&amp;");
        SPECIAL_CHAR.put(Character.valueOf('@'), "&#64;");
    }

    /**
     * Matches an ampersand that was escaped in front of a numeric reference, such as the
     * "&amp;#60" left after escaping an input "&#60;".
     */
    private static final Pattern pattern1 = Pattern.compile("&amp;#\\d+");

    /**
     * 将字符串转义<br>
     * 
     * @param str
     * @return
     */
    public static String escapeHTML(String str) {
        if (StringUtils.isBlank(str)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();

        char[] characters = str.toCharArray();
        for (int i = 0; i < characters.length; i++) {
            char c = characters[i];
            String specialStr = SPECIAL_CHAR.get(c);
            if (specialStr == null) {
                sb.append(Character.valueOf(characters[i]));
            } else {
                sb.append(specialStr);
            }
        }
        String result = sb.toString();
        // This restores numeric entities that were already present. "&#60;" became "&amp;#60;",
        // substring(6) drops the six characters "&amp;#" to leave "60", and the result is "&#60;"
        // again.
        Matcher matcher = pattern1.matcher(result);
        while (matcher.find()) {
            String gOne = matcher.group();
            String gTwo = gOne.substring(6);
            result = result.replace(gOne, "&#" + gTwo);
        }
        return result;
    }

    /**
     * 
     * @param str
     * @param maxByteLen
     * @return
     */
    public static String escapeHTML(String str, int maxByteLen) {
        // The text is cut before it is escaped, so the byte limit applies to the raw text, and the
        // entities can make the output longer.
        String temp = truncateStrByByte(str, maxByteLen, true);
        if (temp == null) {
            return temp;
        } else {
            return escapeHTML(temp);
        }
    }

    public static String jsReplace(String str) {
        if (StringUtils.isBlank(str)) {
            return "";
        } else {
            // Backslashes are doubled first, so the backslashes added for quotes and newlines are
            // not doubled again.
            String strs = StringUtils.replace(str, "\\", "\\\\");
            strs = StringUtils.replace(strs, "\"", "\\\"");
            strs = StringUtils.replace(strs, "'", "\\'");
            strs = strs.replaceAll("\r?\n", "\\\\n");
            strs = strs.replaceAll("\r", "\\\\n");
            // Turns a case-insensitive "</script>" into "<\/script>", so the value cannot end an
            // inline script block.
            strs = strs.replaceAll("(?i)</(script>)", "<\\\\/$1");
            return strs;
        }
    }

    /**
     * 按字符串实际长度（字节数）截取字符串
     * 
     * @param original
     *            String 原始字符串
     * @param count
     *            int 截取位数
     * @return String 截取后的字符串
     */
    public static String truncateStrByByte(String original, int count, boolean isPostfix) {
        // In suffix mode one byte is taken off the budget before the "..." is added.
        if (isPostfix) {
            count--;
        }
        try {
            // 原始字符串
            String orignal = original;
            // 字符串的字节数
            int byteSum = 0;
            // 截取字符串的字节数
            int byteCut = 0;
            if (orignal == null) {
                return "";
            } else if (orignal.getBytes(DEFAULT_ENCODE).length <= count) {
                return orignal;
            }
            // 遍历字符串
            for (int i = 0; i < orignal.length(); i++) {
                // 前i个字符的字节数(汉字2个字节，英文1个字节)
                byteSum += orignal.substring(i, i + 1).getBytes(DEFAULT_ENCODE).length;
                // 当byteSum大于等于count时，存贮截好的字节数
                if (byteSum >= count) {
                    // byteCut is the index of the first character whose cumulative byte count
                    // reaches count. For "ab中文" with count 5, it stops at index 3 (6 bytes).
                    byteCut = i;
                    // 跳出循环
                    break;
                }
            }
            if (isPostfix) {
                // In suffix mode the character that reached the limit is dropped. "ab中文" with
                // count 5 becomes count 4, stops at index 2, and returns "ab...".
                return orignal.substring(0, byteCut) + "...";
            } else {
                // When the sum lands exactly on count, that character still fits. With count 4,
                // "ab中文" stops at index 2 and returns "ab中".
                if (byteSum == count) { // 截取位数是一个双字节的字符，应该再加1位
                    return orignal.substring(0, byteCut + 1);
                } else {
                    return orignal.substring(0, byteCut);
                }
            }

        } catch (Exception ex) {
            // If the encoding is not supported, or any other failure occurs, the result is an
            // empty string.
            return "";
        }
    }

    /**
     * 字符串截取工具(注意null处理)
     * 
     * @param bags
     * @param byteLen
     * @param preStr
     *            可填"@"
     * @return
     */
    public static String truncateIdName(Collection<? extends IdName<?>> bags, int byteLen, String preStr) {
        if (CollectionUtils.isEmpty(bags)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (IdName<?> bag : bags) {
            String str = preStr + bag.getName();
            // The length is counted in chars, not bytes, and leaves out the one prefix that is
            // later removed. With preStr "@", names "ab" and "cd", and a limit of 4, "@ab" fits
            // (2) but "@cd" would give 5, so it stops. Joining stops at the first name that does
            // not fit.
            if ((sb.length() + str.length() - preStr.length()) > byteLen) {
                break;
            }
            sb.append(str);
        }
        // Removes the leading prefix, so "@ab@cd" becomes "ab@cd".
        sb.delete(0, preStr.length());
        return escapeHTML(sb.toString());
    }

    /**
     * 对字符串进行js转义
     * 
     * @param text
     * @return
     */
    public static final String js(String text) {
        return escapeJs(text);
    }

    private static final String escapeJs(String text) {
        if (StringUtils.isBlank(text)) {
            return "";
        }
        // The backslash has to be escaped before the other replacements add backslashes. "/" is
        // escaped so that "</" cannot appear.
        text = text.replace("\\", "\\\\");
        text = text.replace("'", "\\'");
        text = text.replace("\"", "\\\"");
        text = text.replace("/", "\\/");
        text = text.replace("\b", "\\b");
        text = text.replace("\f", "\\f");
        text = text.replace("\n", "\\n");
        text = text.replace("\r", "\\r");
        text = text.replace("\t", "\\t");
        return text;
    }

    /**
     * 对字符串进行html转义
     * 
     * @param text
     * @return
     */
    public static final String html(String text) {
        return escapeHtml(text);
    }

    private static final String escapeHtml(String text) {
        if (StringUtils.isBlank(text)) {
            return "";
        }
        // Numeric references are used. Each one starts with '&', so the ampersand rule below has
        // to run last.
        text = text.replace("<", "&#60;");
        text = text.replace(">", "&#62;");
        text = text.replace("\"", "&#34;");
        text = text.replace("'", "&#39;");
        // A bare '&' is escaped only when it does not begin something like "&name;" or "&#123".
        // This keeps the references made above, and those already in the input, as they are. "a &
        // b" becomes "a &#38; b".
        text = text.replaceAll("&(?![\\w#]+;|#\\d+)", "&#38;");
        return text;
    }
}
