/*
 * Reads CSV feeds in Excel format and treats the first row as the header, mapping each row's named
 * columns onto a new entity through setFeedFieldValue. The context holds the parser, its record
 * iterator and the raw stream; init builds it, readNextEntity pulls one row per call, and
 * closeContext closes the parser and then the stream. Rows starting with "#" and blank single-cell
 * rows raise a no-argument RecordErrorException. Rows whose size differs from the header raise
 * INCONSISTENT_RECORD. toRecordString and toDataMap rebuild the row text and a value map for error
 * reports.
 */
package com.syvitra.sdp.common.feed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CsvFeedLoader extends AbstractFeedLoader implements IFeedLoader {
  private static Logger logger = LogManager.getLogger(CsvFeedLoader.class);

  private static class CsvFeedLoaderContext<T> extends FeedLoaderContext<T> {
	  CSVParser parser = null;
	  InputStream inputStream = null;
	  Iterator<CSVRecord> recordIt = null;
	  
	  public CsvFeedLoaderContext(InputStream inputFeedStream, Class<T> entityType) throws IOException {
		  super(entityType);
		  this.inputStream = inputFeedStream;
		  Reader reader = new InputStreamReader(inputFeedStream);
		  // withHeader() consumes the first row as the header, and the resulting column-to-index
		  // map becomes the context's headings.
		  this.parser = new CSVParser(new ReaderWrapper4CSV(reader), CSVFormat.EXCEL.withHeader());
		  this.recordIt = parser.iterator();
		  super.setHeadings(parser.getHeaderMap());
	  }
	  
	  @Override    
	  public long getCurrentLineNumber() {
		  return parser.getCurrentLineNumber();
	  }
	   
	  @Override	
	  protected Object nextRecord() {
		  return recordIt.next();
	  }
  }
  
  @Override
  public <T> FeedLoaderContext<T> init(InputStream inputFeedStream, Class<T> entityType) throws IOException {
	  return new CsvFeedLoaderContext<T>(inputFeedStream, entityType);
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public <T> RecordData<T> readNextEntity(FeedLoaderContext<T> feedContext) {
	  try {
		  CsvFeedLoaderContext<T> context = (CsvFeedLoaderContext<T>) feedContext; 
		  
		  T entity = null;
		 FeedFieldDetails field = null;
		  String valueStr = null;
		  
		  // Once the rows run out, null is returned, and load treats that as the end of the feed.
		  if (!context.recordIt.hasNext()) {
	
	          return null;
	      }
		  CSVRecord rec = (CSVRecord) context.getNextRecord();
		  // The comment check comes before the consistency check, so a row starting with "#" is
		  // skipped whatever its width.
		  if(isCommentRecord(rec)) {
			  throw new RecordErrorException();
		  }
		  if(!rec.isConsistent()) {
			  // With three header columns, a whitespace-only line parses as one cell and is
			  // dropped quietly, while "a,b" is reported as INCONSISTENT_RECORD.
			  if(isEmptyRecord(rec)) {
				  throw new RecordErrorException();
			  }
			  RecordError error = new RecordError(context.parser.getCurrentLineNumber(), 
						toRecordString(rec), 
						null, 
						null, 
						null, 
						FeedErrorType.INCONSISTENT_RECORD,
						toDataMap(rec, context.entityFeedColumns));
		  
			  throw new RecordErrorException(error);
		  }
		  // newInstance needs an accessible no-argument constructor; its checked exceptions are
		  // wrapped below as IllegalStateException.
		  entity = context.entityType.newInstance();
		  for(String column: context.entityFeedColumns.keySet()) {
			  field = context.entityFeedColumns.get(column);
			  try {
				  // If a mapped column is absent from the header, get throws; the value is then
				  // treated as null, so a required field reports MANDATORY_FIELD_MISSING.
				  valueStr = rec.get(column);
			  } catch (Exception ex) {
				  valueStr = null;
			  }
			  setFeedFieldValue(context, entity, field, valueStr); 
		  }
		  long lineNo = context.parser.getCurrentLineNumber();
		  return new RecordData<T>(lineNo, entity, this.toRecordString(rec));
	  } catch(Exception ex) {
		 
	      // Record errors pass through without logging so load can count or ignore them. Other
	      // failures are logged, then runtime exceptions are rethrown as they are and checked ones
	      // are wrapped.
	      if(ex instanceof RecordErrorException) {
	    	  throw (RecordErrorException) ex;
	      }
	      logger.error("An error occurred while loading CSV feed", ex);
	      if(ex instanceof RuntimeException) {
	    	  throw (RuntimeException) ex;
	      } 
	      throw new IllegalStateException("An error occurred while loading CSV feed", ex);
	  }
  }
  
  @Override
  public void closeContext(FeedLoaderContext<?> feedContext) throws Exception {
	  CsvFeedLoaderContext<?> context = (CsvFeedLoaderContext<?>) feedContext;
	  context.parser.close();
	  context.inputStream.close();
  }
  
  @Override
  public String toRecordString(Object rec) {
	  CSVRecord record = (CSVRecord)rec;
	  // Cells are joined with commas without re-quoting, so the cells a and "b,c" produce "a,b,c".
	  int colCount = record.size();
	  int maxCol = colCount - 1;
	  StringBuilder builder = new StringBuilder();
	  for (int i=0;i<colCount;i++) {
        builder.append(record.get(i));
        if (i < maxCol) {
           builder.append(",");
        }
	  }
	  return builder.toString();
  }
  
  boolean isCommentRecord(CSVRecord record) throws Exception {
	  if(record.get(0).startsWith("#"))  {
		  return true;
	  }
	  return false;
  }
  
  boolean isEmptyRecord(CSVRecord record) {
	  // Only a row with exactly one cell can count as empty.
	  if(record.size() != 1) {
		  return false;
	  }
	  return record.get(0).trim().length() == 0;
  }
  
  @Override
  public Map<String, String> toDataMap(Object rec, Map<String, FeedFieldDetails> entityFeedColumns) {
	  CSVRecord record =(CSVRecord) rec;
	  Map<String, String> dataMap = new HashMap<String, String>();
	  FeedFieldDetails field = null;
	  String valueStr = null;
	  for(String column: entityFeedColumns.keySet()) {
		  field = entityFeedColumns.get(column);
		  try {
			  valueStr = record.get(column);
		  } catch (Exception ex) {
			  valueStr = null;
		  }
		  dataMap.put(field.getFieldName(), valueStr);
	  }
	  
	  return dataMap;
  }
  
    
}
