/*
 * Builds org.json objects from beans by reflecting over the declared fields of the runtime class
 * and reading each one through its PropertyUtils getter, with every value stored as a string.
 * Lists become JSON arrays of such objects. Paging output wraps an array with a caller-supplied
 * total count. A parallel path builds the same shapes from a names array and rows of string
 * values.
 */
package com.eltevel.utils.json;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class JSONUtils {
	private static JSONObject _toJSONObject(Object inst, String prefix, Map valueMap) {
		JSONObject jo = new JSONObject();
		Object value = null;
		String fldName, fldType, shortFldType;
		Field[] flds = inst.getClass().getDeclaredFields();
		for (int i = 0; i < flds.length; i++) {
			Field oneFld = flds[i];
			// Skips a field only when "final" appears after the start of its modifier text, as in
			// "private static final". A field whose sole modifier is "final" gives index 0 and is
			// kept.
			if (Modifier.toString(oneFld.getModifiers()).indexOf("final") > 0)
				continue; // to filter constants
			fldName = oneFld.getName();
			// valueMap is used only for its keys, as a list of fields to include; null includes
			// every field.
			if (valueMap != null && !valueMap.containsKey(fldName))
				continue;
			fldType = oneFld.getType().getName();
			shortFldType = fldType.substring(fldType.lastIndexOf(".") + 1);
			try {
				// A field without a readable getter throws here; the stack trace is printed and
				// that field is left out.
				value = PropertyUtils.getProperty(inst, fldName);
				// Null becomes "" and other values become their toString, so numbers and dates
				// appear as JSON strings.
				String strValue = value == null ? "" : value.toString();
				if (prefix != null)
					fldName = prefix + fldName;
				jo.put(fldName, strValue);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return jo;
	}

	private static JSONObject _toJSONObject(String[] keys, String[] values) {
		JSONObject jo = new JSONObject();
		// Pairs keys and values by position, and extra values are ignored. If values is shorter,
		// each missing index throws inside the try, so that key is printed as an error and
		// skipped.
		for (int i = 0; i < keys.length; i++) {
			try {
				jo.put(keys[i], values[i]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return jo;
	}

	public static JSONObject _toJSONObject(Object inst, Map valueMap) {
		String prefix = null;
		// classPrefix is fixed false, so prefix stays null and keys are plain field names. The
		// block would turn "a.b.UserInfo" into the prefix "userInfo.".
		boolean classPrefix = false;
		if (classPrefix) {
			if (null == prefix) {
				String className = inst.getClass().getName();
				String rawClassName = className.substring(className.lastIndexOf(".") + 1);
				prefix = rawClassName.substring(0, 1).toLowerCase() + rawClassName.substring(1) + ".";
			} else
				prefix = null;
		}
		return _toJSONObject(inst, prefix, valueMap);
	}

	public static String toJSONObjectString(Object inst, Map valueMap) {
		JSONObject jo = _toJSONObject(inst, valueMap);
		return jo.toString();
	}

	private static JSONArray _toJSONArray(List dataList, Map valueMap) {
		JSONArray jArr = new JSONArray();
		if (dataList != null && dataList.size() > 0) {
			JSONObject jo = null;
			int max = dataList.size();
			for (int i = 0; i < max; i++) {
				// Null elements are skipped, so the array can be shorter than the list.
				if (dataList.get(i) != null) {
					jo = _toJSONObject(dataList.get(i), valueMap);
					jArr.put(jo);
				}
			}
		}
		return jArr;
	}

	private static JSONArray _toJSONArray(String[] names, String[][] dataList) {
		JSONArray jArr = new JSONArray();
		if (dataList != null && dataList.length > 0) {
			JSONObject jo = null;
			for (String[] line : dataList) {
				jo = _toJSONObject(names, line);
				jArr.put(jo);
			}
		}
		return jArr;
	}

	public static String toJSONArrayString(List dataList, Map valueMap) {
		JSONArray ja = _toJSONArray(dataList, valueMap);
		return ja.toString();
	}

	/**
	 * jsonData that is not a List becomes a one-element list; a null jsonData therefore yields an
	 * empty array. Null key names fall back to "totalCount" and "recordList".
	 */
	public static String toPagingJSONString(Object jsonData, int totalCount, String totalCountName, String recordListName, Map valueMap) {
		if (totalCountName == null)
			totalCountName = "totalCount";
		if (recordListName == null)
			recordListName = "recordList";

		List records = new ArrayList();
		if (jsonData instanceof List)
			records = (List) jsonData;
		else
			records.add(jsonData);

		JSONArray ja = _toJSONArray(records, valueMap);
		JSONObject jo = new JSONObject();
		try {
			// totalCount is written as given and is not checked against the number of records.
			jo.put(totalCountName, totalCount);
			jo.put(recordListName, ja);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jo.toString();
	}

	public static String toPagingJSONString(String[] names, String[][] dataList, int totalCount, String totalCountName, String recordListName) {
		if (totalCountName == null)
			totalCountName = "totalCount";
		if (recordListName == null)
			recordListName = "recordList";

		JSONArray ja = _toJSONArray(names, dataList);
		JSONObject jo = new JSONObject();
		try {
			jo.put(totalCountName, totalCount);
			jo.put(recordListName, ja);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jo.toString();
	}
}
