package com.syvitra.sdp.common.report;

/**
 * Defines contract for the report generation. All the implemented classes of this interface are expected to have their own definition of how the
 * object will look like when the report is written.
 * 
 *
 * @param <T> the type of the entry added to the report.
 */
public interface IReport<T> {

	/**
	 * Opening the report, this will initialize all of the necessary stuff to report the data.
	 * 
	 * @param reportConfig
	 * @throws ReportGenerationException
	 */
	void open(ReportConfiguration reportConfig) throws ReportGenerationException;

	/**
	 * Adds a new entry to the end of the report.
	 * 
	 * @param entry
	 *            the entry object to be added to the report.
	 * @throws ReportGenerationException
	 *             if some exception occurs while adding the entry to the report.
	 */
	void addEntry(T entry) throws ReportGenerationException;

	/**
	 * The concrete classes implementing this method should be ensure that the necessary entries will be flushed to the outputstream. Once inside this
	 * method execution, the report will be closed and no further entries can be added.
	 * 
	 * @throws ReportGenerationException
	 */
	void flushAndClose() throws ReportGenerationException;

}
