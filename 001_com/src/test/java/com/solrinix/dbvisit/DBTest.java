/*
 * Exercises DB through the pool that new DB() uses, named "db1" in db.properties. Query results
 * come back as strings, with the DB.NULL and DB.EMPTY markers; decimals follow the scale settings;
 * multi-statement updates are all-or-nothing when asked; procedures fill their output parameters;
 * paging is either computed or streamed; and the statement builders produce exact SQL. setUp
 * creates the tables once for every test, and only preparedUpdateIsOneTransaction touches u and
 * only publicManager touches pm.
 */
package com.solrinix.dbvisit;

import static org.junit.Assert.*;

import java.io.*;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Types;
import java.util.*;

import org.junit.BeforeClass;
import org.junit.Test;

import com.solrinix.dbpool.ConnectionPool;
import com.solrinix.dbpool.PoolManager;
import com.solrinix.log.LogWriter;
import com.solrinix.swing.ComboItem;
import com.zaldeza.frame.server.PublicManager;

public class DBTest {

	static DB db;

	/** 存储过程 p 的 H2 别名：第一个参数为输出参数 */
	public static Integer twice(Integer out, Integer x) {
		// Body of alias p: the first argument only fills the output position, and a null x gives
		// 0.
		return x == null ? 0 : x * 2;
	}

	@BeforeClass
	public static void setUp() {
		db = new DB();
		db.updateDataWithException(Arrays.asList(
				"CREATE TABLE q(id INT, name VARCHAR(10), amt DECIMAL(10,3), d TIMESTAMP, c CHAR(4))",
				"CREATE TABLE u(id INT, v INT)", "INSERT INTO u VALUES(1,0)",
				"CREATE TABLE pm(id INT, name VARCHAR(10), zt INT)",
				"CREATE ALIAS p FOR \"com.solrinix.dbvisit.DBTest.twice\""), false);
		// Row 3 leaves amt, d and c null so the tests can check the null markers.
		db.batchUpdate("INSERT INTO q VALUES(?,?,?,?,?)", Arrays.asList(
				new Object[] { 1, "a", new BigDecimal("1.250"), new GregorianCalendar(2024, 0, 2), "x" },
				new Object[] { 2, "b", new BigDecimal("2"), new GregorianCalendar(2024, 0, 2, 10, 30), "y" },
				new Object[] { 3, "c", null, null, null }));
	}

