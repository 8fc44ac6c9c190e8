/*
 * Writes report entries into a single spreadsheet sheet, with one column for each feed field of
 * the entry type, in the order the field factory returns them. The constructor resolves those
 * fields. openReport, run from the base open, creates the workbook through the subclass, a sheet
 * named after the report, the base styles and the header in row 0. addNewEntry then appends one
 * row per entry, and flushAndCloseReport sizes the columns and writes the workbook to the base
 * class's stream before that stream is closed.
 */
package com.syvitra.common.report.excel;

import com.syvitra.common.ReflectionUtils;
import com.syvitra.common.SyvitraCommonUtils;
import com.syvitra.common.feed.FeedFieldDetails;
import com.syvitra.common.feed.FeedFieldDetailsFactory;
import com.syvitra.common.report.AbstractReport;
import com.syvitra.common.report.IReportConstants;
import com.syvitra.common.report.ReportGenerationException;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public abstract class AbstractExcelReport<T> extends AbstractReport<T> {

  private static Logger logger      = LogManager.getLogger(AbstractExcelReport.class);

  private Workbook      workbook;
  private Sheet         sheet;
  /**
   * Index of the next free row; the header takes row 0, so the first entry lands in row 1.
   */
  private int           rowNo;

  /**
   * Name of the Cell overload called reflectively, with the parameter type chosen by
   * getCellValueType.
   */
  private final String  CELL_METHOD = "setCellValue";

  private FeedFieldDetails[]  fields;
  /**
   * Keyed by the style constants; each date pattern adds its own entry under DATE_ROW_STYLE +
   * pattern, for example "date_row_style" + "dd/MM/yyyy".
   */
  private Map<String, CellStyle> cellStyles;

  public AbstractExcelReport(Class<T> type) {
    FeedFieldDetailsFactory factory = FeedFieldDetailsFactory.getInstance();
    this.fields = factory.getEntityFieldsByOrder(type);

    // Fails at construction when the factory finds no feed columns for the type, rather than
    // producing a report without columns.
    if (SyvitraCommonUtils.isEmptyArray(fields)) throw new IllegalStateException("No feed columns found on bean-type: " + type.getName());
  }

  @Override
  public void openReport() throws ReportGenerationException {
    this.workbook = createWorkbook();
    this.sheet = workbook.createSheet(getReportName());

    this.cellStyles = createCellStyles();

    addHeader();
  }

  @Override
  public void addNewEntry(T entry) throws ReportGenerationException {
    // Post-increment hands out the current row index and moves rowNo on for the next entry.
    Row row = getWorkSheet().createRow(rowNo++);

    int cellIndex = 0;
    Class<?> fieldType = null;
    for (FeedFieldDetails fieldDetail : fields) {
      Object fieldValue = SyvitraCommonUtils.getFieldValue(fieldDetail.getField(), entry);

      // A null value leaves its cell out but still advances the index, so later values stay under
      // their own headers: with fields A, B and C and B null, A goes to column 0 and C to column
      // 2.
      if (fieldValue == null) {
        cellIndex++;
        continue;
      }

      Cell cell = row.createCell(cellIndex++);

      CellStyle style = cellStyles.get(IReportConstants.DATA_ROW_STYLE);

      if (fieldValue instanceof Date) {
        // Each date format gets its own copy of the date style, so fields with differing date
        // formats keep their own.
        String pattern = fieldDetail.getDateFormat().toPattern();
        style = cellStyles.get(IReportConstants.DATE_ROW_STYLE + pattern);

        if (style == null) {
          style = workbook.createCellStyle();
          style.cloneStyleFrom(cellStyles.get(IReportConstants.DATE_ROW_STYLE));
          // The format comes from the field's own date pattern, so the cell displays the date the
          // way that field defines it.
          style.setDataFormat(workbook.getCreationHelper().createDataFormat().getFormat(pattern));
          cellStyles.put(IReportConstants.DATE_ROW_STYLE + pattern, style);
        }
      }

      cell.setCellStyle(style);

      fieldType = getCellValueType(fieldValue);

      // Values that are not numbers, booleans or dates are written as their toString text through
      // the String overload.
      if (fieldType == null) {
        fieldType = String.class;

        fieldValue = fieldValue.toString();
      }

      ReflectionUtils.invokeMethod(cell, CELL_METHOD, new Class<?>[] { fieldType }, new Object[] { fieldValue });
    }
  }

  @Override
  public void flushAndCloseReport() throws ReportGenerationException {
    try {
      // Sizes only the columns the header created, indexes 0 to fields.length - 1.
      for (int i = 0; i < fields.length; i++)
        sheet.autoSizeColumn(i);

      // The workbook has to be written here, because the base class closes the stream right after
      // this method returns.
      workbook.write(getOutStream());
      workbook.close();
    } catch (Exception e) {
      logger.error("An exception was thrown while closing workbook", e);
      throw new ReportGenerationException("An exception was thrown while closing workbook", e);
    }
  }

  /**
   * Row 0 holds each field's column name, with every cell in the header style.
   */
  private void addHeader() {
    CellStyle style = cellStyles.get(IReportConstants.HEADER_ROW_STYLE);

    Row row = getWorkSheet().createRow(rowNo++);

    int i = 0;

    for (FeedFieldDetails fieldDetail : fields) {
      Cell cell = row.createCell(i++);
      cell.setCellStyle(style);
      cell.setCellValue(fieldDetail.getColumnName());
    }

    logger.debug("Added header row in excel.");
  }

  // Subclasses supply the concrete workbook format
  public abstract Workbook createWorkbook();

  // Maps a value to the parameter type of the matching Cell.setCellValue overload, or null for strings
  private Class<?> getCellValueType(Object target) {
    // Every Number, integer types included, goes to the double overload, the only numeric one used
    // here.
    if (target instanceof Number) {
      return double.class;
    } else if (target instanceof Boolean) {
      return boolean.class;
    } else if (target instanceof Date) {
      return Date.class;
    }

    return null;
  }

  public Sheet getWorkSheet() {
    return sheet;
  }

  /**
   * Uses this.workbook, so openReport must create the workbook before it builds the styles and the
   * header.
   */
  private Map<String, CellStyle> createCellStyles() {
    Map<String, CellStyle> cellStyles = new HashMap<String, CellStyle>();

    cellStyles.put(IReportConstants.HEADER_ROW_STYLE, createCellStyle(IReportConstants.HEADER_ROW_STYLE));
    cellStyles.put(IReportConstants.DATA_ROW_STYLE, createCellStyle(IReportConstants.DATA_ROW_STYLE));
    cellStyles.put(IReportConstants.DATE_ROW_STYLE, createCellStyle(IReportConstants.DATE_ROW_STYLE));

    return cellStyles;
  }

  private CellStyle createCellStyle(String type) {
    CellStyle style = this.workbook.createCellStyle();

    // Every style wraps and shrinks text; the data and date base styles differ only by the date
    // format added later.
    style.setWrapText(true);
    style.setShrinkToFit(true);

    Font font = workbook.createFont();
    if (IReportConstants.HEADER_ROW_STYLE.equals(type)) {

      // The brown fill with white bold text applies only to the header style; a solid fill shows
      // the foreground colour.
      style.setFillForegroundColor(IndexedColors.BROWN.getIndex());
      style.setAlignment(CellStyle.ALIGN_CENTER);
      style.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
      style.setFillPattern(CellStyle.SOLID_FOREGROUND);

      font.setBold(true);
      font.setBoldweight(Font.BOLDWEIGHT_BOLD);
      font.setColor(IndexedColors.WHITE.getIndex());
      font.setFontHeightInPoints((short) 11);
    } else {
      font.setFontHeightInPoints((short) 10);
    }

    style.setFont(font);

    return style;
  }
}
