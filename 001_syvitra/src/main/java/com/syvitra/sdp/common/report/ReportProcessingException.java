package com.syvitra.sdp.common.report;

/**
 * This class indicates any occurrence of errors or conditions while generating report.
 * 
 *
 */
public class ReportProcessingException extends RuntimeException {

	private static final long serialVersionUID = 7140021045344797162L;

	/**
	 * Unchecked exception, distinct from ReportGenerationException; no constructor takes only a
	 * cause.
	 */
	public ReportProcessingException() {
		super();
	}

	public ReportProcessingException(String message) {
		super(message);
	}

	public ReportProcessingException(String message, Throwable t) {
		super(message, t);
	}

}
