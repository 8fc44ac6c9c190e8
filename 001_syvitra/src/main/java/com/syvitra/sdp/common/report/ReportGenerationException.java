package com.syvitra.sdp.common.report;

/**
 * This class indicates any occurrence of errors or conditions while generating report.
 * 
 *
 */
public class ReportGenerationException extends RuntimeException {

	private static final long serialVersionUID = 5401424166243174648L;

	/**
	 * Unchecked, so throws clauses with it are documentation only.
	 */
	public ReportGenerationException(String message) {
		super(message);
	}

	public ReportGenerationException(String message, Throwable t) {
		super(message, t);
	}

	public ReportGenerationException(Throwable t) {
		super(t);
	}
}
