/*
 * Lifecycle of a report: open once, add entries, then flush and close.
 */
package com.syvitra.common.report;

public interface IReport<T> {

  void open(ReportConfiguration reportConfig) throws ReportGenerationException;

  void addEntry(T entry) throws ReportGenerationException;

  void flushAndClose() throws ReportGenerationException;
}
