/*
 * Tests StringKit's text and number helpers, LogWriter levels and dated file names,
 * ParameterConvertor re-decoding, and ResourceLoader bundle lookup by locale.
 */
package com.solrinix.util;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.solrinix.log.LogWriter;
import com.solrinix.swing.ComboItem;
import com.zaldeza.web.http.ParameterConvertor;

public class UtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void numberAndDateShapes() {
		// A sign, a decimal point, an exponent and a trailing f are accepted; a second point, a
		// stray letter, or an exponent with no digits is rejected.
		assertFalse(StringKit.notNumber("-1.5e3"));
		assertFalse(StringKit.notNumber("3f"));
		assertTrue(StringKit.notNumber("1.2.3"));
		assertTrue(StringKit.notNumber("12x"));
		assertTrue(StringKit.notNumber("1e"));
		assertFalse(StringKit.notDate("2024-01-02"));
		// A doubled separator fails, and so do bare digits with no separator.
		assertTrue(StringKit.notDate("12--3"));
		assertTrue(StringKit.notDate("12345"));
		int[] pos = { 0 };
		// The number "-12.5" starts at index 2, and pos is left at 7, just past it.
		assertEquals(2, StringKit.searchNumberStr("ab-12.5cd", pos, true));
		assertEquals(7, pos[0]);
	}

	@Test
	public void compareNumbers() {
		// Strings are compared by value, not as text: -100 < -5, 10 > 9.99, empty sorts below 1,
		// 1.20 equals 1.2, and 0.0305 equals 3.05e-2.
		assertTrue(StringKit.compareStringNumber("-100", "-5") < 0);
		assertTrue(StringKit.compareStringNumber("10", "9.99") > 0);
		assertTrue(StringKit.compareStringNumber("-1", "0") < 0);
		assertTrue(StringKit.compareStringNumber("", "1") < 0);
		assertEquals(0, StringKit.compareStringNumber("1.20", "1.2"));
		assertEquals(0, StringKit.compareStringNumber("0.0305", "3.05e-2"));
	}

	@Test
	public void textHelpers() {
		// A field containing the separator or quotes is quoted with inner quotes doubled, a
		// leading ' is doubled, and a digit string gets a leading tab; with tab as separator the
		// date string gains the tab and is then quoted.
		assertEquals("\"a,b\"", StringKit.toCSVString("a,b", ','));
		assertEquals("\"say \"\"hi\"\"\"", StringKit.toCSVString("say \"hi\"", ','));
		assertEquals("''x", StringKit.toCSVString("'x", ','));
		assertEquals("\t123", StringKit.toCSVString("123", ','));
		assertEquals("\"\t2024-01-02\"", StringKit.toCSVString("2024-01-02", '\t'));
		assertEquals("a--b--c", StringKit.replace("a-b-c", "-", "--"));
		assertEquals("007", StringKit.paddingChar("7", 3, '0', true));
		assertEquals("700", StringKit.paddingChar("7", 3, '0', false));
		// With false, trailing zeros are stripped; with true the scale is kept; a stripped 1200
		// prints without an exponent.
		assertEquals("-12.5", StringKit.toString(new BigDecimal("-12.500"), false));
		assertEquals("3", StringKit.toString(new BigDecimal("3.00"), false));
		assertEquals("0.005", StringKit.toString(new BigDecimal("0.005"), true));
		assertEquals("-0.50", StringKit.toString(new BigDecimal("-0.50"), true));
		assertEquals("1200", StringKit.toString(new BigDecimal("1200.00").stripTrailingZeros(), false));
		// Equal ComboItems hash alike, so the set holds one.
		assertEquals(1, new HashSet<>(Arrays.asList(new ComboItem(1, "a"), new ComboItem(1, "a"))).size());
		// A null first operand counts as zero.
		assertEquals(new BigDecimal("1.5"), StringKit.sumDecimal(null, "1.5"));
	}

	@Test
	public void logWriterWritesDatedFileUpToItsLevel() throws Exception {
		// Level names match regardless of case, and an unknown name falls back to ERROR.
		assertEquals(LogWriter.DEBUG, LogWriter.getLogLevel("Debug"));
		assertEquals(LogWriter.ERROR, LogWriter.getLogLevel("other"));
		// The braces in the file name hold a date format that is filled with today's date.
		LogWriter lw = new LogWriter("own", tmp.getRoot(), "app{yyyy-MM-dd}.log");
		lw.setLogLevel(LogWriter.INFO);
		lw.debug("hidden");
		lw.info("shown");
		lw.error("bad");
		File f = new File(tmp.getRoot(), "app" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log");
		String text = "";
		// The file is written after the calls return, so the test polls every 50 ms, up to 1300
		// times, until "bad" appears.
		for (int i = 0; i < 1300 && !text.contains("bad"); i++) {
			Thread.sleep(50);
			text = f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
		}
		lw.stop();
		assertTrue(text, text.contains("info: own: shown") && text.contains("error: own: bad"));
		assertFalse(text.contains("hidden"));
	}

	@Test
	public void logFilesRollOverByTheirDatePattern() throws Exception {
		Calendar week = Calendar.getInstance();
		// The current week is formatted and parsed back to find its start, then one week is added;
		// a weekly name rolls over there, and a yearly one at the first day of next year.
		week.setTime(new SimpleDateFormat("yyyy-ww").parse(new SimpleDateFormat("yyyy-ww").format(new Date())));
		week.add(Calendar.WEEK_OF_YEAR, 1);
		Calendar year = new GregorianCalendar(Calendar.getInstance().get(Calendar.YEAR) + 1, 0, 1);
		assertEquals(week.getTimeInMillis(), nextRollOver("w{yyyy-ww}.log"));
		assertEquals(year.getTimeInMillis(), nextRollOver("y{yyyy}.log"));
	}

	/** 写一条日志后，按文件名日期格式算出的下次更名时间 */
	private long nextRollOver(String fileName) throws Exception {
		LogWriter lw = new LogWriter("own", tmp.getRoot(), fileName);
		lw.setLogLevel(LogWriter.INFO);
		lw.info("x");
		// The private field is read by reflection; it stays 0 until the first entry is handled, so
		// the test polls up to 100 times at 50 ms.
		Field next = LogWriter.class.getDeclaredField("下次更名时间");
		next.setAccessible(true);
		for (int i = 0; i < 100 && next.getLong(lw) == 0; i++) {
			Thread.sleep(50);
		}
		lw.stop();
		return next.getLong(lw);
	}

	@Test
	public void parameterTextIsRedecodedInTheResponseEncoding() throws Exception {
		// Mimics a container that decoded GBK bytes as ISO-8859-1. The request proxy answers every
		// call with null, the response proxy answers "GBK", and the text is decoded again in that
		// charset.
		String sent = new String("中文".getBytes("GBK"), "ISO-8859-1");
		Object request = java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { HttpServletRequest.class }, (proxy, m, args) -> null);
		Object response = java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { HttpServletResponse.class }, (proxy, m, args) -> "GBK");
		assertEquals("中文", ParameterConvertor.convertString((HttpServletRequest) request, sent, (HttpServletResponse) response));
	}

	@Test
	public void resourceBundlesByLocale() throws Exception {
		Locale old = Locale.getDefault();
		// Clears the static bundle cache so each locale loads fresh; the locale and the cache are
		// restored in finally.
		Field cache = ResourceLoader.class.getDeclaredField("bundleCache");
		cache.setAccessible(true);
		try {
			((Map) cache.get(null)).clear();
			Locale.setDefault(Locale.US);
			assertEquals("Tip", ResourceLoader.getString("tip"));
			// The no-argument getBundle returns the same cached instance as resource.BasePub.
			assertSame(ResourceLoader.getBundle(), ResourceLoader.getBundle("resource.BasePub"));
			((Map) cache.get(null)).clear();
			Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
			// The Chinese locale selects the zh_CN subclass.
			assertTrue(ResourceLoader.getBundle() instanceof resource.BasePub_zh_CN);
			assertEquals(new resource.BasePub_zh_CN().getString("yuan"), ResourceLoader.getString("yuan"));
			try {
				// An unknown bundle name throws a RuntimeException.
				ResourceLoader.getBundle("Missing");
				fail();
			} catch (RuntimeException expected) {
			}
		} finally {
			Locale.setDefault(old);
			((Map) cache.get(null)).clear();
		}
	}
}
