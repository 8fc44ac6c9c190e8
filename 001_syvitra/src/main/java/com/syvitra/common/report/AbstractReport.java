/*
 * Manages the life of one report written to a file. open fills in a blank output directory or file
 * name, creates a buffered file stream and lets the subclass start its content. addEntry hands
 * each entry to the subclass, and flushAndClose has the subclass finish before the stream is
 * closed. The opened and closed flags enforce the order open, then entries, then one close, and
 * subclasses reach the shared stream through getOutStream.
 */
package com.syvitra.common.report;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractReport<T> implements IReport<T> {

  private static Logger       logger = LogManager.getLogger(AbstractReport.class);

  private boolean             closed;
  private boolean             opened;
  private OutputStream        out;
  private String              reportName;

  @Override
  public final void open(ReportConfiguration config) throws ReportGenerationException {
    try {
      // Opening again while already open returns at once, so the config and the current stream are
      // left untouched.
      if (opened) return;

      if (config == null) throw new IllegalArgumentException("reportConfig is null.");

      // Defaults are written back into the caller's configuration, so the caller sees them after
      // open returns.
      if (StringUtils.isBlank(config.getOutDir())) {
        config.setOutDir(IReportConstants.DEFAULT_REPORT_DIR);

        logger.debug("The reportDirectory is not set by user, so defaulting it to {}", IReportConstants.DEFAULT_REPORT_DIR);
      }

      if (StringUtils.isBlank(config.getReportName())) {
        config.setReportName(IReportConstants.DEFAULT_REPORT_NAME);

        logger.debug("The reportName is not set by user, so defaulting it to {}", IReportConstants.DEFAULT_REPORT_NAME);
      }

      this.reportName = config.getReportName();

      // The stream exists before openReport runs, so a subclass can already use getOutStream
      // there.
      out = createOutStream(config.getOutDir(), reportName);

      openReport();

      // Set only after every step succeeded; a failed open closes the stream and leaves the report
      // unopened.
      opened = true;

      logger.debug("The report instance opened successfully.");

    } catch (RuntimeException e) {
      logger.error("Exception while opening the report", e);
      // If createOutStream itself failed, out is still null here, and closeQuietly ignores a null
      // stream.
      IOUtils.closeQuietly(out);
      out = null;
      throw e;
    }
  }

  @Override
  public final void addEntry(T entry) throws ReportGenerationException {
    try {
      // After a successful close, opened is false as well, so closed is checked first to report
      // the more precise reason.
      if (closed) throw new ReportGenerationException("Cannot add entry to the report, it is closed.");

      if (BooleanUtils.negate(opened)) throw new ReportGenerationException("The report was never opened, open the report before adding an entry.");

      if (entry == null) throw new ReportGenerationException("The entry is passed null.");

      addNewEntry(entry);
    } catch (RuntimeException e) {
      logger.error("Exception occured while adding an entry", e);
      throw e;
    }
  }

  @Override
  public final void flushAndClose() throws ReportGenerationException {
    try {
      if (closed) return;

      if (BooleanUtils.negate(opened)) throw new ReportGenerationException("The report was never opened, open the report before closing the report.");

      // The stream is closed after the subclass has flushed its content into it, and also when
      // that fails.
      try {
        if (BooleanUtils.negate(closed)) flushAndCloseReport();
      } finally {
        out.close();
      }

      // The flags change only once both the subclass flush and the stream close have succeeded;
      // after a failure the report still counts as open.
      out = null;
      closed = true;
      opened = false;

      logger.debug("The report {} is successfully closed.", getClass().getSimpleName());
    } catch (Exception e) {
      logger.error("Exception occured while closing the resport", e);
      throw new ReportGenerationException(e);
    }
  }

  protected OutputStream createOutStream(String dir, String fileName) {
    OutputStream out = null;

    try {
      // With dir "reports" and name "Report.xls" on a system using "/", the path is
      // "reports/Report.xls".
      StringBuilder nameBuilder = new StringBuilder(dir).append(File.separator);
      nameBuilder.append(fileName);

      // Missing directories, parents included, are created before the file is opened.
      FileUtils.forceMkdir(new File(dir));

      out = new BufferedOutputStream(new FileOutputStream(nameBuilder.toString()));

      return out;
    } catch (Exception e) {
      logger.error("An exception occurred while creating output stream", e);
      throw new ReportGenerationException("An exception occurred while creating output stream", e);
    }
  }

  // Sub-classes should implement these methods
  public abstract void openReport() throws ReportGenerationException;

  public abstract void flushAndCloseReport() throws ReportGenerationException;

  public abstract void addNewEntry(T entry) throws ReportGenerationException;

  /**
   * Returns null before open and again after a successful close.
   */
  public OutputStream getOutStream() {
    return out;
  }

  public String getReportName() {
    return reportName;
  }
}
