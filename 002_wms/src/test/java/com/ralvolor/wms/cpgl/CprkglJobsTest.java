/*
 * Drives CprkglManager, registered under WmsServlet.CATALOG_CPRKGL, through WmsTestServer, and
 * checks the results with direct SQL on its database. The first element of each argument array
 * selects the action: 1 add, 2 modify, 3 delete, 5 audit, -5 cancel audit, 7 look-up. The outer op
 * number picks receipts, detail lines, jobs or job generation. Each test creates its own receipt
 * through add and finds its rows by that receipt number.
 */
package com.ralvolor.wms.cpgl;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralvolor.wms.cpgl.data.Cprkzl;
import com.ralvolor.wms.cpgl.data.WlRkzlItem;
import com.ralvolor.wms.server.WmsServlet;
import com.ralvolor.wms.server.WmsTestServer;
import com.solrinix.client.ObjectFromServlet;

/** Jobs of CprkglManager through RemoteAccesser against the running servlet, with the outside-hosts stand-in. */
public class CprkglJobsTest {

	/**
	 * Runs once before any test in the class; every call below goes through the server it starts.
	 */
	@BeforeClass
	public static void start() throws Exception {
		WmsTestServer.start();
	}

	/**
	 * Arguments alternate key and value, so m("a", 1, "b", 2) gives {a=1, b=2}; an odd count
	 * throws ArrayIndexOutOfBoundsException, and a repeated key keeps the last value.
	 */
	static Map<String, Object> m(Object... kv) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			map.put((String) kv[i], kv[i + 1]);
		}
		return map;
	}

	/** A new receipt in warehouse 01 of type lx with the given detail lines; returns its number */
	static String add(String lx, Map<?, ?> head, Map<?, ?>... lines) {
		// The head map is applied after the defaults, so a head containing rkck would replace
		// "01"; detail lines go into a Vector under mx.
		Map<String, Object> rs = m("lx", lx, "rkck", "01", "ysrq", "2024-05-06", "mx", new Vector<Object>(Arrays.asList(lines)));
		rs.putAll((Map) head);
		// Action 1 with a null condition creates the receipt; the result map's ysdh is the new
		// receipt number.
		return (String) ((Map) ok(0, new Object[] { 1, null, rs })).get("ysdh");
	}

	static ObjectFromServlet call(int op, Object arg) {
		return WmsTestServer.call(WmsServlet.CATALOG_CPRKGL, op, arg);
	}

	static Object ok(int op, Object arg) {
		return WmsTestServer.ok(WmsServlet.CATALOG_CPRKGL, op, arg);
	}

	/**
	 * fails returns the server's message as a String, which tests search for an expected fragment.
	 */
	static String fails(int op, Object arg) {
		return WmsTestServer.fails(WmsServlet.CATALOG_CPRKGL, op, arg);
	}

	/**
	 * Single values come back as strings, which is why counts are compared with "2" rather than 2.
	 */
	static Object q(String sql, Object... params) {
		return WmsTestServer.db().getSingleField(sql, params);
	}

	static double n(Object value) {
		return Double.parseDouble(value.toString());
	}

	/**
	 * Matches the fields add sets by default, so modify, delete and audit calls find the receipt
	 * just created.
	 */
	static Map<String, Object> cond(String ysdh, String lx) {
		return m("ysdh", ysdh, "lx", lx, "rkck", "01", "ysrq", "2024-05-06");
	}

	static Cprkzl job(String ysdh) {
		// Takes the receipt's first job by jlh; the row's sl goes into rksl, and zlbh is set
		// through its setter.
		Map<?, ?> r = WmsTestServer.db().getSingleRow("SELECT TOP 1 * FROM cprkzl WHERE pzbh=? ORDER BY jlh", ysdh);
		Cprkzl z = new Cprkzl();
		z.pzbh = ysdh;
		z.jlh = (String) r.get("jlh");
		z.mxbh = (String) r.get("mxbh");
		z.kwbh = (String) r.get("kwbh");
		z.tpbh = (String) r.get("tpbh");
		z.rksl = (String) r.get("sl");
		z.setZlbh((String) r.get("zlbh"));
		return z;
	}

	/**
	 * The pallet is derived from the slot, so "01-01-01" gives "T01-01-01", which the no-slot
	 * modify test expects to survive.
	 */
	static WlRkzlItem item(String kwbh, String cpbh, String sl, String pzbh, String mxbh) {
		WlRkzlItem i = new WlRkzlItem();
		i.ckdm = "01";
		i.kwbh = kwbh;
		i.cpbh = cpbh;
		i.sl = sl;
		i.pzbh = pzbh;
		i.mxbh = mxbh;
		i.tpbh = "T" + kwbh;
		return i;
	}

	/**
	 * Assumes one detail line per product in the receipt.
	 */
	static String mxbh(String ysdh, String cpbh) {
		return q("SELECT mxbh FROM cprkdmx WHERE ysdh=? AND cpbh=?", ysdh, cpbh).toString();
	}

	// ---- op 0: receipts

	@Test
	public void addPlainArrangesSlotsForItsLines() {
		// Two lines should give two detail rows and unfinished (zt=0) jobs in two different slots,
		// and P002's wapsl of 6 shows up as yapsl 6 in the view.
		String ysdh = add("02", m("sflz", "1"), m("cpbh", "P001", "rksl", 4), m("cpbh", "P002", "rksl", 6, "wapsl", "6"));
		assertTrue(ysdh.startsWith("R"));
		assertEquals("2", q("SELECT COUNT(*) FROM cprkdmx WHERE ysdh=?", ysdh));
		assertEquals("2", q("SELECT COUNT(DISTINCT kwbh) FROM cprkzl WHERE pzbh=? AND zt=0", ysdh));
		assertEquals(6, n(q("SELECT yapsl FROM cpRkdMx_v WHERE mxbh=?", mxbh(ysdh, "P002"))), 0);
	}

	@Test
	public void addQcTypeBackFillsItsSourceOnceAndDeleteClearsIt() {
		String ysdh = add("06", m("djlx", "C", "djbh", "CJ001"), m("cpbh", "P001", "rksl", 1));
		assertEquals(ysdh, q("SELECT bhgpRkdh FROM pur_chk_mast WHERE djbh='CJ001'"));
		// A second receipt from the same source CJ001 is refused, so a source is back-filled only
		// once.
		fails(0, new Object[] { 1, null, m("lx", "06", "rkck", "01", "djlx", "C", "djbh", "CJ001", "mx", new Vector<Object>()) });
		add("06", m("djlx", "Q", "djbh", "QC001"));
		assertEquals("R", q("SELECT LEFT(bhgpRkdh,1) FROM qc_recheck_mast WHERE djbh='QC001'"));
		Map<String, Object> c = cond(ysdh, "06");
		c.putAll(m("djlx", "C", "djbh", "CJ001"));
		// Deleting with the source in the condition resets bhgpRkdh to an empty string and removes
		// both head and details.
		ok(0, new Object[] { 3, c });
		assertEquals("", q("SELECT bhgpRkdh FROM pur_chk_mast WHERE djbh='CJ001'"));
		assertEquals("0", q("SELECT COUNT(*) FROM cprkdmx WHERE ysdh=?", ysdh));
		assertEquals("0", q("SELECT COUNT(*) FROM cprkd WHERE ysdh=?", ysdh));
	}

	@Test
	public void addOtherTypeBackFillsTheTableOfItsCode() {
		// Type 01 writes the receipt number into ckrkdh instead of bhgpRkdh on the same source
		// table.
		String ysdh = add("01", m("djbh", "CJ002"), m("cpbh", "P001", "rksl", 1));
		assertEquals(ysdh, q("SELECT ckrkdh FROM pur_chk_mast WHERE djbh='CJ002'"));
	}

	@Test
	public void productionTypeRegistersLotsThatAuditConsumes() {
		// Type 10 records lot L1 in phxx with ghs as its scdw and zt 0; audit fills rkdh, and once
		// the lot's zt is 1 a cancel is refused, naming L1, and the receipt stays audited.
		String ysdh = add("10", m("ghs", "一车间"), m("cpbh", "P002", "rksl", 5, "yapsl", 5, "lpxx", "L1"));
		assertEquals("一车间", q("SELECT scdw FROM phxx WHERE scrkTzdh=? AND lpxx='L1' AND zt=0", ysdh));
		ok(0, new Object[] { 5, cond(ysdh, "10") });
		assertEquals(ysdh, q("SELECT rkdh FROM phxx WHERE scrkTzdh=?", ysdh));
		WmsTestServer.db().preparedUpdate("UPDATE phxx SET zt=1 WHERE scrkTzdh=?", ysdh, true);
		assertTrue(fails(0, new Object[] { -5, cond(ysdh, "10") }).contains("L1"));
		assertEquals("1", q("SELECT zt FROM cprkd WHERE ysdh=?", ysdh));
	}

	@Test
	public void barcodeTypeMergesQuantitiesPerProductOnAddAndModify() {
		// Barcode receipts count one unit per barcode: two P001 barcodes give rksl 2, and the
		// later modify raises P002 to 2 and adds P003 at 1.
		String ysdh = add("1004", m(), m("cpbh", "P001", "bjtxm", "BC1001"), m("cpbh", "P001", "bjtxm", "BC1002"),
				m("cpbh", "P002", "bjtxm", "BC2001"));
		assertEquals("3", q("SELECT COUNT(*) FROM crkdjwltm WHERE djh=?", ysdh));
		assertEquals("2", q("SELECT rksl FROM cprkdmx WHERE ysdh=? AND cpbh='P001'", ysdh));
		Map<String, Object> rs = m("ysdh", ysdh, "zt", "0", "lx", "1004", "bz", "补扫", "mx",
				new Vector<Object>(Arrays.asList(m("cpbh", "P002", "bjtxm", "BC2002"), m("cpbh", "P003", "bjtxm", "BC3001"))));
		ok(0, new Object[] { 2, cond(ysdh, "1004"), rs });
		assertEquals("2", q("SELECT rksl FROM cprkdmx WHERE ysdh=? AND cpbh='P002'", ysdh));
		assertEquals("1", q("SELECT rksl FROM cprkdmx WHERE ysdh=? AND cpbh='P003'", ysdh));
		assertEquals("补扫", q("SELECT bz FROM cprkd WHERE ysdh=?", ysdh));
	}

	@Test
	public void modifyUpdatesTheHeadAddsNewLinesAndIsRefusedOnceAudited() {
		String ysdh = add("02", m(), m("cpbh", "P001", "rksl", 2));
		Map<String, Object> rs = m("ysdh", ysdh, "zt", "0", "lx", "02", "ghs", "供应商甲", "mx",
				new Vector<Object>(Arrays.asList(m("mxbh", mxbh(ysdh, "P001"), "cpbh", "P001"), m("cpbh", "P002", "rksl", 3))));
		// The line with an existing mxbh is kept and the one without is added, leaving two detail
		// rows.
		ok(0, new Object[] { 2, cond(ysdh, "02"), rs });
		assertEquals("供应商甲", q("SELECT ghs FROM cprkd WHERE ysdh=?", ysdh));
		assertEquals("2", q("SELECT COUNT(*) FROM cprkdmx WHERE ysdh=?", ysdh));
		ok(0, new Object[] { 5, cond(ysdh, "02") });
		rs.putAll(m("zt", "0", "ghs", "乙", "mx", new Vector<Object>()));
		// After audit, the modify still carries zt "0" and is refused as not found, while delete
		// is refused as already audited.
		assertTrue(fails(0, new Object[] { 2, cond(ysdh, "02"), rs }).contains("需更新的记录不存在"));
		assertTrue(fails(0, new Object[] { 3, cond(ysdh, "02") }).contains("已审核"));
	}

	@Test
	public void auditPostsStockAndCancelReversesItAndRemovesErpVouchers() {
		String ysdh = add("02", m(), m("cpbh", "P001", "rksl", 7, "lpxx", "A1"));
		String stock = "SELECT ISNULL(SUM(sl),0) FROM cpkcxx WHERE ckmc='01' AND kwbh IS NULL AND cpbh='P001' AND lpxx='A1'";
		// Mode '2' makes audit write ERP vouchers; the finally block puts '0' back so later tests
		// run with the default mode.
		WmsTestServer.db().preparedUpdate("UPDATE zc_config SET pzz='2' WHERE pzmc='ERP_inteface_mode'", null, true);
		try {
			// Audit posts 7 units to warehouse 01 with a null slot for lot A1 and one rkd voucher;
			// cancel returns the stock to 0 and removes the vouchers.
			ok(0, new Object[] { 5, cond(ysdh, "02") });
			assertEquals("1", q("SELECT zt FROM cprkd WHERE ysdh=?", ysdh));
			assertEquals(7, n(q(stock)), 0);
			assertEquals(7, n(q("SELECT sl FROM t_i_wms凭证 WHERE djlx='rkd' AND djh=?", ysdh)), 0);
			// A second audit and a second cancel are each refused because of the receipt's current
			// state.
			assertTrue(fails(0, new Object[] { 5, cond(ysdh, "02") }).contains("不是未审核"));
			ok(0, new Object[] { -5, cond(ysdh, "02") });
			assertEquals("0", q("SELECT zt FROM cprkd WHERE ysdh=?", ysdh));
			assertEquals(0, n(q(stock)), 0);
			assertEquals("0", q("SELECT COUNT(*) FROM t_i_wms凭证 WHERE djh=?", ysdh));
			assertTrue(fails(0, new Object[] { -5, cond(ysdh, "02") }).contains("不是已审核"));
		} finally {
			WmsTestServer.db().preparedUpdate("UPDATE zc_config SET pzz='0' WHERE pzmc='ERP_inteface_mode'", null, true);
		}
	}

	@Test
	public void cancelAuditIsRefusedWhenThePostedStockIsGone() {
		String ysdh = add("02", m(), m("cpbh", "P002", "rksl", 2, "lpxx", "B7"));
		ok(0, new Object[] { 5, cond(ysdh, "02") });
		// Lowering the posted 2 units to 1 leaves too little to take back, so cancel fails and zt
		// stays 1.
		WmsTestServer.db().preparedUpdate("UPDATE cpkcxx SET sl=1 WHERE cpbh='P002' AND lpxx='B7'", null, true);
		assertTrue(fails(0, new Object[] { -5, cond(ysdh, "02") }).contains("库存不足"));
		assertEquals("1", q("SELECT zt FROM cprkd WHERE ysdh=?", ysdh));
	}

	@Test
	public void deleteTakesUnfinishedJobsAlongButNotFinishedOnes() {
		String ysdh = add("02", m(), m("cpbh", "P001", "rksl", 2));
		String mx = mxbh(ysdh, "P001");
		// Op 10 splits the line into two one-unit jobs in two slots; one finished job (zt=2)
		// blocks delete, and once all are back at 0, delete removes them.
		ok(10, new Object[] { new WlRkzlItem[] { item("01-01-01", "P001", "1", ysdh, mx), item("01-01-02", "P001", "1", ysdh, mx) }, "cprkzl", null });
		WmsTestServer.db().preparedUpdate("UPDATE cprkzl SET zt=2 WHERE jlh=?", job(ysdh).jlh, true);
		assertTrue(fails(0, new Object[] { 3, cond(ysdh, "02") }).contains("完成的入库作业"));
		WmsTestServer.db().preparedUpdate("UPDATE cprkzl SET zt=0 WHERE pzbh=?", ysdh, true);
		ok(0, new Object[] { 3, cond(ysdh, "02") });
		assertEquals("0", q("SELECT COUNT(*) FROM cprkzl WHERE pzbh=?", ysdh));
	}

	@Test
	public void auditIsRefusedWhileJobsAreUnfinished() {
		String ysdh = add("02", m(), m("cpbh", "P001", "rksl", 1));
		// One unfinished job is enough to refuse the audit.
		ok(10, new Object[] { new WlRkzlItem[] { item("01-01-06", "P001", "1", ysdh, mxbh(ysdh, "P001")) }, "cprkzl", null });
		assertTrue(fails(0, new Object[] { 5, cond(ysdh, "02") }).contains("未完成的入库作业"));
	}

	@Test
	public void lookUpsOnThePlatform() {
		// Look-ups by rklx: 1001 returns text containing the order number, 1003 returns a map with
		// cpbh, and an unknown 1004 barcode fails with a message naming it.
		assertTrue(((String) ok(0, new Object[] { 7, m("rklx", "1001", "djbh", "SO-77") })).contains("SO-77"));
		assertEquals("P002", ((Map) ok(0, new Object[] { 7, m("rklx", "1003", "bjtxm", "BC2001") })).get("cpbh"));
		assertTrue(fails(0, new Object[] { 7, m("rklx", "1004", "bjtxm", "NOPE") }).contains("条码 NOPE 在管理平台不存在"));
	}

	@Test
	public void auditOfSystemOrderGoesThroughThePlatformCheck() {
		// P002 has yapsl 0, so audit fails on that line; after it is set to 1 the audit passes and
		// zt becomes 1.
		String ysdh = add("1001", m("djbh", "SO-1"), m("cpbh", "P001", "rksl", 2, "yapsl", 2, "ddbh", 11),
				m("cpbh", "P002", "rksl", 1, "yapsl", 0, "ddbh", 12));
		Map<String, Object> c = cond(ysdh, "1001");
		c.put("djbh", "SO-1");
		assertTrue(fails(0, new Object[] { 5, c }).contains("P002 的入库数量必须大于 0"));
		WmsTestServer.db().preparedUpdate("UPDATE cprkdmx SET yapsl=1 WHERE ysdh=? AND cpbh='P002'", ysdh, true);
		ok(0, new Object[] { 5, c });
		assertEquals("1", q("SELECT zt FROM cprkd WHERE ysdh=?", ysdh));
	}

	@Test
	public void auditOfBarcodeReceiptTakesThePlatformsNumber() {
		// A successful barcode audit stores a djbh starting "MO1003-"; the unknown BC9999 makes
		// audit fail and leaves zt at 0.
		String ysdh = add("1003", m(), m("cpbh", "P001", "bjtxm", "BC1001"));
		ok(0, new Object[] { 5, cond(ysdh, "1003") });
		assertTrue(((String) q("SELECT djbh FROM cprkd WHERE ysdh=?", ysdh)).startsWith("MO1003-"));
		String bad = add("1003", m(), m("cpbh", "P001", "bjtxm", "BC9999"));
		assertTrue(fails(0, new Object[] { 5, cond(bad, "1003") }).contains("BC9999"));
		assertEquals("0", q("SELECT zt FROM cprkd WHERE ysdh=?", bad));
	}

	// ---- op 1: receipt details

	@Test
	public void productLineModifyAndDeleteRefusedOnceAudited() {
		// Op 1 takes action, condition and record: rksl becomes 9, P002's line is removed, and
		// after audit deleting a line is refused.
		String ysdh = add("02", m(), m("cpbh", "P001", "rksl", 2), m("cpbh", "P002", "rksl", 2));
		String p1 = mxbh(ysdh, "P001"), p2 = mxbh(ysdh, "P002");
		ok(1, new Object[] { 2, null, m("mxbh", p1, "ysdh", ysdh, "rksl", 9) });
		assertEquals("9", q("SELECT rksl FROM cprkdmx WHERE mxbh=?", p1));
		ok(1, new Object[] { 3, null, m("mxbh", p2, "ysdh", ysdh) });
		assertEquals("1", q("SELECT COUNT(*) FROM cprkdmx WHERE ysdh=?", ysdh));
		ok(0, new Object[] { 5, cond(ysdh, "02") });
		assertTrue(fails(1, new Object[] { 3, null, m("mxbh", p1, "ysdh", ysdh) }).contains("未审核"));
	}

	@Test
	public void barcodeLineModifyAndDeleteKeepTheProductLinesRight() {
		// Moving barcode BC1002 from P001 to P002 leaves each product at rksl 1; deleting it then
		// drops P002's line and leaves one barcode row.
		String ysdh = add("1004", m(), m("cpbh", "P001", "bjtxm", "BC1001"), m("cpbh", "P001", "bjtxm", "BC1002"));
		String tm = q("SELECT mxbh FROM crkdjwltm WHERE djh=? AND bjtxm='BC1002'", ysdh).toString();
		ok(1, new Object[] { 2, m("cpbh", "P001"), m("mxbh", tm, "djh", ysdh, "cpbh", "P002") });
		assertEquals("1", q("SELECT rksl FROM cprkdmx WHERE ysdh=? AND cpbh='P001'", ysdh));
		assertEquals("1", q("SELECT rksl FROM cprkdmx WHERE ysdh=? AND cpbh='P002'", ysdh));
		ok(1, new Object[] { 3, null, m("mxbh", tm, "djh", ysdh, "cpbh", "P002") });
		assertEquals("0", q("SELECT COUNT(*) FROM cprkdmx WHERE ysdh=? AND cpbh='P002'", ysdh));
		assertEquals("1", q("SELECT COUNT(*) FROM crkdjwltm WHERE djh=?", ysdh));
	}

	// ---- op 2: inbound jobs

	@Test
	public void jobModifyMovesSlotAndQuantityButNotIntoAMismatchedSlot() {
		// Moving the job to 01-02-01 fails on quality status until the job's zlzt is set to '1';
		// then slot, pallet, quantity 4 and the slot's zsl as ykcs are stored.
		String ysdh = add("02", m(), m("cpbh", "P002", "rksl", 5));
		ok(10, new Object[] { new WlRkzlItem[] { item("01-01-05", "P002", "5", ysdh, mxbh(ysdh, "P002")) }, "cprkzl", null });
		Cprkzl old = job(ysdh), rs = new Cprkzl();
		rs.kwbh = "01-02-01";
		rs.tpbh = "T9";
		assertTrue(fails(2, new Object[] { 2, old, rs }).contains("质量状态"));
		WmsTestServer.db().preparedUpdate("UPDATE cprkzl SET zlzt='1' WHERE pzbh=?", ysdh, true);
		rs.rksl = "4";
		ok(2, new Object[] { 2, old, rs });
		assertEquals("01-02-01", q("SELECT kwbh FROM cprkzl WHERE jlh=?", old.jlh));
		assertEquals("T9", q("SELECT tpbh FROM cprkzl WHERE jlh=?", old.jlh));
		assertEquals(q("SELECT zsl FROM kwjbxx WHERE kwbh='01-02-01'"), q("SELECT ykcs FROM cprkzl WHERE jlh=?", old.jlh));
		assertEquals(4, n(q("SELECT sl FROM cprkzl WHERE jlh=?", old.jlh)), 0);
	}

	@Test
	public void jobModifyWithoutASlotKeepsSlotAndPalletAndStoresTheOtherFields() {
		// With no kwbh in rs, the slot and derived pallet stay as they were while kcbz, color and
		// sl are written.
		String ysdh = add("02", m(), m("cpbh", "P002", "rksl", 2));
		ok(10, new Object[] { new WlRkzlItem[] { item("01-01-01", "P002", "2", ysdh, mxbh(ysdh, "P002")) }, "cprkzl", null });
		Cprkzl old = job(ysdh), rs = new Cprkzl();
		rs.kcbz = "备注";
		rs.color = "红";
		rs.sl = "2";
		ok(2, new Object[] { 2, old, rs });
		Map<?, ?> r = WmsTestServer.db().getSingleRow("SELECT kwbh,tpbh,CAST(sl AS INT) s,kcbz,color FROM cprkzl WHERE jlh=?", old.jlh);
		assertEquals(Arrays.asList("01-01-01", "T01-01-01", "2", "备注", "红"),
				Arrays.asList(r.get("kwbh"), r.get("tpbh"), r.get("s"), r.get("kcbz"), r.get("color")));
	}

	@Test
	public void jobDeleteAnswersTheArrangedAndUnarrangedQuantities() {
		String ysdh = add("02", m(), m("cpbh", "P001", "rksl", 5));
		String mx = mxbh(ysdh, "P001");
		// The first job by jlh holds 2 of the 5 units, so deleting it answers 5 - 2 = 3 arranged
		// and 2 unarranged.
		ok(10, new Object[] { new WlRkzlItem[] { item("01-01-04", "P001", "2", ysdh, mx), item("01-01-03", "P001", "3", ysdh, mx) }, "cprkzl", null });
		Map<?, ?> left = (Map<?, ?>) ok(2, new Object[] { 3, job(ysdh), null });
		assertEquals(3, n(left.get("yapsl")), 0);
		assertEquals(2, n(left.get("wapsl")), 0);
	}

	// ---- op 8, 10, 13

	@Test
	public void arrangeOutboundForInboundRecords() {
		String ysdh = add("02", m(), m("cpbh", "P002", "rksl", 5));
		ok(10, new Object[] { new WlRkzlItem[] { item("01-01-02", "P002", "5", ysdh, mxbh(ysdh, "P002")) }, "cprkzl", null });
		List<Cprkzl> list = new ArrayList<Cprkzl>(Arrays.asList(job(ysdh)));
		// Op 8 takes a list of jobs; a second call finds nothing left to arrange and fails.
		ok(8, list);
		assertEquals(3, n(q("SELECT SUM(sl) FROM ckzl WHERE pzbh='C0001' AND kwbh='01-01-02' AND tpbh='T01-01-02'")), 0);
		assertTrue(fails(8, list).contains("没有待安排出库"));
	}

	@Test
	public void generateJobsGroupsByWarehouseAndSlot() {
		String ysdh = add("02", m(), m("cpbh", "P001", "rksl", 3), m("cpbh", "P002", "rksl", 1));
		String a = mxbh(ysdh, "P001"), b = mxbh(ysdh, "P002");
		// Two of the three items share slot 01-01-01, so the jobs get two instruction numbers, and
		// the returned value equals the highest one.
		Integer last = (Integer) ok(10, new Object[] { new WlRkzlItem[] { item("01-01-01", "P001", "2", ysdh, a),
				item("01-01-02", "P001", "1", ysdh, a), item("01-01-01", "P002", "1", ysdh, b) }, "cprkzl", null });
		assertEquals("2", q("SELECT COUNT(DISTINCT zlbh) FROM cprkzl WHERE pzbh=?", ysdh));
		assertEquals("1", q("SELECT COUNT(DISTINCT zlbh) FROM cprkzl WHERE pzbh=? AND kwbh='01-01-01'", ysdh));
		assertEquals(last.toString(), q("SELECT MAX(zlbh) FROM cprkzl WHERE pzbh=?", ysdh));
		assertEquals("admin", q("SELECT MAX(czr) FROM cprkzl WHERE pzbh=?", ysdh));
	}

	@Test
	public void generateJobsForProductsWithAFixedSlot() {
		String ysdh = add("02", m(), m("cpbh", "P003", "rksl", 4, "lpxx", "M1"), m("cpbh", "P001", "rksl", 2));
		// Op 13 with the receipt and view name makes one job only, for P003 at slot 01-03-01 with
		// pallet T0301, ykcs 5, quantity 4 and lot M1; P001 gets none.
		ok(13, new Object[] { m("rkpz", ysdh), "cpRkdMx_v" });
		assertEquals("1", q("SELECT COUNT(*) FROM cprkzl WHERE pzbh=?", ysdh));
		Map<?, ?> r = WmsTestServer.db().getSingleRow("SELECT kwbh,tpbh,CAST(ykcs AS INT) k,CAST(sl AS INT) s,cpbh,lpxx FROM cprkzl WHERE pzbh=?", ysdh);
		assertEquals(Arrays.asList("01-03-01", "T0301", "5", "4", "P003", "M1"),
				Arrays.asList(r.get("kwbh"), r.get("tpbh"), r.get("k"), r.get("s"), r.get("cpbh"), r.get("lpxx")));
	}
}
