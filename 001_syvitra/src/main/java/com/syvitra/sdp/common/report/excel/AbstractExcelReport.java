package com.syvitra.sdp.common.report.excel;

import static com.syvitra.sdp.common.report.IReportConstants.DATA_ROW_STYLE;
import static com.syvitra.sdp.common.report.IReportConstants.DATE_ROW_STYLE;
import static com.syvitra.sdp.common.report.IReportConstants.HEADER_ROW_STYLE;

import com.syvitra.sdp.common.ReflectionUtils;
import com.syvitra.sdp.common.SyvitraCommonUtils;
import com.syvitra.sdp.common.feed.FeedFieldDetails;
import com.syvitra.sdp.common.feed.FeedFieldDetailsFactory;
import com.syvitra.sdp.common.report.AbstractReport;
import com.syvitra.sdp.common.report.ReportGenerationException;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Common excel report class for xls/xlsx operations
 * 
 *
 */
@SuppressWarnings("deprecation")
public abstract class AbstractExcelReport<T> extends AbstractReport<T> {

	private static Logger logger = LogManager.getLogger(AbstractExcelReport.class);

	private Workbook workbook;
	private Sheet sheet;
	private int rowNo;
	private final String CELL_METHOD = "setCellValue";
	private FeedFieldDetails[] fields;

	private Map<String, CellStyle> cellStyles;

	/**
	 * Construct to prepare the field details for respective bean type
	 * 
	 * @param type
	 */
	public AbstractExcelReport(Class<T> type) {
		FeedFieldDetailsFactory factory = FeedFieldDetailsFactory.getInstance();
		// Field order here fixes the column order for both the header and every data row.
		fields = factory.getEntityFieldsByOrder(type);
		
		// A bean with no feed columns would give an empty sheet, so it is rejected at
		// construction.
		if (SyvitraCommonUtils.isEmptyArray(fields)) {
			throw new IllegalStateException("No feed columns found on bean-type: " + type.getName());
		}
	}

	/**
	 * Opens the report and creates the workbook, sheet, create cell styles and add a header row
	 */
	@Override
	public void openReport() throws ReportGenerationException {
		workbook = createWorkbook();
		// The sheet takes the report name, file extension included.
		sheet = workbook.createSheet(getReportName());

		// create styles for header, data and date cells
		cellStyles = createCellStyles();

		// Header goes in row 0, so the first data row is 1.
		addHeader();
	}
	
	@Override
    public void addNewEntry(T entry) throws ReportGenerationException {
	    Row row = getWorkSheet().createRow(rowNo++);
        int cellIndex = 0;
        Class<?> fieldType = null;
        for (FeedFieldDetails fieldDetail : fields) {
            Object fieldValue = SyvitraCommonUtils.getFieldValue(fieldDetail.getField(), entry);
            // A null value leaves its cell absent but still advances the index, keeping later
            // values under their headers.
            if(fieldValue == null) {
                cellIndex++;
                continue;
            }
            Cell cell = row.createCell(cellIndex++);
            CellStyle style = cellStyles.get(DATA_ROW_STYLE);
            
            //Format the field value of the type Date using the respective 
            //cellstyle and CreationHelper
            if(fieldValue instanceof Date) {
                // Each date format gets its own copy of the date style, so fields with differing
                // date formats keep their own.
                String pattern = fieldDetail.getDateFormat().toPattern();
                style = cellStyles.get(DATE_ROW_STYLE + pattern);
                if (style == null) {
                    style = workbook.createCellStyle();
                    style.cloneStyleFrom(cellStyles.get(DATE_ROW_STYLE));
                    CreationHelper createHelper = workbook.getCreationHelper();
                    style.setDataFormat(createHelper.createDataFormat().getFormat(pattern));
                    cellStyles.put(DATE_ROW_STYLE + pattern, style);
                }
            }
            cell.setCellStyle(style);

            // Numbers map to double, booleans to boolean and dates to Date, matching the
            // setCellValue overloads.
            fieldType = getCellValueType(fieldValue);

            // If unknown type, then transform the value to string.
            if (fieldType == null) {
                // Any other type is written as its string form.
                fieldType = String.class;
                fieldValue = fieldValue.toString();
            } else if (fieldValue instanceof Number) {
                // A BigDecimal or BigInteger is written as its double value too.
                fieldValue = ((Number) fieldValue).doubleValue();
            }

            ReflectionUtils.invokeMethod(cell, CELL_METHOD, new Class<?>[] { fieldType }, new Object[] { fieldValue });
        }
    }

