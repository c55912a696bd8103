/*
 * Looks up enum constants by name, or by integer code for enums implementing EnumIntType. Gender
 * is one such enum, and it keeps a NULL constant as its fallback.
 */
package com.eltevel.utils.lang;

import com.eltevel.utils.db.EnumIntType;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 枚举类型辅助方法
 */
public class EnumTool {
	protected final Logger	log	= Logger.getLogger(EnumTool.class);

	public static void main(String args[]) {
		// No Gender has code 3, so the lookup falls back to NULL and -1 is printed.
		System.out.println(valueOf(Gender.class, 3).value);
	}

	/**
	 * Unlike Enum.valueOf, a null or unmatched name gives null instead of an exception.
	 */
	public static <T extends Enum<T>> T valueOf(Class<T> enumType, String name) {
		if(name==null)
			return null;
		for (T e : enumType.getEnumConstants()) {
			if (e.name().equals(name))
				return e;
		}
		return null;
	}

	public static <T extends EnumIntType<T>> T valueOf(Class<T> enumType, int value) {
		return (T) value2Object(enumType, value);
	}
	
	public static Object value2Object(Class<? extends EnumIntType<?>> clazz, int value) {
		EnumIntType[] items = (EnumIntType[]) clazz.getEnumConstants();
		for (EnumIntType item : items) {
			if (value == item.toInt())
				return item;
		}
		// An unmatched code returns the null constant, reached through the first item. An enum
		// with no constants throws ArrayIndexOutOfBoundsException here.
		return items[0].getNull();
	}

	public static enum Gender implements EnumIntType<Gender> {
		/** 男 */MALE(0),/** 女 */FEMALE(1),
		/** null */NULL(-1);

		public static List<Gender> getAllEnum() {
			List<Gender> result = new LinkedList<Gender>();
			for (Gender g : Gender.values()) {
				if (!g.isNull())
					result.add(g);
			}
			return result;
		}

		private int value;

		private static final Map<Integer, Gender> map;
		static {
			map = new HashMap<Integer, Gender>(Gender.values().length);
			for (Gender type : Gender.values()) {
				map.put(type.toInt(), type);
			}
		}

		/**
		 * A null or unknown code, such as 5, finds no map entry and gives NULL.
		 */
		public static Gender value2Obj(Integer value) {
			Gender result = map.get(value);
			return result == null ? NULL : result;
		}

		Gender(int value) {
			this.value = value;
		}

		public int toInt() {
			return this.value;
		}

		public Gender getNull() {
			return NULL;
		}

		public boolean isNull() {
			return NULL == this;
		}
	}
	

}
