package com.syvitra.sdp.common.feed;

public interface IDataConsumer<T> {
	
	void setHeadings(String[] headings);
	void consume(RecordData<T> recordData) throws Exception;
	void handleRecordError(RecordError error);
	/**
	 * Called once the load ends, with the number of records read and whether reading or writing
	 * failed.
	 */
	void close(int recordCount, boolean error) throws Exception;
}
