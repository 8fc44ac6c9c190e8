/*
 * Produces the binary .xls format by supplying an HSSFWorkbook to the base Excel report, which
 * builds rows, styles and output.
 */
package com.syvitra.common.report.excel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;

public class ExcelXlsReport<T> extends AbstractExcelReport<T> {

  private static Logger logger = LogManager.getLogger(ExcelXlsReport.class);

  /**
   * The base constructor throws IllegalStateException if the type has no feed columns.
   */
  public ExcelXlsReport(Class<T> type) {
    super(type);
  }

  @Override
  public Workbook createWorkbook() {
    logger.debug("Creating HSSFWorkbook.");
    return new HSSFWorkbook();
  }
}
