/*
 * Utility methods for text, dates, numbers, hashing and HTML/XML escaping; all of them are static
 * and stateless, apart from reading the system clock and the platform default charset. Date
 * helpers pass text and Date values through the DATE_FORMAT and DATETIME_FORMAT patterns, and each
 * call makes a new formatter. Escaping and replacement helpers copy unchanged runs of input in
 * bulk and return the original instance when nothing had to change. The two hashing methods share
 * MD5 and differ only in encoding: byte2hexString for hex, base64Str for Base64. Most methods
 * return null, "" or a default instead of throwing on null or unparsable input, but each method
 * chooses its own fallback.
 */
package com.eltevel.utils.lang;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

import java.util.Base64;

/**
 * 字符操作类 <BR>
 * 
 */
public class StringUtil {

    /**
     * Used only by parseInt, to log conversions that fail.
     */
    private static Logger logger = Logger.getLogger(StringUtil.class);

    public static final String DATE_FORMAT = "yyyy-MM-dd";

    public static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static final String MONTH_FORMAT = "yyyy-MM";

    /**
     * Span in milliseconds that getDateFront subtracts once per unit of its argument; it is a long
     * literal, so the product there is computed in long arithmetic.
     */
    public static final long MONTH_LONG = 2651224907l;

    public StringUtil() {
    }

    /**
     * Each call puts the entity or tag (second argument) where the literal character or line break
     * (third argument) appears, because repstr searches for its last argument. The "<br>" steps
     * run after the "<" and ">" steps so the tags they insert are not escaped again.
     */
    public static String formatStr(String str) {
        // 替换转义字符
        str = repstr(str, "&acute;", "'");
        str = repstr(str, "&quot;", "\"");
        str = repstr(str, "&lt;", "<");
        str = repstr(str, "&gt;", ">");
        str = repstr(str, "<br>", "\r");
        str = repstr(str, "<br>", "\n");
        return str;
    }

    /**
     * Replaces every non-overlapping occurrence of target with enreplace, scanning left to right;
     * e.g. ("a'b", "&acute;", "'") finds the quote at 1, builds "a&acute;", then appends the tail
     * "b".
     */
    public static String repstr(String REvalue, String enreplace,
            String target) {
        String pagestr = "";
        int begin = 0;
        int lastindex = 0;
        while ((begin = REvalue.indexOf(target, begin)) != -1) {
            pagestr += REvalue.substring(lastindex, begin);
            pagestr += enreplace;
            begin += target.length();
            lastindex = begin;
        }
        // lastindex stays 0 only when target never matched, so the input is returned unchanged;
        // otherwise the text after the last match is appended.
        if (lastindex != 0) {
            int newbegin = REvalue.lastIndexOf(target) + target.length();
            REvalue = REvalue.substring(newbegin, REvalue.length());
            pagestr += REvalue;
        } else {
            pagestr = REvalue;
        }
        return pagestr;
    }

    public static String ipHideConvert(String oldIp) {
        int i;
        for (i = oldIp.length() - 1; i >= 0; i--) {
            if (oldIp.charAt(i) == '.') {
                break;
            }
        }
        if (i >= 0) {
            return oldIp.substring(0, i) + ".*";
        } else {
            return oldIp;
        }
    }

    /**
     * 把日期按指定格式转化为字符串
     * 
     * @param 要转化的时间对象
     * @return String yyyy-MM-dd HH:mm:ss
     */
    public static String dateToString(Date dateObj) {
        return dateToString(dateObj, DATETIME_FORMAT);
    }

    /**
     * 把日期按指定格式转化为字符串
     * 
     * @param value
     *            java.util.Date
     * @param fmt
     *            要转换格式,如:yyyy-MM-dd hh:MM:ss
     * @return
     */
    public static String dateToString(Date value, String fmt) {
        String s = null;
        if (value != null && fmt != null) {
            // A new SimpleDateFormat per call, so no formatter instance is shared between threads;
            // null date or pattern gives null.
            s = (new SimpleDateFormat(fmt)).format(value);
        }
        return s;
    }

