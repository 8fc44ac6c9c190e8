/*
 * Tests the CSV and Excel feed loaders. Each loader reads a heading row, maps every data row onto
 * the annotated Member class and hands the Consumer either the mapped record or the error found in
 * that row. Consumer collects these and keeps what close passes it, so each test loads a feed and
 * then asserts on that state. The workbook helper builds one table in either Excel format,
 * starting at a chosen column.
 */
package com.syvitra.sdp.common.feed;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.testng.annotations.Test;

import com.syvitra.sdp.common.test.ITestGroups;

@Test(groups = ITestGroups.UNIT_TESTS)
public class FeedLoaderTest {

	/**
	 * Target record: Name is required, holds at most 10 characters and is upper-cased; Joined is
	 * parsed with the yyyy-MM-dd pattern.
	 */
	public static class Member {
		@FeedColumn(name = "Code")
		String code;
		@FeedColumn(name = "Name", required = true, length = 10, toUpperCase = true)
		String name;
		@FeedColumn(name = "Age")
		int age;
		@FeedColumn(name = "Joined", dateFormat = "yyyy-MM-dd")
		Date joined;
		@FeedColumn(name = "Score")
		Double score;
	}

	/**
	 * The lists are synchronized because the CSV test configures two writer threads, which may
	 * call consume and handleRecordError at the same time.
	 */
	static class Consumer implements IDataConsumer<Member> {
		List<Member> records = Collections.synchronizedList(new ArrayList<>());
		List<RecordError> errors = Collections.synchronizedList(new ArrayList<>());
		/**
		 * Starts at -1 so a load that never calls close can be told apart from one that counted
		 * zero rows.
		 */
		int count = -1;
		boolean closedWithError;

		public void setHeadings(String[] headings) {
		}

		public void consume(RecordData<Member> recordData) {
			records.add(recordData.getData());
		}

		public void handleRecordError(RecordError error) {
			errors.add(error);
		}

		public void close(int count, boolean error) {
			this.count = count;
			this.closedWithError = error;
		}

		/**
		 * Finds records by code, not by position, since with several writer threads the arrival
		 * order is not fixed; get throws when no record matches, which fails the test.
		 */
		Member byCode(String code) {
			return records.stream().filter(m -> code.equals(m.code)).findFirst().get();
		}

		RecordError error(FeedErrorType type) {
			return errors.stream().filter(e -> e.getErrorType() == type).findFirst().get();
		}
	}

	private static Date date(String text) throws Exception {
		return new SimpleDateFormat("yyyy-MM-dd").parse(text);
	}

