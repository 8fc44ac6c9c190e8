package com.syvitra.sdp.common.feed;

public interface IDataConsumer<T> {
	
	void setHeadings(String[] headings);
	void consume(RecordData<T> recordData) throws Exception;
	void handleRecordError(RecordError error);
	/**
	 * The status and the misalignment flag describe how the load ended.
	 */
	void close(int status, boolean misalignedRecordsFound) throws Exception;
}
