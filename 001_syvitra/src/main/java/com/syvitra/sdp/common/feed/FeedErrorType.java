package com.syvitra.sdp.common.feed;

/**
 * Kinds of per-record feed errors, each flagged as internal or not; only MANDATORY_FIELD_MISSING
 * is internal.
 */
public enum FeedErrorType {
	INCONSISTENT_RECORD(false), MANDATORY_FIELD_MISSING(true), MAPPING_ERROR(false), VALUE_TOO_LONG(false);
	private boolean internal;
	private FeedErrorType(boolean internal) {
		this.internal = internal;
	}
	public boolean isInternal() {
		return internal;
	}
}