	private static InputStream csv(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	public void csvFeedLoadsRecordsAndReportsErrors() throws Exception {
		// A header and seven lines. C1 and C5 are valid, C2 lacks Name, C3 has the age abc and
		// C4's name has 17 characters against a limit of 10. The comment line and the blank line
		// are not records.
		String feed = "Code,Name,Age,Joined,Score\n"
				+ "C1,alice,30,2020-01-15,1.5\n"
				+ "# a comment\n"
				+ "C2,,40,2020-02-01,2\n"
				+ "C3,bob,abc,2020-03-01,3\n"
				+ "C4,averyverylongname,20,2020-01-01,1\n"
				+ "\n"
				+ "C5,carol,25,2021-05-05,4.25\n";
		Consumer consumer = new Consumer();
		ExecutionConfiguration config = new ExecutionConfiguration();
		config.setWriterThreadCount(2);
		new CsvFeedLoader().load(csv(feed), Member.class, consumer, config);

		assertEquals(consumer.records.size(), 2);
		Member alice = consumer.byCode("C1");
		assertEquals(alice.name, "ALICE");
		assertEquals(alice.age, 30);
		assertEquals(alice.joined, date("2020-01-15"));
		assertEquals(alice.score, 1.5);
		assertEquals(consumer.byCode("C5").score, 4.25);

		assertEquals(consumer.errors.size(), 3);
		assertEquals(consumer.error(FeedErrorType.MANDATORY_FIELD_MISSING).getColumnName(), "Name");
		assertEquals(consumer.error(FeedErrorType.VALUE_TOO_LONG).getField(), "name");
		RecordError mapping = consumer.error(FeedErrorType.MAPPING_ERROR);
		// A mapping error keeps the raw line and a map from field name to the unparsed text.
		assertEquals(mapping.getRecord(), "C3,bob,abc,2020-03-01,3");
		assertEquals(mapping.getDataMap().get("age"), "abc");
		// Five: rows C1 to C5, errored rows included, with the comment and blank lines left out.
		assertEquals(consumer.count, 5);
		assertFalse(consumer.closedWithError);
	}

	public void csvFeedMissingMandatoryColumnFails() {
		// The header lacks the required Name column, so the whole load fails; the exception lists
		// the missing headings.
		MandatoryColumnsMissingException ex = expectThrows(MandatoryColumnsMissingException.class,
				() -> new CsvFeedLoader().load(csv("Code,Age\nC1,3\n"), Member.class, new Consumer(), null));
		assertEquals(ex.getMissingColumns(), Collections.singleton("Name"));
	}

	public void consumerFailureFailsTheLoad() {
		Consumer consumer = new Consumer() {
			@Override
			public void consume(RecordData<Member> recordData) {
				throw new IllegalStateException("store down");
			}
		};
		// A consumer failure comes out as a FeedLoadException marked as not a read error, with the
		// consumer's exception as its cause, and close still runs with the error flag set.
		FeedLoadException ex = expectThrows(FeedLoadException.class,
				() -> new CsvFeedLoader().load(csv("Code,Name\nC1,a\nC2,b\n"), Member.class, consumer, null));
		assertFalse(ex.isReadError());
		assertEquals(ex.getCause().getMessage(), "store down");
		assertTrue(consumer.closedWithError);
	}

	/**
	 * Writes a members sheet whose headings start at column col. Row 1 has no Code cell, a styled
	 * date and a stray note at col+6; row 2 has the unparseable age x; row 3 stays blank; rows 4
	 * and 5 take their ages from formulas. Returns the saved file's bytes.
	 */
	private static byte[] workbook(Workbook workbook, int col) throws Exception {
		Sheet sheet = workbook.createSheet("members");
		Row header = sheet.createRow(0);
		String[] headings = { "Code", "Name", "Age", "Joined", "Score" };
		for (int i = 0; i < headings.length; i++) {
			header.createCell(col + i).setCellValue(headings[i]);
		}
		// Excel keeps dates as numbers, and this format marks the Joined cell as a date so a
		// reader can return it as one.
		CellStyle dateStyle = workbook.createCellStyle();
		dateStyle.setDataFormat(workbook.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd"));
		// first cell absent: an optional first column left empty
		Row row = sheet.createRow(1);
		row.createCell(col + 1).setCellValue("dave");
		row.createCell(col + 2).setCellValue(33);
		row.createCell(col + 3).setCellValue(date("2019-07-04"));
		row.getCell(col + 3).setCellStyle(dateStyle);
		row.createCell(col + 4).setCellValue(2.5);
		// a note beside the table, under no heading
		row.createCell(col + 6).setCellValue("note");
		row = sheet.createRow(2);
		row.createCell(col).setCellValue("E2");
		row.createCell(col + 1).setCellValue("erin");
		row.createCell(col + 2).setCellValue("x");
		// a blank row, then ages given by formulas
		row = sheet.createRow(4);
		row.createCell(col).setCellValue("F4");
		row.createCell(col + 1).setCellValue("fay");
		row.createCell(col + 2).setCellFormula("30+4");
		row = sheet.createRow(5);
		row.createCell(col).setCellValue("G5");
		row.createCell(col + 1).setCellValue("gus");
		row.createCell(col + 2).setCellFormula("1/0");
		// Stores each formula's result in the file, 34 for 30+4 and the division error for 1/0, so
		// a reader sees the values without evaluating the formulas.
		workbook.getCreationHelper().createFormulaEvaluator().evaluateAll();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		workbook.write(out);
		workbook.close();
		return out.toByteArray();
	}

	public void excelFeedLoadsXlsxAndXls() throws Exception {
		// the third table starts in column B
		Workbook[] workbooks = { new XSSFWorkbook(), new HSSFWorkbook(), new XSSFWorkbook() };
		for (int i = 0; i < workbooks.length; i++) {
			Consumer consumer = new Consumer();
			// i / 2 gives the start columns 0, 0 and 1.
			byte[] feed = workbook(workbooks[i], i / 2);
			new ExcelFeedLoader().load(new ByteArrayInputStream(feed), Member.class, consumer, null);

			assertEquals(consumer.records.size(), 2);
			assertEquals(consumer.byCode("F4").age, 34);
			Member dave = consumer.records.get(0);
			assertEquals(dave.code, null);
			assertEquals(dave.name, "DAVE");
			assertEquals(dave.age, 33);
			assertEquals(dave.joined, date("2019-07-04"));
			assertEquals(dave.score, 2.5);

			RecordError error = consumer.error(FeedErrorType.MAPPING_ERROR);
			// E2 filled only three cells, and its record text holds just those three.
			assertEquals(error.getRecord(), "E2,erin,x");
			assertEquals(error.getDataMap().get("age"), "x");
			assertEquals(error.getDataMap().get("name"), "erin");
			// The second error is row 5, whose 1/0 formula reads as #DIV/0!.
			assertEquals(consumer.errors.get(1).getRecord(), "G5,gus,#DIV/0!");
			// Four rows are counted, 1, 2, 4 and 5; the blank row 3 is not.
			assertEquals(consumer.count, 4);
		}
	}
}