	@Test
	public void queries() {
		Vector v = db.getVDataWithPrepareStatement("SELECT id,name,d FROM q WHERE id>? ORDER BY id", 0);
		assertEquals(3, v.size());
		// A timestamp at midnight is shown as the date alone, and any other time adds hours and
		// minutes.
		assertEquals(Arrays.asList("1", "a", "2024-01-02"), v.get(0));
		assertEquals("2024-01-02 10:30", ((Vector) v.get(1)).get(2));
		// A SQL null inside a Vector row becomes the shared DB.NULL object, checked by identity.
		assertSame(DB.NULL, ((Vector) v.get(2)).get(2));
		Map row = db.getSingleRow("SELECT id, name, c FROM q WHERE id=?", 1);
		// Row keys are lowercase column names and lookups ignore case, so "C" finds "c".
		assertEquals(new HashSet(Arrays.asList("id", "name", "c")), row.keySet());
		assertEquals("x", row.get("C"));
		assertEquals("12:30:45", db.getSingleField("SELECT CAST('12:30:45' AS TIME)", null));
		// Fractions of a TIME value: .5 stays, and .123 at TIME(3) shows as .12.
		assertEquals("12:30:45.5", db.getSingleField("SELECT CAST('12:30:45.5' AS TIME(1))", null));
		assertEquals("12:30:45.12", db.getSingleField("SELECT CAST('12:30:45.123' AS TIME(3))", null));
		// No matching row gives null from getSingleRow but DB.EMPTY from getSingleField.
		assertNull(db.getSingleRow("SELECT id FROM q WHERE id=?", 9));
		List rows = db.getMappedRowsData("SELECT id, name FROM q ORDER BY id", null);
		assertEquals("c", ((Map) rows.get(2)).get("Name"));
		// By default a decimal keeps its column scale, so 1.25 stored in DECIMAL(10,3) reads
		// "1.250".
		assertEquals("1.250", db.getSingleField("SELECT amt FROM q WHERE id=?", 1));
		assertSame(DB.EMPTY, db.getSingleField("SELECT amt FROM q WHERE id=?", 9));
		// A ComboItem parameter is bound by its code, 2 here.
		assertEquals("b", db.getSingleField("SELECT name FROM q WHERE id=?", new ComboItem(2, "two")));
		assertEquals(Arrays.asList("a", "b", "c"), db.getSingleVDataException("SELECT name FROM q ORDER BY id", null));
		// An unknown column in the query surfaces as IllegalArgumentException.
		try {
			db.getSingleField("SELECT nothing FROM q", null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void decimalsThroughScaleConvert() {
		DB d = new DB("db1");
		// With trailing zeros dropped, 1.250 reads "1.25".
		d.reserveTrailingZero = false;
		assertEquals("1.25", d.getSingleField("SELECT amt FROM q WHERE id=1", null));
		// ScaleConvert(3,1) rounds scale-3 values to one place: 1.250 rounds up to 1.3, and 2
		// reads "2.0" until the converter's own reserveTrailingZero is turned off.
		d.scaleConvert = new ScaleConvert(3, 1);
		assertEquals("1.3", d.getSingleField("SELECT amt FROM q WHERE id=1", null));
		assertEquals("2.0", d.getSingleField("SELECT amt FROM q WHERE id=2", null));
		d.scaleConvert.reserveTrailingZero = false;
		assertEquals("2", d.getSingleField("SELECT amt FROM q WHERE id=2", null));
		try {
			// The target scale may not exceed the source scale.
			new ScaleConvert(1, 2);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void preparedUpdateIsOneTransaction() {
		List sqls = Arrays.asList("UPDATE u SET v=? WHERE id=?", "UPDATE u SET v=? WHERE id=?");
		try {
			// The second statement matches no row (id 99), which counts as a failure; with true
			// the call throws and the first update is rolled back, so v stays 0.
			db.preparedUpdate(sqls, new Object[] { new Object[] { 5, 1 }, new Object[] { 6, 99 } }, true);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		assertEquals("0", db.getSingleField("SELECT v FROM u WHERE id=1", null));
		// With false the call only reports the failure: it returns false and keeps the first
		// update, so v becomes 5.
		assertFalse(db.preparedUpdate(sqls, new Object[] { new Object[] { 5, 1 }, new Object[] { 6, 99 } }, false));
		assertEquals("5", db.getSingleField("SELECT v FROM u WHERE id=1", null));
		assertTrue(db.preparedUpdate("UPDATE u SET v=v+1 WHERE id=?", 1, true));
		assertEquals("6", db.getSingleField("SELECT v FROM u WHERE id=1", null));
	}

	@Test
	public void callProcedureReturnsOutParameter() {
		Object[] params = { null, 21 };
		// Index 0 with Types.INTEGER makes params[0] the output slot, which receives 21 doubled,
		// 42.
		db.callProcedure("p", params, 0, Types.INTEGER);
		assertEquals(42, ((Number) params[0]).intValue());
		params = new Object[] { null, null };
		db.callProcedure("p", params, 0, Types.INTEGER);
		assertEquals(0, ((Number) params[0]).intValue());
		try {
			// An unknown procedure also surfaces as IllegalArgumentException.
			db.callProcedure("nowhere", new Object[] { 1 });
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void paging() throws Exception {
		// Pages of 2 over 3 rows give 2 pages, and page 1 (the second page) holds only row 3.
		PageData pd = new PageData();
		pd.setSqlQuery("SELECT id FROM q ORDER BY id");
		pd.setPageRows(2);
		pd.setCurrentPage(0);
		pd.setNextPage(1);
		db.getPageDataWithException(pd);
		assertEquals(3, pd.getRowCount());
		assertEquals(2, pd.getPageCount());
		assertEquals(Collections.singletonList(Collections.singletonList("3")), pd.getValue());

		pd = new PageData();
		pd.setSqlQuery("SELECT id, name FROM q ORDER BY id");
		pd.setPageRows(2);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		// writeOutData writes the PageData header with its counts, then one Object[] per row of
		// the first page (2 rows here), then nothing more.
		db.writeOutData(pd, out);
		out.close();
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		PageData back = (PageData) in.readObject();
		assertEquals(2, back.getPageCount());
		assertEquals(3, back.getRowCount());
		assertArrayEquals(new Object[] { "1", "a" }, (Object[]) in.readObject());
		assertArrayEquals(new Object[] { "2", "b" }, (Object[]) in.readObject());
		try {
			in.readObject();
			fail();
		} catch (EOFException expected) {
		}

		pd = new PageData();
		pd.setSqlQuery("SELECT id FROM q WHERE id<0");
		pd.setPageRows(2);
		// An empty result gives row count 0 and leaves the value null rather than an empty list.
		db.getPageDataWithException(pd);
		assertEquals(0, pd.getRowCount());
		assertNull(pd.getValue());
		pd = new PageData();
		pd.setSqlQuery("SELECT id FROM q WHERE id<0");
		pd.setPageRows(2);
		bytes = new ByteArrayOutputStream();
		out = new ObjectOutputStream(bytes);
		// For an empty result only the header is written.
		db.writeOutData(pd, out);
		out.close();
		in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		assertEquals(0, ((PageData) in.readObject()).getRowCount());
	}

	@Test
	public void hasAnyData() {
		// A null value matches rows where the column is null: row 3 has a null amt, and no row has
		// a null id.
		assertTrue(db.hasAnyData("q", "name", "b"));
		assertFalse(db.hasAnyData("q", "id", 9));
		assertTrue(db.hasAnyData("q", "amt", null));
		assertFalse(db.hasAnyData("q", "id", null));
	}

	@Test
	public void statementBuilders() {
		// The column list is kept exactly as written, commas inside quotes or parentheses
		// included, with one placeholder per column, three here; the delete form has no FROM.
		assertEquals("INSERT INTO t(a,'x,y',f(b,c))VALUES(?,?,?)", DB.prepareInsertStmt("t", "a,'x,y',f(b,c)"));
		assertEquals("INSERT INTO t(a,b)VALUES(?,?)", DB.prepareInsertStmt("t", new String[] { "a", "b" }));
		assertEquals("UPDATE t SET a=?,b=? WHERE k=? AND j=?",
				DB.prepareUpdateStmt("t", new String[] { "a", "b" }, new String[] { "k", "j" }));
		assertEquals("DELETE t WHERE k=?", DB.prepareDeleteStmt("t", "k"));
		// Strings are quoted with single quotes doubled, and numbers stay bare.
		assertEquals("='o''k'", DB.createIfNullFilter("o'k"));
		assertEquals("=5", DB.createIfNullFilter(5));
		StringBuffer sb = new StringBuffer("SELECT 1");
		List store = new ArrayList();
		// An empty string value becomes IS NULL and adds no parameter, so only 7 is stored.
		DB.appendWherePart(sb, new String[] { "k", "j" }, new Object[] { 7, "" }, store);
		assertEquals("SELECT 1 WHERE k=? AND j IS NULL", sb.toString());
		assertEquals(Arrays.asList(7), store);
	}

	@Test
	public void publicManager() {
		// A LinkedHashMap keeps id, name, zt in order, so the insert columns match their values.
		Map rec = new LinkedHashMap();
		rec.put("id", 1);
		rec.put("name", "a");
		rec.put("zt", 0);
		PublicManager.insertRow(db, "pm", rec);
		List sqls = new ArrayList(), params = new ArrayList();
		rec.put("name", "b");
		rec.remove("zt");
		// zt was removed from the record, so its key value comes from keyValues and name is the
		// only SET column.
		PublicManager.createUpdateSQL("pm", new String[] { "id", "zt" }, new Object[] { 1, 0 }, rec, sqls, params);
		rec.put("zt", 2);
		// With null keyValues, id is read from the record; zt is no longer a key, so it joins SET
		// after name.
		PublicManager.createUpdateSQL("pm", "id", null, rec, sqls, params);
		assertEquals("UPDATE pm SET name=? WHERE id=? AND zt=?", sqls.get(0));
		// Both updates run in one transaction, leaving the row with name b and zt 2.
		db.preparedUpdate(sqls, params, true);
		assertEquals("b", db.getSingleRow("SELECT * FROM pm WHERE zt=2", null).get("name"));
		sqls.clear();
		params.clear();
		PublicManager.createDeleteSQL("pm", "id", rec, sqls, params);
		db.preparedUpdate(sqls, params, true);
		// A null column and value ask whether the table has any row at all.
		assertFalse(db.hasAnyData("pm", null, null));
	}

	@Test
	public void poolErrors() {
		Properties p = new Properties();
		// databaseLogo is a prefix stripped from driver messages; only the first line of each
		// chained exception is kept and warnings are skipped, which gives "bad column\nsecond".
		p.setProperty("t.databaseLogo", "[ODBC]");
		ConnectionPool pool = new ConnectionPool("t", new LogWriter("t", LogWriter.NONE), p);
		SQLException e = new SQLException("[ODBC]bad column\ndetail", "42000");
		e.setNextException(new SQLWarning("warn"));
		e.setNextException(new SQLException("second"));
		assertEquals("bad column\nsecond", pool.getErrorMessage(e));
		assertEquals("plain", pool.getErrorMessage(new IllegalStateException("plain")));
		// A syntax-class state or a non-SQL exception counts as not a network error; state 08S01,
		// vendor code 17002, or an 08001 later in the chain counts as one.
		assertTrue(ConnectionPool.notForDBNet(e));
		assertTrue(ConnectionPool.notForDBNet(new RuntimeException()));
		assertFalse(ConnectionPool.notForDBNet(new SQLException("x", "08S01")));
		assertFalse(ConnectionPool.notForDBNet(new SQLException("x", null, 17002)));
		SQLException chained = new SQLException("x", "42000");
		chained.setNextException(new SQLException("y", "08001"));
		assertFalse(ConnectionPool.notForDBNet(chained));
	}

	@Test
	public void poolWaitsForAFreedConnectionAndForgetsAnInvalidOne() throws Exception {
		Properties p = new Properties();
		p.setProperty("w.url", "jdbc:h2:mem:wait");
		// With at most one connection, the second getConnection waits until the other thread frees
		// c after 300 ms, within the logintimeout setting.
		p.setProperty("w.maxconns", "1");
		p.setProperty("w.logintimeout", "2");
		ConnectionPool pool = new ConnectionPool("w", new LogWriter("w", LogWriter.NONE), p);
		java.sql.Connection c = pool.getConnection();
		new Thread(() -> {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}
			pool.freeConnection(c);
		}).start();
		java.sql.Connection again = pool.getConnection();
		// A connection that was closed before being freed is not handed out again, so the next one
		// is open.
		again.close();
		pool.freeConnection(again);
		java.sql.Connection fresh = pool.getConnection();
		assertFalse(fresh.isClosed());
		pool.release();
	}

	@Test
	public void poolManagerPoolsByName() {
		PoolManager pm = PoolManager.getInstance();
		assertSame(db.getPool(), pm.getConnectionPool("db1"));
		try {
			pm.getConnectionPool("none");
			fail();
		} catch (IllegalArgumentException expected) {
		}
		// The pools were built within the last minute, at the latest by getInstance above, so an
		// unforced rebuild returns false.
		assertFalse(pm.tryRecreatePools(false));
	}
}
