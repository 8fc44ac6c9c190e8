/*
 * Unchecked exception with optional message and cause, a separate type from
 * ReportGenerationException so callers can catch each apart.
 */
package com.syvitra.common.report;

public class ReportProcessingException extends RuntimeException {

  private static final long serialVersionUID = 7140021045344797162L;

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
