/*
 * Shared constants: the report file extensions, the directory and file name that open uses when
 * the config leaves them blank, and the keys of the Excel cell-style map.
 */
package com.syvitra.common.report;

public interface IReportConstants {

  // File Extensions
  String EXCEL_XLSX_FILE_EXTENSION    = "xlsx";
  String EXCEL_XLS_FILE_EXTENSION     = "xls";
  String PDF_FILE_EXTENSION           = "pdf";
  String CSV_FILE_EXTENSION           = "csv";

  // Defaults
  String DEFAULT_REPORT_DIR           = "reports";
  String DEFAULT_REPORT_NAME          = "Report.xls";

  // Styles
  String HEADER_ROW_STYLE             = "header_row_style";
  String DATA_ROW_STYLE               = "data_row_style";
  String DATE_ROW_STYLE               = "date_row_style";
}
