/*
 * Loads a feed, from a file path or a stream, into entities of a given type, passing each to a
 * data consumer under the given execution configuration.
 */
package com.syvitra.sdp.common.feed;

import java.io.IOException;
import java.io.InputStream;

public interface IFeedLoader {
	/**
	 * Shared constant record with line number -1, null data and null text.
	 */
	RecordData<Object> IGNORE_RECORD = new RecordData<Object>(-1, null, null);
	<T> void load(String feedFilePath, Class<T> entityType, IDataConsumer<T> writer, ExecutionConfiguration config) throws IOException, InterruptedException;
	<T> void load(InputStream feedStream, Class<T> entityType, IDataConsumer<T> writer, ExecutionConfiguration config) throws IOException, InterruptedException;
}
