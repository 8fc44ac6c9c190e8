/*
 * Produces the XML-based .xlsx format by supplying an XSSFWorkbook to the base Excel report, which
 * builds rows, styles and output.
 */
package com.syvitra.common.report.excel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelXlsxReport<T> extends AbstractExcelReport<T> {

  private static Logger logger = LogManager.getLogger(ExcelXlsxReport.class);

  /**
   * The base constructor throws IllegalStateException if the type has no feed columns.
   */
  public ExcelXlsxReport(Class<T> type) {
    super(type);
  }

  @Override
  public Workbook createWorkbook() {
    logger.debug("Creating XSSFWorkbook.");
    return new XSSFWorkbook();
  }
}
