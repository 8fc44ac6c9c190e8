package com.syvitra.sdp.common.feed;

import com.syvitra.sdp.common.ConvertUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Reads the first sheet of a workbook as a feed: row 0 gives the column headings and each later
 * row is one record, matched to annotated entity fields by heading.
 */
public class ExcelFeedLoader extends AbstractFeedLoader {

	private class ExcelFeedLoaderContext<T> extends FeedLoaderContext<T> {
		Workbook workbook;
		Sheet sheet;
		// row 0 holds the headings, data starts at row 1
		int rowNo = 1;
		InputStream inputStream = null; 

		@Override
		public long getCurrentLineNumber() {
			return rowNo;
		}

		@Override
		protected Object nextRecord() {
			// getLastRowNum is the index of the last row, so it is inclusive; null tells the
			// caller the sheet is exhausted.
			if (rowNo > sheet.getLastRowNum()) {
				return null;
			}
			// A blank row inside the range is absent; it is passed over, so the rows after it are
			// still read.
			Row row = null;
			while (row == null && rowNo <= sheet.getLastRowNum()) {
				row = sheet.getRow(rowNo);
				// Incremented after the read, so getCurrentLineNumber reports the row after the one
				// just returned.
				rowNo++;
			}
			return row;
		}

		public ExcelFeedLoaderContext(Class<T> entityType) {
			super(entityType);
		}

	}

	/**
	 * Turns one row into strings, one per column from the heading row's first cell to the last cell
	 * number. Missing cells become "". With a null context values are taken as they are, which is
	 * how the heading row is read.
	 */
	public String[] toStrings(Row row, ExcelFeedLoaderContext<?> context) {
		// From the heading row's first cell, so a row whose first cells are absent keeps its values
		// under their headings, and a table may start past column A.
		int startCol = row.getSheet().getRow(0).getFirstCellNum();
		int endCol = row.getLastCellNum();
		List<String> values = new ArrayList<String>();
		Cell cell = null;
		FeedFieldDetails field = null;
		Date date = null;
		String cellValue = null;
		Number numericValue = null;
		// getLastCellNum is one past the last cell, so the inclusive bound adds one trailing entry
		// (an empty string when that cell is absent). j counts from the heading row's first cell.
		for (int i = startCol, j = 0; i <= endCol; i++, j++) {
			cell = row.getCell(i);
			if (cell == null) {
				values.add("");
			} else {
				// A formula cell is read by the type of its cached result.
				int cellType = (cell.getCellType() == Cell.CELL_TYPE_FORMULA) ? cell.getCachedFormulaResultType() : cell.getCellType();
				switch (cellType) {
				case Cell.CELL_TYPE_NUMERIC :
					cellValue = "" + cell.getNumericCellValue();
					break;
				case Cell.CELL_TYPE_BOOLEAN :
					cellValue = "" + cell.getBooleanCellValue();
					break;
				case Cell.CELL_TYPE_ERROR :
					cellValue = FormulaError.forInt(cell.getErrorCellValue()).getString();
					break;
				default :
					cellValue = cell.getStringCellValue();
					break;
				}
				if (context != null) {
					// A cell past the last heading maps to no field.
					field = (j < context.headings.length) ? context.entityFeedColumns.get(context.headings[j]) : null;
					if (field != null) {
						if (Date.class.isAssignableFrom(field.getField().getType())) {
							try {
								// A cell that cannot be read as a date leaves date null and keeps
								// the plain cell text.
								date = cell.getDateCellValue();
							}		catch (Exception ex) {
								date = null;
							}
							if (date != null) {
								cellValue = field.getDateFormat().format(date);
							}
						} else {
							// Numeric cells are converted to the field's type before going back to
							// text, so a value such as 5.0 is not passed on as "5.0" for an
							// integer field.
							if (cellType == Cell.CELL_TYPE_NUMERIC) {
								numericValue = cell.getNumericCellValue();
								cellValue = "" + ConvertUtils.convert(numericValue, field.getField().getType());
							}
						}
					}
				}
				values.add(cellValue);
			}
		}
		return values.toArray(new String[0]);
	}