    /**
     * 长字符串取前后省略
     * 
     * @param value
     * @param length
     * @return
     */
    public static String truncate(final String value, final int length) {
        // null gives ""; a longer value keeps its first length chars plus "...", e.g. ("abcdef",
        // 3) gives "abc...".
        if (value == null)
            return "";
        if (value.length() <= length) {
            return value;
        }
        return value.substring(0, length) + "...";
    }

    /**
     * 格式化带格式的钞票值
     * 
     * @param value
     *            原始钞票值
     */
    public static String doubleToCurrency(double value) {
        // The number sub-pattern puts a yuan sign in front, groups thousands and keeps exactly two
        // decimals, so 1234.5 becomes ￥1,234.50.
        MessageFormat format = new MessageFormat(
                "{0,number,￥,#,###,###,###,###,###,##0.00}");
        Object[] args = { new Double(value) };
        return format.format(args);
    }

    /**
     * 字符的编码转换方法
     * 
     * @param inc
     *            输入字符串的编码格式
     * @param oc
     *            输出字符串的编码格式
     * @param inputString
     *            输入字符串
     * @return
     */
    public static String encodeString(String inputString, String inc, String oc) {
        String outputString = null;
        if (inputString == null || inc == null || oc == null)
            return null;
        try {
            // Encodes the text with charset inc and decodes those bytes as oc; an unknown charset
            // name returns the input unchanged, while any null argument returns null.
            outputString = new String(inputString.getBytes(inc), oc);
        } catch (UnsupportedEncodingException e) {
            outputString = inputString;
        }
        return outputString;
    }

    /**
     * 判断字符串是否为空或长度是否为0
     * 
     * @param value
     * @return
     */
    public static boolean isEmptyString(String value) {
        // Whitespace-only text also counts as empty, because trim removes it before the length
        // test.
        if (value == null || value.trim().length() < 1)
            return true;
        return false;
    }

    /**
     * 将字符串中连续的数字提取出来
     * 
     * @param str
     * @return
     */
    public static String[] parseString(String str) {
        if (str == null)
            return null;
        List list = new ArrayList();
        // Greedy digit runs, so "a12b345" gives ["12", "345"]; text with no digits gives an empty
        // array, and null gives null.
        String p = "([0-9])+";
        Pattern pattern = Pattern.compile(p);
        Matcher matcher = pattern.matcher(str);
        while (matcher.find()) {
            list.add(matcher.group());
        }
        return (String[]) list.toArray(new String[0]);
    }

    /**
     * Uses the date-only pattern, so any time part after the date is ignored by the parse.
     */
    public static Date stringToDate(String time) {
        return stringToDate(time, DATE_FORMAT);
    }

    /**
     * 将字符串按指定格式转化为日期
     * 
     * @param otime
     *            要转化的时间字符串
     * @param format
     *            日期格式
     * @return
     */
    public static Date stringToDate(String otime, String format) {
        Date date = null;
        if (otime != null && format != null) {
            try {
                // parse may stop before the end of the text, and trailing characters are not
                // rejected; any failure is turned into null.
                date = (new SimpleDateFormat(format)).parse(otime);
            } catch (ParseException e) {
                date = null;
            }
        }

        return date;
    }

    /**
     * 将String转化为int
     * 
     * @param number
     * @return number默认的读取到一个-1
     */
    public static int stringToInt(String number) {
        return stringToInt(number, -1);
    }

    /**
     * 将String转化为int
     * 
     * @param number
     * @return number读取错误返回默认值
     */
    public static int stringToInt(String number, int defint) {
        int rtn = defint;
        if (number != null) {
            try {
                // Leading or trailing spaces make parseInt fail, so such input yields defint.
                rtn = Integer.parseInt(number);
            } catch (NumberFormatException ex) {
                rtn = defint;
            }
        }
        return rtn;
    }

