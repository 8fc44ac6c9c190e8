/*
 * Feed load failure carrying the set of required column names absent from the headings; it is
 * always flagged as a read error and has no cause.
 */
package com.syvitra.sdp.common.feed;

import java.util.Set;

public class MandatoryColumnsMissingException extends FeedLoadException {
	private static final long serialVersionUID = 1L;
	private Set<String> missingColumns;
	public MandatoryColumnsMissingException(Set<String> columns) {
		super("Mandatory columns are missing - " + columns, null, true);
		this.missingColumns = columns;
	}
	
	public Set<String> getMissingColumns() {
		return missingColumns;
	}
	
}
