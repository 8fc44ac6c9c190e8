/*
 * Binds one feed column to one entity field and turns the column's text into the field's value.
 * The constructor prepares what the field's type needs: a date parser for Date fields, and a
 * compiled pattern when one is given. setFieldValue then picks a conversion by the field's type
 * and writes the result into the entity by reflection. The length, required flag and pattern are
 * only held here, for callers to check.
 */
package com.syvitra.sdp.common.feed;

import com.syvitra.sdp.common.DataConverter;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class FeedFieldDetails {
	
	/**
	 * Shared by every instance; all conversions other than dates and enums go through it.
	 */
	private static DataConverter dataConverter = new DataConverter();
	
	private String columnName;
	private Field field;
	/**
	 * Set only for Date fields and left null for every other type.
	 */
	private SimpleDateFormat dateFormat;
	private boolean required;
	private int length;
	private Pattern matchPattern;
	private boolean toUpperCase;
	public FeedFieldDetails(String columnName, Field field, String dateFormat, boolean required, int length, String pattern, boolean toUpperCase) {
		super();
		this.columnName = columnName;
		this.field = field;
		if (Date.class.isAssignableFrom(field.getType())) {
			this.dateFormat = new SimpleDateFormat(dateFormat);
		}
		this.required = required;
		this.length = length;
		this.toUpperCase = toUpperCase;
		// A blank or empty pattern leaves matchPattern null, meaning no pattern is kept.
		if (StringUtils.isNotBlank(pattern)) {
			this.matchPattern = Pattern.compile(pattern);
		}
	}
	
	/**
	 * Date fields are parsed with dateFormat, and enum fields take the constant whose name equals
	 * the text exactly. Other types go through dataConverter. Any parse or conversion failure
	 * propagates to the caller.
	 */
	public void setFieldValue(String strValue, Object entity) throws Exception {
		Object value = null;
		if (Date.class.isAssignableFrom(field.getType())) {
			value =  dateFormat.parse(strValue);
		} else if (Enum.class.isAssignableFrom(field.getType())) {
			value = Enum.valueOf((Class<Enum>)field.getType(), strValue);
		} else {
			// Upper-casing applies only in this branch, so date text and enum names are used as
			// given.
			if (this.toUpperCase) {
				strValue = strValue.toUpperCase();
			}
			value = dataConverter.convert(strValue, field.getType());
		}
		field.set(entity, value);
	}

	public boolean isRequired() {
		return required;
	}

	
	public String getFieldName() {
		return field.getName();
	}
	
	public String getColumnName() {
		return columnName;
	}
	
	public int getLength() {
		return length;
	}

	public Pattern getMatchPattern() {
		return matchPattern;
	}

	public Field getField() {
		return field;
	}

	public SimpleDateFormat getDateFormat() {
		return dateFormat;
	}
	
	@Override
	public String toString() {
		// Starts from Object's class-and-hash text, then adds the field name and any date pattern.
		StringBuilder builder = new StringBuilder(super.toString());
		builder.append("[");
		builder.append("Field: ").append(field.getName());
		if (dateFormat != null) {
			builder.append(",").append("Date Format: ").append(dateFormat.toPattern());
		}
		builder.append("]");
		return builder.toString();
	}
}