	/**
	 * Flushes the current data added to the row, adjust column width to make it readable and then closes the workbook
	 */
	@Override
	public void flushAndCloseReport() throws ReportGenerationException {
		try {
			
			// Auto-sizing runs once at close, over all rows, rather than per entry.
			for (int i = 0; i < fields.length; i++) {
				sheet.autoSizeColumn(i);
			}
			// Only the workbook is closed here; the stream is closed afterwards by the caller.
			workbook.write(getOutStream());
			workbook.close();
		} catch (Exception e) {
			logger.error("An exception was thrown while closing workbook", e);
			throw new ReportGenerationException("An exception was thrown while closing workbook", e);
		}
	}

	/**
	 * Add header row to the workbook
	 */
	private void addHeader() {
		CellStyle style = cellStyles.get(HEADER_ROW_STYLE);
		Row row = getWorkSheet().createRow(rowNo++);
		int i = 0;
		for (FeedFieldDetails fieldDetail : fields) {
			Cell cell = row.createCell(i++);
			cell.setCellStyle(style);
			cell.setCellValue(fieldDetail.getColumnName());
		}
		logger.debug("Added header row in excel.");
	}

	public abstract Workbook createWorkbook();

	/**
	 * Returns null for any type without a matching setCellValue overload.
	 */
	private Class<?> getCellValueType(Object target) {
		Class<?> cellValueType = null;
		if (target instanceof Number) {
			cellValueType = double.class;
		} else if (target instanceof Boolean) {
			cellValueType = boolean.class;
		}else if (target instanceof Date) {
		    cellValueType = Date.class;
		}

		return cellValueType;
	}

	public Sheet getWorkSheet() {
		return sheet;
	}
	
	/**
     * Method to create the font, cellstyle for Header, Content and Date row
     * @return
     */
    private Map<String, CellStyle> createCellStyles() {
        Map<String, CellStyle> cellStyles = new HashMap<String, CellStyle>();
        cellStyles.put(HEADER_ROW_STYLE, createCellStyle(HEADER_ROW_STYLE));
        cellStyles.put(DATA_ROW_STYLE, createCellStyle(DATA_ROW_STYLE));
        cellStyles.put(DATE_ROW_STYLE, createCellStyle(DATE_ROW_STYLE));
        return cellStyles;
    }

    /**
     * Method to create cellstyle for Header and Content row
     * @param styleType
     * @return
     */
    private CellStyle createCellStyle(String styleType) {
        // Each call creates a new style and font in the workbook, so this runs once per style
        // type, at open.
        CellStyle style = workbook.createCellStyle();
        style.setWrapText(true);
        style.setShrinkToFit(true); 
        Font font = workbook.createFont();
        if(HEADER_ROW_STYLE.equals(styleType)) {
            // A solid fill shows the foreground colour.
            style.setFillForegroundColor(IndexedColors.BROWN.getIndex());
            style.setAlignment(CellStyle.ALIGN_CENTER);
            style.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
            style.setFillPattern(CellStyle.SOLID_FOREGROUND);
            font.setBold(true);
            font.setBoldweight(Font.BOLDWEIGHT_BOLD);
            font.setColor(IndexedColors.WHITE.getIndex());
            font.setFontHeightInPoints((short) 11);
        } else  {
            font.setFontHeightInPoints((short) 10);
        }
        style.setFont(font);
        return style;
    }
}
