/*
 * Describes one record that failed: its line number, text, field and column, the exception, an
 * error type and the record's values by field name. Extra named values can be attached with
 * setProperty and read back with getProperty. These live in a map that belongs to each instance
 * and starts empty.
 */
package com.syvitra.sdp.common.feed;

import com.syvitra.sdp.common.test.BeanConstructor;

import java.util.HashMap;
import java.util.Map;

public class RecordError {
	private long lineNumber;
	private String record;
	private String field;
	private String columnName;
	private Exception error;
	/**
	 * Typed as Object, so it may hold a FeedErrorType or any other value.
	 */
	private Object errorType;
	private Map<String, String> dataMap;

	/**
	 * A name that was never set reads back as null; setting a name again replaces its earlier
	 * value.
	 */
	private Map<String, Object> properties = new HashMap<String, Object>();

	/**
	 * The names follow the constructor's parameters in order.
	 */
	@BeanConstructor(arguments = {"lineNumber", "record", "field", "columnName", "error", "errorType", "dataMap"})
	public RecordError(long lineNumber, String record, String field, String columnName, Exception error, Object errorType, Map<String, String> dataMap) {
		super();
		this.lineNumber = lineNumber;
		this.record = record;
		this.field = field;
		this.columnName = columnName;
		this.error = error;
		this.errorType = errorType;
		this.dataMap = dataMap;
	}

	public long getLineNumber() {
		return lineNumber;
	}
	public String getRecord() {
		return record;
	}
	public String getField() {
		return field;
	}
	public String getColumnName() {
		return columnName;
	}
	public Exception getError() {
		return error;
	}
	public Object getErrorType() {
		return errorType;
	}
	
	public void setProperty(String name, Object value) {
		this.properties.put(name, value);
	}
	
	public Object getProperty(String name) {
		return this.properties.get(name);
	}

	public Map<String, String> getDataMap() {
		return dataMap;
	}
	
	
}
