/*
 * Loads a feed stream into typed entities by pairing a reader callback and a writer callback
 * inside a BufferedReadWrite pipeline. Subclasses build a context in init, parse one entity per
 * readNextEntity call and release resources in closeContext. The reader counts records, turns
 * ignored errors into the IGNORE_RECORD marker and reports other record errors to the consumer.
 * The writer hands records with data to the consumer and, on close, gives it the shared record
 * count and an error flag. setFeedFieldValue validates and sets one field, throwing
 * RecordErrorException so the reader can skip that record.
 */
package com.syvitra.sdp.common.feed;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractFeedLoader implements IFeedLoader {
	private static Logger logger = LogManager.getLogger(AbstractFeedLoader.class);

	@Override
	public <T> void load(String file, final Class<T> entityType, final IDataConsumer<T> consumer, ExecutionConfiguration executionConfiguration)
	        throws IOException, InterruptedException {

	    // Opens the file and delegates to the stream overload; the finally block closes the stream
	    // whether loading succeeds or throws.
	    FileInputStream fis = new FileInputStream(file);
	    try {
	        load (fis, entityType, consumer, executionConfiguration);
	    } finally {
	    	fis.close();
	    }
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> void load(InputStream inputFeedStream, final Class<T> entityType, final IDataConsumer<T> consumer, ExecutionConfiguration configuration) 
	throws IOException, InterruptedException {
		
		// Counts records the reader produced, including errored ones reported to the consumer but
		// not ignored ones; the writer's close passes the final value on.
		final AtomicInteger recordCounter = new AtomicInteger();
		// The context is built here, so missing mandatory columns are known before any record is
		// read.
		final FeedLoaderContext<T> context = init(inputFeedStream, entityType);
		
		BufferedReadWrite.Reader<RecordData<T>> reader = new BufferedReadWrite.Reader<RecordData<T>>() {

			@Override
			public RecordData<T> readNext(BufferedReadWrite<RecordData<T>> bufferedReadWrite) {
				try {
					RecordData<T> entityRec = readNextEntity(context);
					
					// A null from readNextEntity means no more records and is passed on without
					// being counted.
					if(entityRec == null) {
						return  null;
					}
					recordCounter.incrementAndGet();
					return entityRec;
				} catch (RecordErrorException re) {
					// Ignored errors yield the IGNORE_RECORD marker with no count or report; other
					// errors are counted and sent to handleRecordError, and then also replaced by
					// the marker so reading continues.
					if(re.isIgnoredError()) {
						return (RecordData<T>) IFeedLoader.IGNORE_RECORD;
					} else {
						recordCounter.incrementAndGet();
						consumer.handleRecordError(re.getError());
				        return (RecordData<T>) IFeedLoader.IGNORE_RECORD;
					}
				}
			}

			@Override
			public void close() throws Exception {
				// Lets the subclass release its parser and stream when reading ends.
				AbstractFeedLoader.this.closeContext(context);
			}
		};
		
		
		// Checked before the pipeline starts, so a feed lacking required columns fails before the
		// consumer sees headings or records.
		if(!context.getMissingMandatoryColumns().isEmpty()) {
			throw new MandatoryColumnsMissingException(context.getMissingMandatoryColumns());
		}
		BufferedReadWrite.Writer<RecordData<T>> writer = new BufferedReadWrite.Writer<RecordData<T>>() {
			@Override
			public void write(BufferedReadWrite<RecordData<T>> bufferedReadWrite, RecordData<T> entityRecord) throws Exception {
					// A record whose data is null is logged at trace level and dropped instead of
					// reaching the consumer.
					if(entityRecord.getData() == null) {
			  			logger.trace("Ignoring empty record");
			  			return;
			  		}
			  		consumer.consume(entityRecord);
			  		return;
			  	}
			    
			    @Override
			    public void close(boolean error) throws Exception{
			        // The consumer receives the number of counted records and whether the pipeline
			        // ended with an error.
			        consumer.close(recordCounter.intValue(), error);
			    }
		};
		
	  	BufferedReadWrite<RecordData<T>> bufferedReadWrite = new BufferedReadWrite<RecordData<T>>(reader, writer);
	    // Without a configuration, BufferedReadWrite keeps its own buffer count, buffer size and
	    // writer-thread settings.
	    if (configuration != null) {
	        bufferedReadWrite.setBuffersCount(configuration.getBufferCount());
	        bufferedReadWrite.setBufferSize(configuration.getBufferSize());
	        bufferedReadWrite.setWriterThreadCount(configuration.getWriterThreadCount());
	    }
	    // Headings reach the consumer before start, so they are set before any consume call.
	    consumer.setHeadings(context.headings);
	    bufferedReadWrite.start();
	    
	    try {
	    	// Blocks until the pipeline finishes; a BufferedException is rethrown as
	    	// FeedLoadException, keeping its message, cause and whether the read side failed.
	    	bufferedReadWrite.join();
	    } catch (BufferedException be) {
	        throw new FeedLoadException(be.getMessage(), be.getCause(), be.isReadError());
	    }

 	}
	
	/**
	 * Checks run in order: blank value, length, pattern, then conversion. Each failure throws
	 * RecordErrorException carrying the current line number, the raw record text and the record's
	 * field values.
	 */
	protected <T> void setFeedFieldValue(FeedLoaderContext<T> context, T entity, FeedFieldDetails field, String valueStr) {
		String column = field.getColumnName();
		
		// Blank means null or whitespace only; for example "  " on a required field raises
		// MANDATORY_FIELD_MISSING, while on an optional field the entity is left untouched.
		if(valueStr == null || valueStr.trim().length() == 0) {
			// no value
			if(field.isRequired()) {
				RecordError error = new RecordError(context.getCurrentLineNumber(), toRecordString(context.getCurrentRecord()), 
												field.getFieldName(), column, null, FeedErrorType.MANDATORY_FIELD_MISSING, toDataMap(context.getCurrentRecord(), context.entityFeedColumns));
				throw new RecordErrorException(error);
			}
			return;
		}
		
		// A length of zero or less disables this check. With a length of 5, "abcdef" has 6
		// characters and fails as VALUE_TOO_LONG; the untrimmed value is measured.
		if(field.getLength() > 0 && valueStr.length() > field.getLength()) { 
			RecordError error = new RecordError(context.getCurrentLineNumber(), toRecordString(context.getCurrentRecord()), 
											field.getFieldName(), column, null, FeedErrorType.VALUE_TOO_LONG, 
											toDataMap(context.getCurrentRecord(), context.entityFeedColumns));
			throw new RecordErrorException(error);
		}
		if(field.getMatchPattern() != null) {
			// matches() needs the whole value to fit the pattern, not just a part of it.
			if(!field.getMatchPattern().matcher(valueStr).matches()) {
				RecordError error = new RecordError(context.getCurrentLineNumber(), toRecordString(context.getCurrentRecord()), 
												field.getFieldName(), column, null, FeedErrorType.MAPPING_ERROR, 
			    								toDataMap(context.getCurrentRecord(), context.entityFeedColumns));
				throw new RecordErrorException(error);
			}
		}
		// Any exception thrown during conversion becomes a MAPPING_ERROR, and the original
		// exception is kept as its cause.
		try {
			field.setFieldValue(valueStr, entity);
		} catch (Exception ex) {
			RecordError error = new RecordError(context.getCurrentLineNumber(), toRecordString(context.getCurrentRecord()), 
											field.getFieldName(), column, ex, FeedErrorType.MAPPING_ERROR, 
			    							toDataMap(context.getCurrentRecord(), context.entityFeedColumns));
			throw new RecordErrorException(error);
			
		}
	}
		
	public abstract <T> FeedLoaderContext<T> init(InputStream inputFeedStream, Class<T> entityType) 
	throws IOException ;

	/**
	 * Must return null once the feed is exhausted, and may throw RecordErrorException for a bad
	 * record.
	 */
	public abstract <T> RecordData<T> readNextEntity(FeedLoaderContext<T> context);
	
	public abstract void closeContext(FeedLoaderContext<?> context) throws Exception;
	
	public abstract String toRecordString(Object record);
	
	public abstract Map<String, String> toDataMap(Object record, Map<String, FeedFieldDetails> entityFeedColumns);
	
}
