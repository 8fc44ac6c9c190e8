/*
 * Writes two Sale entries through each Excel report type made by ReportFactory, then reads the
 * file back with POI. It checks that FeedColumn order sets the column order, that each Java type
 * lands in a matching cell type and that a closed report refuses more entries. A class with no
 * FeedColumn fields cannot get a report.
 */
package com.syvitra.sdp.common.report;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.expectThrows;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.Date;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.testng.annotations.Test;

import com.syvitra.sdp.common.feed.FeedColumn;
import com.syvitra.sdp.common.report.excel.ExcelXlsReport;
import com.syvitra.sdp.common.report.excel.ExcelXlsxReport;
import com.syvitra.sdp.common.test.ITestGroups;

@Test(groups = ITestGroups.UNIT_TESTS)
public class ExcelReportTest {

	public static class Sale {
		@FeedColumn(name = "Item", order = 1)
		String item;
		@FeedColumn(name = "Quantity", order = 2)
		Integer quantity;
		@FeedColumn(name = "Paid", order = 3)
		boolean paid;
		@FeedColumn(name = "Date", order = 4, dateFormat = "yyyy-MM-dd")
		Date date;
		@FeedColumn(name = "Price", order = 5)
		BigDecimal price = new BigDecimal("2.75");

		Sale(String item, Integer quantity, boolean paid, Date date) {
			this.item = item;
			this.quantity = quantity;
			this.paid = paid;
			this.date = date;
		}
	}

	public static class NoColumns {
		String item;
	}

	public void reportsWrittenAsXlsAndXlsx() throws Exception {
		File dir = Files.createTempDirectory("reports").toFile();
		// A fixed instant, compared exactly with the date read back from the cell.
		Date date = new Date(1600000000000L);
		for (Class<?> type : new Class<?>[] { ExcelXlsReport.class, ExcelXlsxReport.class }) {
			String name = "sales." + (type == ExcelXlsReport.class ? "xls" : "xlsx");
			IReport<Sale> report = new ReportFactory<IReport<Sale>>().createReport(type, Sale.class);
			report.open(new ReportConfiguration(dir.getPath(), name));
			report.addEntry(new Sale("pen", 3, true, date));
			report.addEntry(new Sale("ink", null, false, date));
			report.flushAndClose();
			// Once flushAndClose has run, addEntry throws ReportGenerationException.
			expectThrows(ReportGenerationException.class, () -> report.addEntry(new Sale("late", 1, true, date)));

			try (Workbook workbook = WorkbookFactory.create(new File(dir, name))) {
				// The sheet is named after the file name.
				Sheet sheet = workbook.getSheet(name);
				Row header = sheet.getRow(0);
				assertEquals(header.getCell(0).getStringCellValue(), "Item");
				assertEquals(header.getCell(3).getStringCellValue(), "Date");
				Row first = sheet.getRow(1);
				assertEquals(first.getCell(0).getStringCellValue(), "pen");
				assertEquals(first.getCell(1).getNumericCellValue(), 3.0);
				assertEquals(first.getCell(2).getBooleanCellValue(), true);
				assertEquals(first.getCell(3).getDateCellValue(), date);
				assertEquals(first.getCell(4).getNumericCellValue(), 2.75);
				Row second = sheet.getRow(2);
				// The null quantity leaves no cell at all, not an empty one.
				assertNull(second.getCell(1));
				assertEquals(second.getCell(2).getBooleanCellValue(), false);
				// A header plus two rows: the rejected late entry was not written.
				assertEquals(sheet.getLastRowNum(), 2);
			}
		}
		// NoColumns has no FeedColumn field, so creating a report for it fails.
		expectThrows(RuntimeException.class, () -> new ReportFactory<Object>().createReport(ExcelXlsReport.class, NoColumns.class));
	}
}
