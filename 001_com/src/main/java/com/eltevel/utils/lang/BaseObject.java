/*
 * Base for domain objects that prints fields reflectively and offers two copies. clone is Object's
 * shallow copy. cloneSimple builds a new instance and copies each getter value into it through
 * ModelUtils setters. Both toString and cloneSimple see only fields declared on the runtime class
 * and skip those without a getter.
 */
package com.eltevel.utils.lang;

import com.eltevel.utils.bean.ModelUtils;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Abstract class for Domain objects. Implements toString() and clone().
 */
public abstract class BaseObject<E> implements Cloneable, Serializable {
	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		ToStringBuilder builder = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE);
		// getDeclaredFields omits superclass fields, so inherited state is not printed.
		Field[] fields = this.getClass().getDeclaredFields();
		Object value = null;
		for (Field field : fields) {
			if (Modifier.isStatic(field.getModifiers())) {
				continue; // to filter constants
			}
			String fieldName = field.getName();
			// The logger and serialVersionUID are excluded by name, even when they are not static.
			if ("log".equals(fieldName) || "serialVersionUID".equals(fieldName)) {
				continue;
			}

			try {
				value = ModelUtils.getProperty(this, fieldName);
			} catch (NoSuchMethodException e1) {
				continue; // 如果没有相应的getter，则跳过
			}
			// Byte arrays print as their length, such as "16", instead of their contents. Dates
			// and Calendars are formatted through DateTimeUtils.
			if (value instanceof byte[]) {
				value = "" + ((byte[]) value).length;
			}
			if (value instanceof Date) {
				value = DateTimeUtils.date2StrDateTime((Date) value);
			}
			if (value instanceof Calendar) {
				value = DateTimeUtils.calendar2StrDateTime((Calendar) value);
			}
			builder.append(fieldName, value);
		}
		return builder.toString();
	}

	/**
	 * Returns the object a clone of this object.
	 * @return Object
	 */
	@Override
	@SuppressWarnings("unchecked")
	public E clone() {
		try {
			// The copy is shallow: arrays and other referenced objects are shared with the
			// original.
			return (E) super.clone();
		} catch (CloneNotSupportedException e) {
			// this shouldn't happen, since we are Cloneable
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	@SuppressWarnings("unchecked")
	public E cloneSimple() {
		// Inherited fields are not copied and keep whatever the new instance starts with.
		Object destObj = ModelUtils.newInstance(this.getClass());
		Field[] flds = this.getClass().getDeclaredFields();
		Object v = null;
		String name;
		for (int i = 0; i < flds.length; i++) {
			if (Modifier.isStatic(flds[i].getModifiers())) {
				continue;
			}
			name = flds[i].getName();

			if ("serialVersionUID".equals(name)) {
				continue;
			}

			try {
				v = ModelUtils.getProperty(this, name);
			} catch (NoSuchMethodException e2) {
				continue; // 如果没有相应的getter，则跳过
			}
			ModelUtils.setProperty(destObj, name, v);
		}
		return (E) destObj;
	}
}
