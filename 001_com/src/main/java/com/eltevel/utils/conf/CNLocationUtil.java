/*
 * Keeps an in-memory table of area codes and their names, loaded from a remote properties file
 * when the class initializes and reloaded every 360 seconds. Codes are treated as three levels: a
 * province ends in 0000, a city ends in 00, and anything else is a county. getAreaName looks up a
 * single code. getNextAreasByCode works out the child level from the trailing zeros of its
 * argument and passes a key range and a filter mode to findAreaData, which scans that slice of the
 * sorted map.
 */
package com.eltevel.utils.conf;

import com.eltevel.utils.client.HTTPLongClient;
import com.eltevel.utils.lang.TudouUtil;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class CNLocationUtil {
    private static final Logger logger = Logger.getLogger(CNLocationUtil.class);
    private static final String URL_TEST = "http://conftest.internal.example/common/areacode.properties";
    private static final String URL_WWW = "http://conf.internal.example/common/areacode.properties";

    /**
     * The map is sorted by code so findAreaData can take one contiguous subMap; reload builds a
     * new map and swaps it in rather than editing this one.
     */
    private static TreeMap<Integer, String> locationMap = new TreeMap<Integer, String>();

    static {
        // The first load runs during class initialization, so the first use of any method waits
        // for the HTTP fetch; if that fetch fails, the map stays empty until a later refresh
        // succeeds.
        reload();

        ScheduledExecutorService scheduled = Executors.newScheduledThreadPool(1);
        scheduled.scheduleAtFixedRate(new Runnable() {
            public void run() {
                reload();
            }
        }, 360, 360, TimeUnit.SECONDS);
    }


    /**
     * Returns null for a code that is absent from the last loaded table.
     */
    public static String getAreaName(int code) {
        return locationMap.get(code);
    }

    // 根据一个地域码 ，查找它的下一级的地域码
    // 例如：getNextAreasByCode(ParentAreaCode) 返回结果里的Area的areaCode的地方的所有市县
    public static List<Area> getNextAreasByCode(int areaCode) {

        List<Area> list = new LinkedList<Area>();

        int range = 0;
        int subMode = 0; // 0表示 后4位为0则筛选 ; 1表示 后2位为0 则筛选; 2表示不筛选
        // Example: 220000 ends in 0000, so mode 1 with range 9999 scans 220000 to 229998 for city
        // codes; 220100 gives mode 2 with range 99 and scans 220100 to 220198; 220183 has no
        // trailing 00 and returns an empty list.
        if (areaCode == 0) { // 如果是0 则返回所有省份
            subMode = 0;
            range = 999999;
        } else {
            if (areaCode % 10000 == 0) { // 找所有的城市
                subMode = 1;
                range = 9999;
            } else if (areaCode % 100 == 0) { // 找所有的县
                subMode = 2;
                range = 99;
            } else {
                return list;
            }
        }

        findAreaData(areaCode, subMode, range, list);
        return list;
    }

    // submode : 0表示 后4位为0则筛选 ; 1表示 后2位为0 则筛选; 2表示不筛选
    private static void findAreaData(int baseAreaCode, int subMode, int range, List<Area> list) {
        // subMap excludes its upper bound, so the slice runs from baseAreaCode to baseAreaCode +
        // range - 1; for base 0 and range 999999 that is every key below 999999.
        Iterator<Map.Entry<Integer, String>> it = locationMap.subMap(baseAreaCode, baseAreaCode + range).entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, String> entry = it.next();
            // The base code itself is skipped so that a province or city is not listed as its own
            // child.
            if (entry.getValue() != null && entry.getKey() != baseAreaCode) {
                if (subMode == 0) { // 返回所有省份
                    if (entry.getKey() % 10000 == 0) { // 返回所有后四位为0的limit
                        Area area = new Area();
                        area.name = entry.getValue();
                        area.areacode = entry.getKey();
                        list.add(area);
                    }
                } else if (subMode == 1) { // 返回所有地市
                    if (entry.getKey() % 100 == 0) { // 返回所有后两位为0的limit
                        Area area = new Area();
                        area.name = entry.getValue();
                        area.areacode = entry.getKey();
                        list.add(area);
                    }
                } else if (subMode == 2) { // 返回所有区县
                    Area area = new Area();
                    area.name = entry.getValue();
                    area.areacode = entry.getKey();
                    list.add(area);
                }
            }
        }
    }

    private static void reload() {
        String content = null;
        TreeMap<Integer, String> tempMap = new TreeMap<Integer, String>();
        // The source is chosen again on every reload from the environment check.
        String url = TudouUtil.isTestEnv() ? URL_TEST : URL_WWW;
        try {
            content = HTTPLongClient.getUrlContent(url, true, "utf-8");
            for (String line : content.split("\n")) {
                if (!StringUtils.isEmpty(line)) {
                    // A line is used only if it splits into exactly two parts, so a line without
                    // '=' or a value containing '=' is skipped; a non-numeric key throws and
                    // abandons the whole reload.
                    String[] data = line.trim().split("=");
                    if (data.length == 2) {
                        int key = Integer.valueOf(data[0].trim());
                        String value = data[1].trim();
                        tempMap.put(key, value);
                    }
                }
            }
            // An empty parse keeps the previous table instead of clearing it.
            if (tempMap.size() > 0) {
                CNLocationUtil.locationMap = tempMap;
            }
        } catch (Throwable e) {
            logger.error("", e);
        }
    }

    /**
     * Prints the provinces, the cities under 220000, the counties under 220100, the empty result
     * for county 220183, and that county's name.
     */
    public static void main(String[] args) {
        List<Area> list = getNextAreasByCode(0);
        for (Area a : list) {
            System.out.println(a.toString());
        }
        list = getNextAreasByCode(220000);
        for (Area a : list) {
            System.out.println(a.toString());
        }
        list = getNextAreasByCode(220100);
        for (Area a : list) {
            System.out.println(a.toString());
        }
        list = getNextAreasByCode(220183);
        for (Area a : list) {
            System.out.println(a.toString());
        }
        System.out.println("=======" + getAreaName(220183));
    }

    public static class Area {
        public String name;
        public int areacode;

        public String toString() {
            return areacode + ":" + name;
        }
    }
}
