/*
 * Holds one parsed record: its line number, the entity built from it and the record's source text,
 * none of which change after construction.
 */
package com.syvitra.sdp.common.feed;

public class RecordData<T> {
	private long lineNumber;
	private T data;
	private String recordText;
	public RecordData(long lineNumber, T data, String recordText) {
		super();
		this.lineNumber = lineNumber;
		this.data = data;
		this.recordText = recordText;
	}
	
	public long getLineNumber() {
		return this.lineNumber;
	}
	
	public T getData() {
		return this.data;
	}
	
	public String getRecordText() {
		return this.recordText;
	}
	
	
}
