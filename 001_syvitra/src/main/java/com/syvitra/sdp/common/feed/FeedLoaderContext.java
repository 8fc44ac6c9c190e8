/*
 * Holds the per-load state shared between a feed loader and its reader: the entity type, its
 * column-to-field map, the heading names by position, and the record last read. Subclasses supply
 * nextRecord and the line number. getNextRecord wraps nextRecord, so currentRecord always holds
 * the last value returned, null at the end. setHeadings must run before headings or
 * missingMandatoryColumns are read, since both stay null until then.
 */
package com.syvitra.sdp.common.feed;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class FeedLoaderContext<T> {
	private static Logger logger = LogManager.getLogger(FeedLoaderContext.class);
	protected Class<T> entityType;
	protected Map<String, FeedFieldDetails> entityFeedColumns;
	protected String[] headings;
	protected Set<String> missingMandatoryColumns;
	protected Object currentRecord;
	public FeedLoaderContext(Class<T> entityType) {
		super();
		this.entityType = entityType;
		FeedFieldDetailsFactory factory = FeedFieldDetailsFactory.getInstance();
		// Built once per context from the entity's FeedColumn annotations and keyed by column
		// name.
		entityFeedColumns = factory.getEntityFeedFields(entityType);
	}
	
	protected void setHeadings(Map<String, Integer> headerToIndex) {
		// A required column counts as missing only when no heading has exactly its name.
		missingMandatoryColumns = new HashSet<String>();
		for (FeedFieldDetails field : entityFeedColumns.values()) {
			if (field.isRequired()) {
				if (!headerToIndex.containsKey(field.getColumnName())) {
					missingMandatoryColumns.add(field.getColumnName());
				}
			}
		}
		// Turns the map back into an array by position; this needs the indexes to run from 0 to
		// size-1, as getHeadingMap gives for distinct headings.
		this.headings = new String[headerToIndex.size()];
		for (String heading : headerToIndex.keySet()) {
			this.headings[headerToIndex.get(heading)] = heading;
		}
		logger.debug("Got entity feed column mapping as: " + this.entityFeedColumns);
	}
	
	public Set<String> getMissingMandatoryColumns() {
		return missingMandatoryColumns;
	}
	
	public Object getNextRecord() {
		Object record = nextRecord(); 
		currentRecord = record;
		return record;
	}
	
	public Object getCurrentRecord() {
		return currentRecord;
	}
	
	public abstract long getCurrentLineNumber() ;
	protected abstract Object nextRecord();
}
