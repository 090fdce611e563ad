/*
 * Tests SerialNumber against a zc_sequence table. Each row holds a current value, a range, a digit
 * count, and a prefix pattern whose braces hold a date format. It also holds a mark of the last
 * date period used, which decides whether the counter restarts.
 */
package com.solrinix.util;

import static org.junit.Assert.*;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

import com.solrinix.dbvisit.DB;

public class SerialNumberTest {

	static DB db;

	@BeforeClass
	public static void setUp() {
		db = new DB();
		db.updateDataWithException("CREATE TABLE zc_sequence(sequencename VARCHAR(50) PRIMARY KEY, currentvalue BIGINT,"
				+ " minvalue BIGINT, maxvalue BIGINT, digit INT, appendix1 VARCHAR(50), updatedMark VARCHAR(20))", false);
		// "daily" starts with a mark that differs from today, while the mark of "monthly" is the
		// current year and month.
		db.batchUpdate("INSERT INTO zc_sequence VALUES(?,?,?,?,?,?,?)", new Object[] {
				new Object[] { "plain", 5, 1, 10, 4, "SN", null },
				new Object[] { "daily", 50, 1, 999, 3, "Rd{yyyyMMdd}-", "old" },
				new Object[] { "monthly", 7, 1, 99, 2, "m{yyyyMMdd}", new SimpleDateFormat("yyyyMM").format(new Date()) } });
	}

	@Test
	public void prefixDigitsAndRange() {
		// Three numbers from 5, padded to four digits, then 8; asking for two from 9 would reach
		// 11, past max 10, so the call fails without using any and 9 is still next.
		assertArrayEquals(new String[] { "SN0005", "SN0006", "SN0007" }, SerialNumber.getMultiSerialNumber("plain", 3));
		assertEquals("SN0008", SerialNumber.getSerialNumber("plain"));
		try {
			SerialNumber.getMultiSerialNumber("plain", 2);
			fail();
		} catch (IllegalStateException expected) {
		}
		assertEquals("SN0009", SerialNumber.getSerialNumber("plain"));
		try {
			// An unknown sequence name raises IllegalStateException.
			SerialNumber.getSerialNumber("undefined");
			fail();
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void dateMarkResetsCounter() {
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		// A stale mark restarts the counter at min 1 and stores today as the new mark; the letter
		// before the braces is not printed, so "Rd{yyyyMMdd}-" gives R, the date, and a hyphen.
		assertEquals("R" + today + "-001", SerialNumber.getSerialNumber("daily"));
		assertEquals("R" + today + "-002", SerialNumber.getSerialNumber("daily"));
		assertEquals(today, db.getSingleField("SELECT updatedMark FROM zc_sequence WHERE sequencename='daily'", null));
		// The stored month mark matches, so the counter continues at 7 with two digits and the
		// leading m is not printed.
		assertEquals(today + "07", SerialNumber.getSerialNumber("monthly"));
	}
}
