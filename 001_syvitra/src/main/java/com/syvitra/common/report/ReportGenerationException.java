/*
 * Unchecked exception for report lifecycle and output failures, so the RuntimeException handlers
 * in AbstractReport also catch it.
 */
package com.syvitra.common.report;

public class ReportGenerationException extends RuntimeException {

  private static final long serialVersionUID = 5401424166243174648L;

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
