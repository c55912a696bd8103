/*
 * Reads Chinese region names from a resource bundle keyed by six-digit codes. Keys ending in
 * "0000" are provinces and keys ending in "00" under a province prefix are cities. Other helpers
 * slice codes by fixed positions.
 */
package com.eltevel.utils.lang;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.ResourceBundle;

@Deprecated
public class CNLocation {
	public static final ResourceBundle rb = ResourceBundle.getBundle("com/eltevel/utils/lang/cnlocation");

	public static String getLocation(String code) {
		String ls = "";
		try {
			// A missing key throws MissingResourceException, which is printed, and "" is returned.
			ls = rb.getString(code);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return ls;
	}

	public static List getProvinces() {
		List ls = new ArrayList();

		Enumeration em = rb.getKeys();
		Location el;
		String key;
		while (em.hasMoreElements()) {
			key = (String) em.nextElement();
			if (key.endsWith("0000")) {
				el = new Location();
				// Key "110000" gives province code "11".
				el.setCode(key.substring(0, 2)); // skip 0000
				el.setName(rb.getString(key));
				ls.add(el);
			}
		}
		Collections.sort(ls);
		return ls;
	}

	public static List getCities(String provCode) {
		List ls = new ArrayList();

		Enumeration em = rb.getKeys();
		Location el;
		String key;
		while (em.hasMoreElements()) {
			key = (String) em.nextElement();
			// With provCode "14", key "140100" passes and yields code "0100", while "140000" is
			// excluded. The name keeps the text after the first space; a value with no space makes
			// substring(-1) throw.
			if (key.startsWith(provCode) && !key.endsWith("0000") && key.endsWith("00")) {
				el = new Location();
				el.setCode(key.substring(2));
				String s = rb.getString(key);
				el.setName(s.substring(s.indexOf(" ")).trim());
				ls.add(el);
			}
		}
		Collections.sort(ls);
		return ls;
	}

	public static void main(String[] args) {
		System.out.println(getLocation("110000"));

		for (Location l : (List<Location>) getProvinces()) {
			System.out.println(l.getCode() + " " + l.getName());
		}
		System.out.println("----------");
		for (Location l : (List<Location>) getCities("14")) {
			System.out.println(l.getCode() + " " + l.getName());
		}

	}

	/**
	 * For "140100", getCity4Code gives "0100", getProvinceCode "14" and getCity2Code "01". Shorter
	 * input throws.
	 */
	public static String getCity4Code(String fullCode) {
		return fullCode.substring(2);
	}

	public static String getProvinceCode(String fullCode) {
		return fullCode.substring(0, 2);
	}

	public static String getCity2Code(String fullCode) {
		return fullCode.substring(2, 4);
	}
}
