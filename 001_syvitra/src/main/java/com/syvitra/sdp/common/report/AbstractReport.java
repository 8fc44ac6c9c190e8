package com.syvitra.sdp.common.report;

import static com.syvitra.sdp.common.report.IReportConstants.DEFAULT_REPORT_DIR;
import static com.syvitra.sdp.common.report.IReportConstants.DEFAULT_REPORT_NAME;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Template class for all the report entry generations. Abstract methods listed with openReport(), 
 * flushAndCloseReport(), addNewEntry() needs to be implemented.
 * 
 *
 * @param <T> the type of the entries added to the report
 */
public abstract class AbstractReport<T> implements IReport<T> {

	private static Logger logger = LogManager.getLogger(AbstractReport.class);

	private boolean closed;
	private boolean opened;

	private OutputStream out;
	private String reportName;

	@Override
	public final void open(ReportConfiguration config) throws ReportGenerationException {
		try {
			// A second open is ignored, so the existing stream and config stay in place.
			if (opened) {
				return;
			}
			if (config == null) {
				throw new IllegalArgumentException("reportConfig is null.");
			}
			// Defaults are written back into the caller's config object, so it is changed by this
			// call.
			if (StringUtils.isBlank(config.getOutDir())) {
				config.setOutDir(DEFAULT_REPORT_DIR);

				logger.debug("The reportDirectory is not set by user, so defaulting it to {}", DEFAULT_REPORT_DIR);
			}
			if (StringUtils.isBlank(config.getReportName())) {
				config.setReportName(DEFAULT_REPORT_NAME);

				logger.debug("The reportName is not set by user, so defaulting it to {}", DEFAULT_REPORT_NAME);
			}

			this.reportName = config.getReportName();

			// The stream is created before openReport, so subclasses can rely on getOutStream
			// being set there.
			this.out = createOutStream(config.getOutDir(), this.reportName);

			openReport(); // Open the report.

			// Set only after openReport succeeds; a failure closes the stream and leaves the report
			// unopened, and open may be retried.
			opened = true;

			logger.debug("The report instance opened successfully.");
		} catch (RuntimeException e) {
			logger.error("Exception while opening the report", e);
			IOUtils.closeQuietly(out);
			out = null;
			throw e;
		}
	}

	@Override
	public final void addEntry(T entry) throws ReportGenerationException {
		try {
			// Closed is checked before opened, because closing resets opened to false and the
			// clearer message wins.
			if (closed) {
				throw new ReportGenerationException("Cannot add entry to the report, it is closed.");
			}
			if (BooleanUtils.negate(opened)) {
				throw new ReportGenerationException("The report was never opened, open the report before adding an entry.");
			}
			if (entry == null) {
				throw new ReportGenerationException("The entry is passed null.");
			}
			addNewEntry(entry);
		} catch (RuntimeException e) {
			logger.error("Exception occured while adding an entry", e);
			throw e;
		}
	}

	@Override
	public final void flushAndClose() throws ReportGenerationException {
		try {
			// Closing twice is a no-op, so callers may close in a finally block.
			if (closed) { // if the report was already closed, then simply return.
				return;
			}

			if (BooleanUtils.negate(opened)) { // Close was invoked with out a 'open' call.
				throw new ReportGenerationException("The report was never opened, open the report before closing the report.");
			}

			if (BooleanUtils.negate(closed)) {
				// Subclass content is written through the stream before the stream itself is
				// closed; reversing this order would lose the report body.
				try {
					flushAndCloseReport();
				} finally {
					out.close(); // close the outputstream, even when writing the report failed.
				}
			}

			out = null;

			closed = true;
			// Opened is cleared so a closed report can't accept entries; open would set up a fresh
			// stream.
			opened = false;

			logger.debug("The report {} is successfully closed.", getClass().getSimpleName());
		} catch (Exception e) {
			logger.error("Exception occured while closing the resport", e);
			throw new ReportGenerationException(e);
		}
	}

	/**
	 * Create the output stream. The default implementation will create an output stream of file type.
	 * 
	 * @param outDir
	 *            directory in which the output file is created.
	 * @param reportName
	 *            name of the report, which will also be the name of the output file.
	 * @return the output stream after opening the file specified.
	 */
	protected OutputStream createOutStream(String outDir, String reportName) {
		OutputStream out = null;
		try {
			// The file path is outDir plus separator plus reportName, e.g. "reports" and
			// "Report.xls" give reports/Report.xls.
			StringBuilder nameBuilder = new StringBuilder(outDir).append(File.separator);
			nameBuilder.append(reportName);

			// Missing parent directories are created; an existing file with that name makes this
			// fail.
			FileUtils.forceMkdir(new File(outDir));

			out = new BufferedOutputStream(new FileOutputStream(nameBuilder.toString()));
			return out;
		} catch (Exception e) {
			logger.error("An exception occurred while creating output stream", e);
			throw new ReportGenerationException("An exception occurred while creating output stream", e);
		}
	}

	/**
	 * Abstract method: The methods responsibility is to open the report.
	 * 
	 * @throws ReportGenerationException
	 */
	public abstract void openReport() throws ReportGenerationException;

	/**
	 * Abstract method: The methods responsibility is to close all the necessary contents of the report to the output buffer.
	 * 
	 * @throws ReportGenerationException
	 */
	public abstract void flushAndCloseReport() throws ReportGenerationException;

	/**
	 * Adds a new entry to the end of the report.
	 * 
	 * @param entry
	 *            the entry object to be added to the report.
	 * @throws ReportGenerationException
	 *             if some exception occurs while adding the entry to the report.
	 */
	public abstract void addNewEntry(T entry) throws ReportGenerationException;

	public OutputStream getOutStream() {
		return out;
	}

	public String getReportName() {
		return reportName;
	}
}
