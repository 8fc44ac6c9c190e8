/*
 * Builds FeedFieldDetails from the FeedColumn annotations on a type's declared fields, and makes
 * each annotated field accessible so it can be set by reflection. getEntityFeedFields keys the
 * details by column name, for lookup from headings. getEntityFieldsByOrder returns them sorted by
 * the order attribute. Only fields declared on the type itself are read, not inherited ones.
 */
package com.syvitra.sdp.common.feed;

import com.syvitra.sdp.common.report.OrderComparator;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class FeedFieldDetailsFactory {
	
	/**
	 * One instance is created eagerly; with the private constructor, getInstance is the only way
	 * to reach it.
	 */
	private static FeedFieldDetailsFactory factory = new FeedFieldDetailsFactory();
	
	private FeedFieldDetailsFactory() {
		
	}
	
	public Map<String, FeedFieldDetails> getEntityFeedFields(Class<?> type) {
		Field []fields = type.getDeclaredFields();
		Map<String, FeedFieldDetails> feedFields = new HashMap<String, FeedFieldDetails>();
		FeedColumn feedColumn = null;
		for (Field field : fields) {
			feedColumn = field.getAnnotation(FeedColumn.class);
			if (feedColumn != null) {
				field.setAccessible(true);
				// Two fields with the same column name leave one entry: the last one seen in this
				// loop.
				feedFields.put(feedColumn.name(), new FeedFieldDetails(feedColumn.name(), field, feedColumn.dateFormat(), feedColumn.required(), feedColumn.length(), feedColumn.pattern(), feedColumn.toUpperCase()));
			}
		}
		return feedFields;
	}
	
	public FeedFieldDetails[] getEntityFieldsByOrder(Class<?> type) {
		Field []fields = type.getDeclaredFields();
		// Sorted by OrderComparator; a put whose key the comparator finds equal to an existing key
		// replaces that entry.
		Map<Integer, FeedFieldDetails> fieldsMap = new TreeMap<Integer, FeedFieldDetails>(new OrderComparator());
		FeedColumn feedColumn = null;
		for (Field field : fields) {
			feedColumn = field.getAnnotation(FeedColumn.class);
			if (feedColumn != null) {
				field.setAccessible(true);
				fieldsMap.put(feedColumn.order(), new FeedFieldDetails(feedColumn.name(), field, feedColumn.dateFormat(), feedColumn.required(), feedColumn.length(), feedColumn.pattern(), feedColumn.toUpperCase()));
			}
		}
		return fieldsMap.values().toArray(new FeedFieldDetails[0]);
	}
	
	public static FeedFieldDetailsFactory getInstance() {
		return factory;
	}
}