    /**
     * 将字符编码置为GB2312 <BR>
     * 
     * @param oldString
     * @return
     */
    public static String toGB2312String(String oldString) {
        // Reinterprets text whose bytes were read as ISO-8859-1: the bytes are recovered as they
        // were and then decoded as GB2312.
        return encodeString(oldString, "ISO8859_1", "GB2312");
    }

    /**
     * 将字符编码置为GBK <BR>
     * 
     * @param oldString
     * @return
     */
    public static String toGBKString(String oldString) {
        return encodeString(oldString, "ISO8859_1", "GBK");
    }

    public static String getNowYear() {
        Calendar currentDate = Calendar.getInstance();
        String whichYear = String.valueOf(currentDate.get(Calendar.YEAR));
        return whichYear;
    }

    public static String getNowMonth() {
        Calendar currentDate = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence the +1; single digits are zero-padded, so March
        // yields "03".
        int whichMonth = currentDate.get(currentDate.MONTH) + 1;
        if (whichMonth < 10) {
            return "0" + whichMonth;
        } else {
            return String.valueOf(whichMonth);
        }
    }

    public static String getNowDay() {
        return dateToString(new Date(), "dd");
    }

    /**
     * 获取前一周或者前一月的时间
     * 
     * @param 前一周
     *            或 前一月
     * @return
     */
    public static Date getDateFront(int stereotype) {
        Calendar currentDate = Calendar.getInstance();
        long i = currentDate.getTimeInMillis();
        // Subtracts stereotype multiples of MONTH_LONG from the current time; 0 gives now and a
        // negative argument gives a time in the future.
        Date front = new Date(i - MONTH_LONG * stereotype);
        return front;
    }

    public static String getNowHour() {
        return dateToString(new Date(), "HH");
    }

    public static String getNowMinute() {
        return dateToString(new Date(), "mm");
    }

    /**
     * 往前往后推参数为正时向前推天数
     * 
     * @param tempDate
     *            当前时间值(String 类型的)
     * @return otime
     */
    public static Date setDate(String tempDate, int day) {
        Date date = null;
        if (tempDate != null) {
            // Text that does not parse as yyyy-MM-dd gives null here, and the Date overload then
            // returns null as well.
            date = stringToDate(tempDate, DATE_FORMAT);
            date = setDate(date, day);
        }
        return date;
    }

    /**
     * 往前往后推参数为正时向前推天数
     * 
     * @param 当前时间值(Date类型)
     * @return otime
     */
    public static Date setDate(Date returnDate, int day) {
        Date date = null;
        Date curdate = null;
        if (returnDate != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(returnDate);
            // Positive day moves later and negative moves earlier; Calendar rolls month and year,
            // so the last day of a month plus 1 is the first of the next.
            calendar.add(Calendar.DAY_OF_MONTH, day);
            date = calendar.getTime();
        }
        return date;
    }

    /**
     * 将字节数组转化为十六进制字符串
     * 
     * @param binaryData
     * @return
     */
    public static String byte2hexString(byte[] binaryData) {
        // Two hex digits per byte (Byte.SIZE / 4), so the buffer is sized exactly; null input
        // fails on .length.
        StringBuffer output = new StringBuffer(binaryData.length * (Byte.SIZE / 4));
        for (int i = 0; i < binaryData.length; i++) {
            // Bytes are masked to 0..255 first; values below 16 get a leading "0", so {0x0A, 0xFF}
            // becomes "0aff" in lowercase.
            if ((binaryData[i] & 0xFF) < BASE) {
                    output.append("0");
            }
            output.append(Long.toString(binaryData[i] & 0xFF, BASE));
        }
        return output.toString();
    }

    /**
     * Radix for the hex digits and the threshold below which a byte needs a padding zero.
     */
    private static final int BASE = 16; // 0x10

    private static final String ALGORITHM_NAME = "MD5";

