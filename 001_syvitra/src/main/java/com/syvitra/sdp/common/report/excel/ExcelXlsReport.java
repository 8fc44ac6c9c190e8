package com.syvitra.sdp.common.report.excel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Represents a report that is generated in Excel format.
 * 
 *
 * @param <T> the type of entry.
 */
public class ExcelXlsReport<T> extends AbstractExcelReport<T> {

	private static Logger logger = LogManager.getLogger(ExcelXlsReport.class);

	/**
	 * Method used to call the super constructor to prepare the fields
	 * 
	 * @param type
	 */
	public ExcelXlsReport(Class<T> type) {
		super(type);
	}

	/**
	 * Builds the binary .xls format.
	 */
	@Override
	public Workbook createWorkbook() {
		logger.debug("Creating HSSFWorkbook.");

		// A fresh workbook for every open.
		return new HSSFWorkbook();
	}
}
