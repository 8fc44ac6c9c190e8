package com.syvitra.sdp.common.report.excel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Represents report that is generated using xlsx(XSSFWorkbook() is used) format.
 *
 * @param <T> the type of entry.
 */
public class ExcelXlsxReport<T> extends AbstractExcelReport<T> {

    private static Logger logger = LogManager.getLogger(ExcelXlsxReport.class);
	
    public ExcelXlsxReport(Class<T> type) {
        super(type);
    }

    /**
     * Builds the XML-based .xlsx format; the report name is not checked against this extension.
     */
    @Override
    public Workbook createWorkbook() {
        logger.debug("Creating XSSFWorkbook.");
        return new XSSFWorkbook();
    }

}