    /**
     * 对数据进行MD5加密
     * 
     * @param pre
     * @return
     */
    public static String encode(String pre) {
        if (pre == null) {
            return null;
        }
        try {
            MessageDigest md = MessageDigest.getInstance(ALGORITHM_NAME);
            // The bytes come from the platform default charset, so non-ASCII input hashes
            // according to that setting; the result is always 32 hex characters, and a missing
            // algorithm becomes an unchecked SecurityException.
            return byte2hexString(md.digest(pre.getBytes()));
        } catch (NoSuchAlgorithmException nsae) {
            throw new SecurityException(nsae.getMessage());
        }
    }

    public static String turnDatetimeToStr(Date datetime) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(datetime);

        Calendar now = Calendar.getInstance();
        long miliSec;
        // Elapsed milliseconds from datetime to now; integer division truncates each unit, e.g. 90
        // minutes is 5400000 ms, 1 hour, under 1 day, so "1小时前".
        miliSec = now.getTimeInMillis() - cal.getTimeInMillis();
        if ((miliSec / (1000l * 60L * 60L)) < 1) // 小于一小时
        {
            // Under one minute is shown as 1 minute; a future datetime gives a negative or zero
            // count here and also falls to "1分钟前".
            return ((miliSec / (1000l * 60L)) > 0 ? (miliSec / (1000l * 60L))
                    : 1) + "分钟前";
        } else if ((miliSec / (1000l * 60L * 60L * 24L)) < 1) // 小于一天
        {
            return (miliSec / (1000l * 60L * 60L)) + "小时前";
        } else if ((miliSec / (1000l * 60L * 60L * 24L)) < 8) // 小于8天
        {
            return (miliSec / (1000l * 60L * 60L * 24L)) + "天前";
        } else {
            return dateToString(datetime, DATE_FORMAT);
        }
    }

    /**
     * Entity text appended by the escape methods; only escapeXMLTags uses the quote, apostrophe
     * and ampersand forms.
     */
    private static final char[] QUOTE_ENCODE = "&quot;".toCharArray();

    private static final char[] AMP_ENCODE = "&amp;".toCharArray();

    private static final char[] LT_ENCODE = "&lt;".toCharArray();

    private static final char[] GT_ENCODE = "&gt;".toCharArray();

    private static final char[] APOS_ENCODE = "&apos;".toCharArray();

    /**
     * 过滤字符串中的HTML标签
     * 
     * */
    public static final String escapeHTMLTags(final String in) {
        if (in == null) {
            return null;
        }

        char ch;
        int i = 0;
        int last = 0;
        char[] input = in.toCharArray();
        int len = input.length;
        final StringBuffer out = new StringBuffer((int) (len * 1.3));

        // last marks the start of the pending unchanged run, which is copied in one append before
        // each entity; characters above '>' skip all the checks. Only '<' and '>' are replaced,
        // e.g. "a<b" becomes "a&lt;b".
        for (; i < len; i++) {
            ch = input[i];
            if (ch > '>') {
            } else if (ch == '<') {
                if (i > last) {
                    out.append(input, last, i - last);
                }
                last = i + 1;
                out.append(LT_ENCODE);
            } else if (ch == '>') {
                if (i > last) {
                    out.append(input, last, i - last);
                }
                last = i + 1;
                out.append(GT_ENCODE);
            }
        }
        // last is still 0 only if nothing was replaced, so the original string is returned without
        // copying.
        if (last == 0) {
            return in;
        }
        if (i > last) {
            out.append(input, last, i - last);
        }
        return out.toString();
    }

    /**
     * 过滤XML字符串中的标签
     * 
     * */
    public static final String escapeXMLTags(final String in) {
        // Same run-copying scheme as escapeHTMLTags, but also encodes '&', '"' and '\'' and turns
        // character 8 into a space; null gives "" here, not null.
        if (in == null) {
            return "";
        }

        char ch;
        int i = 0;
        int last = 0;
        char[] input = in.toCharArray();
        int len = input.length;
        final StringBuffer out = new StringBuffer((int) (len * 1.3));

        for (; i < len; i++) {
            ch = input[i];
            if (ch > '>') {
            } else if (ch == '<') {
                if (i > last) {
                    out.append(input, last, i - last);
                }
                last = i + 1;
                out.append(LT_ENCODE);
            } else if (ch == '>') {
                if (i > last) {
                    out.append(input, last, i - last);
                }
                last = i + 1;
                out.append(GT_ENCODE);
            } else if (ch == '&') {
                if (i > last) {
                    out.append(input, last, i - last);
                }
                last = i + 1;
                out.append(AMP_ENCODE);
            }
            else if (ch == '"') {
            	if (i > last) {
		            out.append(input, last, i - last);
            	}
	            last = i + 1;
	            out.append(QUOTE_ENCODE);
            }
            else if (ch == '\'') {
            	if (i > last) {
		            out.append(input, last, i - last);
            	}
	            last = i + 1;
	            out.append(APOS_ENCODE);
            }
            else if(ch == 8) {
                if (i > last) {
                    out.append(input, last, i - last);
                }
                last = i + 1;
                out.append(" ");
            }
        }
        if (last == 0) {
            return in;
        }
        if (i > last) {
            out.append(input, last, i - last);
        }
        return out.toString();
    }

    /**
     * 对URL中传递的参数进行编码
     */
    public static String urlEncode(String param) {
        if (param == null) {
            return "";
        }
        try {
            // Spaces become "+" and each non-ASCII character becomes %XX escapes of its GBK bytes;
            // an encoding failure is printed and yields "".
            return URLEncoder.encode(param, "GBK");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 对URL中传递的参数进行编码
     */
    public static String urlEncode(String param, String encoding) {
        if (param == null) {
            return "";
        }
        try {
            return URLEncoder.encode(param, encoding);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 获取请求的方法
     * 
     * */
    public static String getAction(String str) {
        if (str == null) {
            return "";
        }
        // Text after the last '/', or the whole string when there is none, since lastIndexOf
        // returns -1; e.g. "/user/list.do" gives "list.do".
        return str.substring(str.lastIndexOf("/") + 1);
    }

    /*
     * 截取字符串，超长时追加省略号
     */
    public static String substring(String str, int len) {
        String tmpStr = "";
        if (str == null || str.equals("")) {
            return "";
        } else {
            if (str.length() <= len)
                return str;
            else {
                // Keeps the first len chars and appends six dots, so the result is len + 6 chars
                // long.
                tmpStr = str.substring(0, len);
                tmpStr += "......";
                return tmpStr;
            }
        }
    }

    /**
     * 截取中英文混合的字符串 <BR>
     * 
     * @param str
     *            <BR>
     *            要截取的字符串
     * @param len
     *            <BR>
     *            截取的长度(按GBK字节计)
     * @param append
     *            <BR>
     *            自定义追记的文字
     * @return
     */
    public static String substring(String str, int len, String append) {
        // The budget becomes len - 1 GBK bytes, so a string is kept whole only if its GBK length
        // is at most len - 1; e.g. "abcd" with len 4 is cut.
        len--;
        String tmpStr = "";
        try {
            if (str == null) {
                return "";
            }
            if (str.getBytes("GBK").length <= len) {
                return str;
            } else {
                int tempInt = 0;
                int tmpLen;
                // ASCII chars count 1 byte and Chinese chars 2 in GBK; the loop stops at the first
                // char where the running total reaches the budget, and that char is excluded:
                // "abcdef", len 4 gives budget 3, totals 1, 2, 3 and then a break at index 2, so
                // "ab" plus append.
                for (tmpLen = 0; tmpLen < str.length(); tmpLen++) {
                    tempInt += str.substring(tmpLen, tmpLen + 1)
                            .getBytes("GBK").length;
                    if (tempInt >= len)
                        break;

                }
                tmpStr = str.substring(0, tmpLen);
                tmpStr += append;
                return tmpStr;
            }
        } catch (Exception e) {
            tmpStr = "";
            return tmpStr;
        }

    }

    /**
     * 获取字符串的长度
     * 
     * @param s
     * @return
     */
    public static int getLength(String s) {
        String ls_1 = "";
        int rn_1 = 0;
        // A char counts 1 if it encodes to one byte in the platform default charset and 2
        // otherwise; null input throws.
        for (int ii = 0; ii < s.length(); ii++) {
            ls_1 = String.valueOf(s.charAt(ii));
            if (ls_1.length() == ls_1.getBytes().length) {
                rn_1 = rn_1 + 1;
            } else {
                rn_1 = rn_1 + 2;
            }
        }
        return rn_1;
    }

    /**
     * 判断是否是英文字符串
     * 
     * @param str
     * @return
     */
    public static boolean isEnglish(String str) {
        if (str == null) {
            return true;
        } else {
            // True when every char counted as 1 in getLength; null is treated as English.
            if (str.length() == getLength(str)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取flv路径
     */
    public static String makeFlvURI(String server, String id) {
        // Left-pads id with zeros to 9 characters; ids of 9 or more characters skip the switch and
        // are used as they are, and an id must be non-empty or the substrings below run past its
        // end.
        String temp = (9 - new String(id + "").length()) + "";
        String tempAfterChange = id;
        switch (Integer.parseInt(temp)) {
        case 1:
            tempAfterChange = "0" + id;
            break;
        case 2:
            tempAfterChange = "00" + id;
            break;
        case 3:
            tempAfterChange = "000" + id;
            break;
        case 4:
            tempAfterChange = "0000" + id;
            break;
        case 5:
            tempAfterChange = "00000" + id;
            break;
        case 6:
            tempAfterChange = "000000" + id;
            break;
        case 7:
            tempAfterChange = "0000000" + id;
            break;
        case 8:
            tempAfterChange = "00000000" + id;
            break;
        default:
            break;
        }
        // The padded id is split into three 3-character directories, then the unpadded id is the
        // file name, e.g. "12345" gives /000/012/345/12345.flv.
        StringBuffer flvUri = new StringBuffer();
        flvUri.append("http://");
        flvUri.append(server);
        flvUri.append(".video.example/flv/");
        flvUri.append(tempAfterChange.substring(0, 3));
        flvUri.append("/");
        flvUri.append(tempAfterChange.substring(3, 6));
        flvUri.append("/");
        flvUri.append(tempAfterChange.substring(6, 9));
        flvUri.append("/");
        flvUri.append(id);
        flvUri.append(".flv");
        return flvUri.toString();
    }

    /**
     * 判断IP是否合法 ip规则：0~255.0~255.0~255.0~255
     * 
     * @param ip
     * @return boolean
     */
    public static boolean isValidIp(String ip) {
        boolean returnBoolean = true;
        // Seven to fifteen characters bound the dotted form, and they also keep any segment to at
        // most 9 digits, so parseInt below cannot overflow.
        if (ip == null || ip.length() < 7 || ip.length() > 15) {
            returnBoolean = false;
        } else {
            String tempString = ip;
            for (int i = 0; i < 3; i++) {
                // index < 1 rejects a missing dot and an empty segment, such as a leading dot or
                // two dots in a row; isNumeric accepts digits only, so signs and spaces fail.
                int index = tempString.indexOf(".");
                // ip不合法
                if (index < 1) {
                    returnBoolean = false;
                    break;
                }
                String temp = tempString.substring(0, index);
                System.out.println(temp);
                if (!StringUtils.isNumeric(temp)) {
                    returnBoolean = false;
                    break;
                }
                int vb = Integer.parseInt(temp);
                if (vb < 0 || vb > 255) {
                    returnBoolean = false;
                    break;
                }
                tempString = tempString.substring(index + 1);
                System.out.println(tempString);
            }
            if (returnBoolean) {
                if (tempString.length() > 0 && StringUtils.isNumeric(tempString)) {
                    int vb = Integer.parseInt(tempString);
                    returnBoolean = !(vb < 0 || vb > 255);
                } else {
                    returnBoolean = false;
                }
            }
        }
        return returnBoolean;
    }

    /**
     * 去除字符串中的标签
     * 
     * @param description
     * @return
     */
    public static String clearHtml(String description) {
        // Removes anything from '<' to the next '>', every "&nbsp;" and every '.', so "3.14"
        // becomes "314"; both quote kinds become ‘ and the result is trimmed.
        if (description == null || "".equals(description)) {
            return "";
        }
        try {
            // 去除html标签
            description = description.replaceAll("</?[^>]+>", "").replace(
                    "&nbsp;", "").replace(".", "");
            // 替换双引号
            description = description.replace("\"", "‘");
            // 替换单引号
            description = description.replace("'", "‘");
            description = description.trim();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return description;
    }

    /**
     * 高亮某些字符串
     * 
     * @param des
     * @param keyword
     * @return
     */
    public static String highlight(String des, String keyword) {

        // Wraps every occurrence of keyword in <b> tags; an empty keyword matches everywhere and
        // inserts "<b></b>" between all characters.
        if (des.indexOf(keyword) != -1) {
            des = des.replace(keyword, "<b>" + keyword + "</b>");
        }
        return des;
    }

    /**
     * 类型转换
     * 
     * @param str
     * @return
     */
    public static int parseInt(String str) {
        int i;
        try {
            // Any failure, including null, is logged and returns -1, which cannot be told apart
            // from a parsed "-1".
            i = Integer.parseInt(str);
        } catch (Exception e) {
            logger.error("", e);
            i = -1;
        }
        return i;
    }

    /**
     * 找到所有的符合查询的条件
     * 
     * @param all
     * @param key
     * @return
     */
    public static ArrayList<Integer> findAll(String all, String key) {
        ArrayList<Integer> searchResult = new ArrayList<Integer>(10);
        int offset = 0;
        while (true) {
            // Each search restarts after the previous match, so matches never overlap: ("aaaa",
            // "aa") gives [0, 2].
            offset = all.indexOf(key, offset);
            if (offset < 0) {
                break;
            }
            searchResult.add(offset);
            offset += key.length();
        }
        return searchResult;
    }

    /**
     * 替换所有符合的内容
     * 
     * @param all
     * @param old
     * @param newKey
     * @return
     */
    public static String replaceAll(String all, String old, String newKey) {
        ArrayList<Integer> searchResult = findAll(all, old);
        if (searchResult.size() == 0)
            return all;
        StringBuilder sb = new StringBuilder();
        int startIndex = 0;
        // Copies the text between matches and then the replacement, e.g. ("a-b-c", "-", "+") gives
        // "a+b+c"; no match returns the same instance.
        for (int num : searchResult) {
            sb.append(all.substring(startIndex, num)).append(newKey);
            startIndex = num + old.length();
        }
        if (startIndex < all.length())
            sb.append(all.substring(startIndex, all.length()));
        return sb.toString();
    }

    /**
     * 替换所有符合的内容
     * 
     * @param all
     * @param replaceMaps
     * @return
     */
    public static String replaceAll(String all, Map<String, String> replaceMaps) {
        String result = all;
        // Replacements run one after another in the map's key order, each on the previous result,
        // so text inserted by one key can be matched by a later key.
        for (String key : replaceMaps.keySet()) {
            result = replaceAll(result, key, replaceMaps.get(key));
        }
        return result;
    }

    public static String htmlSpecialReplace(String str) {
        if (str == null) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        char[] chars = str.toCharArray();
        // Escapes '>', '<', '&' and '"' one char at a time; an apostrophe is left as is, and null
        // gives "".
        for (int i = 0; i < chars.length; i++) {
            switch (chars[i]) {
            case '>':
                result.append("&gt;");
                break;
            case '<':
                result.append("&lt;");
                break;
            case '&':
                result.append("&amp;");
                break;
            case '"':
                result.append("&quot;");
                break;
            default:
                result.append(chars[i]);
                break;
            }
        }
        return result.toString();
    }

    /**
     * UCode编码转字符串
     * 
     * @param codes
     * @return
     */
    public static String tdUCode(String codes) {
        if (codes == null)
            return null;
        String[] code = codes.split("-");
        StringBuilder sub = new StringBuilder();
        int subInt;
        for (String value : code) {
            // Each dash-separated number n becomes the char n + 64, so 1 is 'A'; zeros are
            // skipped, e.g. "1-2-0-3" gives "ABC", and a non-numeric part throws
            // NumberFormatException.
            subInt = Integer.parseInt(value);
            if (subInt == 0) {
                continue;
            }
            sub.append((char) (subInt + 64));
        }
        return sub.toString();
    }

    /**
     * 将毫秒转化为时分秒
     * 
     * @param ms
     * @return
     */
    public static String getTime(int ms) {
        String time = null;
        String c = "0";
        // Milliseconds are truncated to whole seconds; an hour or more gives h:mm:ss with the hour
        // unpadded, under an hour gives mm:ss, e.g. 3725000 gives 1:02:05 and 59999 gives 00:59.
        int second = ms / 1000;
        if (second >= 3600) {
            int hourint = second / 3600;
            int minuteint = (second - hourint * 3600) / 60;
            int secondint = second - hourint * 3600 - minuteint * 60;
            time = hourint + "" + ":";
            if (minuteint > 9) {
                time += minuteint + "" + ":";
            } else {
                time += c + minuteint + ":";
            }
            if (secondint > 9) {
                time += secondint + "";
            } else {
                time += c + secondint;
            }

        } else if (second >= 60 && second < 3600) {
            int m = second / 60;
            int s = second - m * 60;
            if (m > 9)
                time = m + ":";
            else
                time = 0 + "" + m + ":";
            if (s > 9)
                time += s + "";
            else
                time += 0 + "" + s;
        } else {
            String ss = second > 9 ? second + "" : 0 + "" + second;
            time = "00:" + ss;
        }

        return time;
    }

    /**
     * 对数据进行MD5加密再用Base64加密
     * 
     * @param pre
     * @return String类型
     */
    public static String md5ByBase64(String pre) {
        if (pre == null) {
            return null;
        }
        try {
            MessageDigest md = MessageDigest.getInstance(ALGORITHM_NAME);
            // The 16-byte MD5 digest encodes to 24 Base64 characters with no line break, because
            // 16 is below the 57-byte line size.
            return base64Str(md.digest(pre.getBytes()));
        } catch (NoSuchAlgorithmException nsae) {
            throw new SecurityException(nsae.getMessage());
        }
    }

    /**
     * 对数据进行Base64加密
     * 
     * @param binaryData
     * @return String类型
     */
    public static String base64Str(byte[] binaryData) {
        // 与原 BASE64Encoder 相同: 每57字节一行, 整行后换行
        String s = Base64.getMimeEncoder(76, System.lineSeparator().getBytes()).encodeToString(binaryData);
        // The MIME encoder breaks lines every 76 output chars (57 input bytes) and adds no final
        // separator, so one is appended when the input is a non-empty multiple of 57; e.g. 57
        // bytes give 76 chars plus a separator.
        return binaryData.length > 0 && binaryData.length % 57 == 0 ? s + System.lineSeparator() : s;
    }

    public static void main(String[] args) {
        // Prints 24, the length of any MD5 digest in Base64, then one sample digest.
        System.out.println(StringUtil.md5ByBase64("3123dsfsd￥%&××￥%").length());
        System.out.println(StringUtil.md5ByBase64("哈哈234213213"));
    }

}
