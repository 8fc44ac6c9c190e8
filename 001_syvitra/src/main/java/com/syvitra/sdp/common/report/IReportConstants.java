/*
 * Shared string constants for reports: file extensions, the directory and file name open() uses
 * when the configuration leaves them blank, and the keys of the Excel cell-style map.
 */
package com.syvitra.sdp.common.report;

public interface IReportConstants {

    public static final String EXCEL_XLSX_FILE_EXTENSION = "xlsx";
    public static final String EXCEL_XLS_FILE_EXTENSION = "xls";
    public static final String PDF_FILE_EXTENSION = "pdf";
    public static final String CSV_FILE_EXTENSION = "csv";

    /**
     * Default name of the directory where the report will be generated.
     */
    public static final String DEFAULT_REPORT_DIR = "reports";

    /**
     * Default report name.
     */
    public static final String DEFAULT_REPORT_NAME = "Report.xls";

    public static final String HEADER_ROW_STYLE = "header_row_style";

    public static final String DATA_ROW_STYLE = "data_row_style";

    /**
     * Also a prefix: the Excel report appends a date pattern to it, so each format gets its own
     * cached date style.
     */
    public static final String DATE_ROW_STYLE = "date_row_style";
}