	/**
	 * Maps each heading to its column index. With duplicate headings the last index wins.
	 */
	private Map<String, Integer> getHeadingMap(String[] headings) {
		Map<String, Integer> colToIndex = new HashMap<String, Integer>();
		for (int i = 0; i < headings.length; i++) {
			colToIndex.put(headings[i], i);
		}
		return colToIndex;
	}

	@Override
	public <T> FeedLoaderContext<T> init(InputStream inputFeedStream, Class<T> entityType) throws IOException {
		ExcelFeedLoaderContext<T> context = new ExcelFeedLoaderContext<T>(entityType);
		try {
			// Any failure while opening, whatever the format, is rethrown unchecked.
			context.workbook = WorkbookFactory.create(inputFeedStream);
		}
		catch (Exception ex) {
			throw new IllegalStateException("An error occurred while opening excel sheet", ex);
		}
		// Kept so closeContext can close the caller's stream.
		context.inputStream = inputFeedStream;
		context.sheet = context.workbook.getSheetAt(0);
		String[] headings = toStrings(context.sheet.getRow(0), null);
		context.setHeadings(getHeadingMap(headings));
		return context;
	}

	@Override
	public <T> RecordData<T> readNextEntity(FeedLoaderContext<T> feedContext) {
		Row nextRec = (Row)feedContext.getNextRecord();
		if (nextRec == null) {
			return null;
		}
		String[] rowValues = toStrings(nextRec, (ExcelFeedLoaderContext<T>)feedContext);
		System.out.println(Arrays.toString(rowValues));
		String[] headings = feedContext.headings;
		FeedFieldDetails fieldDetails = null;
		T entity = null;
		try {
			entity = feedContext.entityType.newInstance();
		}
		catch (Exception ex) {
			throw new IllegalStateException("An error occurred while creating instance of entity type - " + feedContext.entityType.getName(), ex);
		}
		// Only columns that have both a heading and a value are mapped; extra entries on either
		// side are ignored.
		int minLen = (rowValues.length > headings.length) ? headings.length : rowValues.length;
		for (int i=0; i<minLen; i++) {
			fieldDetails = feedContext.entityFeedColumns.get(headings[i]);
			if (fieldDetails != null) {
				super.setFeedFieldValue(feedContext, entity, fieldDetails, rowValues[i]);
			}
		}
		return new RecordData<T>(feedContext.getCurrentLineNumber(), entity, toRecordString(feedContext.getCurrentRecord()));
	}

	@Override
	public void closeContext(FeedLoaderContext<?> context) throws Exception {
		((ExcelFeedLoaderContext<?>)context).inputStream.close();
	}

	/**
	 * The row's cell texts joined with commas, as CsvFeedLoader gives its records.
	 */
	@Override
	public String toRecordString(Object record) {
		String[] values = toStrings((Row) record, null);
		StringBuilder builder = new StringBuilder();
		// The last entry of toStrings is the one past the last cell, so it is left out.
		for (int i = 0; i < values.length - 1; i++) {
			if (i > 0) {
				builder.append(",");
			}
			builder.append(values[i]);
		}
		return builder.toString();
	}

	/**
	 * Maps each feed field name to the row's text under its column heading, or null when the sheet
	 * has no such column.
	 */
	@Override
	public Map<String, String> toDataMap(Object record, Map<String, FeedFieldDetails> entityFeedColumns) {
		Row row = (Row) record;
		Map<String, Integer> colToIndex = getHeadingMap(toStrings(row.getSheet().getRow(0), null));
		String[] values = toStrings(row, null);
		Map<String, String> dataMap = new HashMap<String, String>();
		for (FeedFieldDetails field : entityFeedColumns.values()) {
			Integer index = colToIndex.get(field.getColumnName());
			dataMap.put(field.getFieldName(), (index != null && index < values.length) ? values[index] : null);
		}
		return dataMap;
	}

}
