/*
 * Drives the stock-administration operations of the CKCZ catalog on the test database: transfers,
 * instruction finishing and cancelling, stocktakes, stock records, empty-pallet instructions,
 * opening stock and slot locks. Each test prepares rows directly with x or through a helper such
 * as addZkzl, cprkzl or pdd, calls ok or fails, then reads the effect back with q and n. Helpers
 * that create a row return its number so the assertions can target exactly that row in the shared
 * database.
 */
package com.ralvolor.wms.stock;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralvolor.wms.server.WmsServlet;
import com.ralvolor.wms.server.WmsTestServer;
import com.ralvolor.wms.stock.data.Pdd;
import com.ralvolor.wms.stock.data.PddMx;
import com.ralvolor.wms.stock.data.Qtzl;
import com.ralvolor.wms.stock.data.Zkzl;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.dbvisit.DB;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;

/** 库存管理的作业（CkczManager）：转库、指令、盘点、库存记录、空托盘、期初库存、库位锁定 */
public class CkczAdminTest {

	/**
	 * Shared handle, set once in start after the server is up and used by q, n and x.
	 */
	static DB db;

	@BeforeClass
	public static void start() throws Exception {
		WmsTestServer.start();
		db = WmsTestServer.db();
	}

	static Object ok(int op, Object arg) {
		return WmsTestServer.ok(WmsServlet.CATALOG_CKCZ, op, arg);
	}

	static String fails(int op, Object arg) {
		return WmsTestServer.fails(WmsServlet.CATALOG_CKCZ, op, arg);
	}

	static String q(String sql, Object... p) {
		return (String) db.getSingleField(sql, p);
	}

	/**
	 * Returns -1 for an empty result, a value no assertion here expects, so a missing row fails
	 * the comparison instead of throwing; BigDecimal accepts decimal text such as "6.00" and
	 * intValue drops the fraction.
	 */
	static int n(String sql, Object... p) {
		String v = q(sql, p);
		return v.isEmpty() ? -1 : new BigDecimal(v).intValue();
	}

	static void x(String sql, Object... p) {
		db.preparedUpdate(sql, p, false);
	}

	static String addZkzl(String from, String tp, String to, String ck) {
		// The detail row holds the jlh of the stock record found at from, product A-P1 and
		// quantity 1; the list's first element names those columns as "jlh,cpbh,sl".
		Vector<Object> row = new Vector<>(Arrays.asList(q("SELECT jlh FROM cpkcxx WHERE kwbh=?", from), "A-P1", "1"));
		Zkzl z = new Zkzl(null, "01", from, ck, to, tp, tp, new ArrayList<Object>(Arrays.asList("jlh,cpbh,sl", row)));
		// Action 1 of operation 4 inserts the transfer; its number is then taken as the largest
		// zlbh with that source slot.
		ok(4, new Object[] { 1, z, "cpZkzl" });
		return q("SELECT MAX(zlbh) FROM cpZkzl WHERE zckw=?", from);
	}

	static Zkzl zkzl(String zlbh, String to) {
		// Argument for actions other than add, carrying just the number and, when modifying, the
		// new target slot.
		return new Zkzl(zlbh, "01", null, "01", to, null, null, null);
	}

	@Test
	public void op4AddsTransferWithItsDetailRows() {
		String zlbh = addZkzl("A0101", "AT01", "A0102", "01");
		// Action 1 stores the transfer with zt 0 and zrkwkc 0 for A0102.
		assertEquals("A0102", q("SELECT zrkw FROM cpZkzl WHERE zlbh=? AND zctp='AT01' AND zt=0", zlbh));
		assertEquals(0, n("SELECT zrkwkc FROM cpZkzl WHERE zlbh=?", zlbh));
		assertEquals("A-P1", q("SELECT cpbh FROM cpZkzlMx WHERE zlbh=?", zlbh));
	}

	@Test
	public void op4ModifiesTheTargetSlot() {
		String zlbh = addZkzl("A0101", "AT01", "A0102", "01");
		// Action 2 moves the target to A0103 and zrkwkc becomes 5, so the value follows the new
		// target slot.
		ok(4, new Object[] { 2, zkzl(zlbh, "A0103"), "cpZkzl" });
		assertEquals(5, n("SELECT zrkwkc FROM cpZkzl WHERE zlbh=? AND zrkw='A0103'", zlbh));
	}

	@Test
	public void op4DeletesTransferWithItsDetail() {
		String zlbh = addZkzl("A0101", "AT01", "A0102", "01");
		// Action 3 removes the head row together with its cpZkzlMx detail.
		ok(4, new Object[] { 3, zkzl(zlbh, null), "cpZkzl" });
		assertEquals(0, n("SELECT COUNT(*) FROM cpZkzl WHERE zlbh=?", zlbh));
		assertEquals(0, n("SELECT COUNT(*) FROM cpZkzlMx WHERE zlbh=?", zlbh));
	}

	@Test
	public void op4FinishMovesStockAndPallet() {
		String zlbh = addZkzl("A0111", "AT11", "A0110", "01");
		// Action 5 finishes: AT11 and its 6 units end up on A0110 counted as one pallet, A0111 is
		// left without pallet or quantity, and zt becomes 2.
		ok(4, new Object[] { 5, zkzl(zlbh, null), "cpZkzl" });
		assertEquals(6, n("SELECT sl FROM cpkcxx WHERE kwbh='A0110' AND tpbh='AT11'"));
		assertEquals(6, n("SELECT zsl FROM kwjbxx WHERE kwbh='A0110' AND tpbh='AT11' AND 托盘个数=1"));
		assertEquals(0, n("SELECT zsl+托盘个数 FROM kwjbxx WHERE kwbh='A0111' AND tpbh IS NULL"));
		assertEquals(2, n("SELECT zt FROM cpZkzl WHERE zlbh=?", zlbh));
	}

	@Test
	public void cancellingAFinishedTransferMovesTheStockBack() {
		String zlbh = addZkzl("A0117", "AT17", "A0118", "01");
		// Here finishing and cancelling go through operation 6 (types 5 and 7 on cpZkzl);
		// afterwards the 3 units and AT17 are back on A0117, A0118 is empty and zt is 0 again.
		ok(6, op6(5, zlbh, "cpZkzl"));
		ok(6, op6(7, zlbh, "cpZkzl"));
		assertEquals(3, n("SELECT zsl FROM kwjbxx WHERE kwbh='A0117' AND tpbh='AT17' AND 托盘个数=1"));
		assertEquals(3, n("SELECT sl FROM cpkcxx WHERE kwbh='A0117'"));
		assertEquals(0, n("SELECT zsl+托盘个数 FROM kwjbxx WHERE kwbh='A0118' AND tpbh IS NULL"));
		assertEquals(0, n("SELECT zt FROM cpZkzl WHERE zlbh=?", zlbh));
	}

	@Test
	public void op4AddIsRefusedWhileTheWarehouseHasNegativeStock() {
		// One negative stock row in warehouse A9 is enough to refuse a transfer into A9, and no
		// row is written.
		x("INSERT INTO cpkcxx(ckmc,kwbh,cpbh,sl) VALUES('A9','A0901','A-P1',-1)");
		Zkzl z = new Zkzl(null, "01", "A0101", "A9", "A0901", "AT01", null, null);
		assertTrue(fails(4, new Object[] { 1, z, "cpZkzl" }).contains("负数库存"));
		assertEquals(0, n("SELECT COUNT(*) FROM cpZkzl WHERE zrck='A9'"));
	}

	static void cprkzl(int zlbh, String kwbh, String tpbh) {
		// Uses zlbh also as jlh for an inbound row of 3 units of A-P2 with zt 0, and locks its
		// slot by setting sfsd to the instruction number; finishing later expects sfsd back at 0.
		x("INSERT INTO cprkzl(jlh,zlbh,ckmc,kwbh,tpbh,cpbh,sl,zt) VALUES(?,?,'01',?,?,'A-P2',3,0)", zlbh, zlbh, kwbh, tpbh);
		x("UPDATE kwjbxx SET sfsd=? WHERE kwbh=?", zlbh, kwbh);
	}

	static Object[] op6(int type, Object id, String table) {
		// Operation 6 argument: action type, the instruction numbers as a String array, and the
		// table that holds them.
		return new Object[] { type, new Object[] { String.valueOf(id) }, table };
	}

	@Test
	public void op6DeletesInstructionsAndCancelsThemAtTheMonitor() {
		// 900601 has the default zt, 900602 has zt 2; both delete calls succeed, yet afterwards
		// only the row with zt 2 is found.
		x("INSERT INTO qtzl(zlbh,lx,ckdm,kwbh,sl) VALUES(900601,0,'01','A0105',3)");
		x("INSERT INTO qtzl(zlbh,lx,ckdm,kwbh,sl,zt) VALUES(900602,0,'01','A0105',3,2)");
		ok(6, op6(3, 900601, "qtzl"));
		ok(6, op6(3, 900602, "qtzl"));
		assertEquals("900602", q("SELECT zlbh FROM qtzl WHERE zlbh IN(900601,900602)"));
	}

	@Test
	public void op6FinishPostsInboundStock() {
		cprkzl(900603, "A0112", "AT12");
		// Finishing posts 3 units of A-P2 on AT12 at A0112, unlocks the slot and sets zt 2;
		// finishing again is refused with an already-finished message.
		ok(6, op6(5, 900603, "cprkzl"));
		assertEquals(3, n("SELECT sl FROM cpkcxx WHERE kwbh='A0112' AND tpbh='AT12' AND cpbh='A-P2'"));
		assertEquals(3, n("SELECT zsl FROM kwjbxx WHERE kwbh='A0112' AND tpbh='AT12' AND sfsd=0 AND sfwzzl='T'"));
		assertEquals(2, n("SELECT zt FROM cprkzl WHERE zlbh=900603"));
		assertTrue(fails(6, op6(5, 900603, "cprkzl")).contains("已完成"));
	}

	@Test
	public void op6CancelFinishingTakesTheStockBack() {
		cprkzl(900604, "A0113", "AT13");
		// Cancelling before finishing is refused; after finish and cancel the stock record is
		// gone, the slot is empty and zt is back to 0.
		assertTrue(fails(6, op6(7, 900604, "cprkzl")).contains("未完成"));
		ok(6, op6(5, 900604, "cprkzl"));
		ok(6, op6(7, 900604, "cprkzl"));
		assertEquals(0, n("SELECT COUNT(*) FROM cpkcxx WHERE kwbh='A0113'"));
		assertEquals(0, n("SELECT zsl+托盘个数 FROM kwjbxx WHERE kwbh='A0113' AND tpbh IS NULL"));
		assertEquals(0, n("SELECT zt FROM cprkzl WHERE zlbh=900604"));
	}

	@Test
	public void op6Type8RecordsThePortOnSalesBarcodes() {
		x("INSERT INTO ckd(ckdh,cklx) VALUES('AC1','2001')");
		x("INSERT INTO ckzl(zlbh,pzbh,kwbh,tpbh) VALUES(900605,'AC1','A0116','AT16')");
		x("INSERT INTO crkdjwltm(mxbh,djh,tpbh) VALUES(900605,'AC1','AT16')");
		// Type 8 takes two more elements, a port code and a pallet, and writes the port into
		// Producer of the barcode row.
		ok(6, new Object[] { 8, new Object[] { "900605" }, "P7", "AT16" });
		assertEquals("P7", q("SELECT Producer FROM crkdjwltm WHERE mxbh=900605"));
	}

	@Test
	public void finishingOutboundDeductsStockAndTheDocument() {
		// The jlh of the stock record at A0116 links the job to it; finishing 4 units leaves 0
		// there, frees the slot and sets sfsl of the document line to 4.
		String jlh = q("SELECT jlh FROM cpkcxx WHERE kwbh='A0116'");
		x("INSERT INTO ckd(ckdh,cklx) VALUES('AC2','2003')");
		x("INSERT INTO ckdmx(mxbh,ckdh,cpbh,shsl) VALUES(900606,'AC2','A-P6',4)");
		x("INSERT INTO ckzl(zlbh,jlh,pzbh,ckmc,kwbh,tpbh,cpbh,sl,ykcs) VALUES(900606,?,'AC2','01','A0116','AT16','A-P6',4,4)", jlh);
		ok(6, op6(5, 900606, "ckzl"));
		assertEquals(0, n("SELECT sl FROM cpkcxx WHERE jlh=?", jlh));
		assertEquals(0, n("SELECT zsl+托盘个数 FROM kwjbxx WHERE kwbh='A0116' AND tpbh IS NULL"));
		assertEquals(4, n("SELECT sfsl FROM ckdmx WHERE mxbh=900606"));
	}

	@Test
	public void cancellingOutboundPutsTheStockBack() {
		x("INSERT INTO ckzl(zlbh,pzbh,ckmc,kwbh,tpbh,cpbh,sl,ykcs) VALUES(900607,'AC3','01','A0101','AT01','A-P1',4,10)");
		// Taking 4 of the 10 units on AT01 leaves 6 on the slot; cancelling brings both the stock
		// record and the slot back to 10.
		ok(6, op6(5, 900607, "ckzl"));
		assertEquals(6, n("SELECT zsl FROM kwjbxx WHERE kwbh='A0101' AND tpbh='AT01'"));
		ok(6, op6(7, 900607, "ckzl"));
		assertEquals(10, n("SELECT sl FROM cpkcxx WHERE kwbh='A0101'"));
		assertEquals(10, n("SELECT zsl FROM kwjbxx WHERE kwbh='A0101'"));
	}

	static Pdd pdd(String kwbh, String tpbh, String cpbh, String sl) {
		// Stocktake for warehouse 01 with one line whose book quantity is sl; the line's jlh "1"
		// is what count later uses to address it.
		PddMx m = new PddMx("0", sl, null, null, null);
		m.jlh = "1";
		m.kwbh = kwbh;
		m.tpbh = tpbh;
		m.wzdm = cpbh;
		return new Pdd("2024-05-01", "01", null, new ArrayList<>(Arrays.asList(m)));
	}

	static void count(String dh, String sjsl) {
		PddMx m = new PddMx(null, null, sjsl, null, null);
		m.jlh = "1";
		// Operation 15 records the counted quantity sjsl on the line with jlh "1" of document dh.
		ok(15, new Object[] { dh, m });
	}

	@Test
	public void op7AddsStocktakeWithLines() {
		// Action 1 returns the new number, starting with PD, and stores admin as user and the
		// line's book quantity as ykcs.
		String dh = (String) ok(7, new Object[] { 1, null, pdd("A0103", "AT03", "A-P3", "5") });
		assertTrue(dh, dh.startsWith("PD"));
		assertEquals("01", q("SELECT ckmc FROM cpPdd WHERE dh=? AND yhm='admin'", dh));
		assertEquals(5, n("SELECT ykcs FROM cpPddMx WHERE dh=? AND kwbh='A0103'", dh));
	}

	@Test
	public void op7DeletesStocktakeWithLines() {
		String dh = (String) ok(7, new Object[] { 1, null, pdd("A0103", "AT03", "A-P3", "5") });
		// Action 3 deletes head and lines, so the sum of both counts must be 0.
		ok(7, new Object[] { 3, dh, null });
		assertEquals(0, n("SELECT COUNT(*) FROM cpPddMx WHERE dh=?", dh) + n("SELECT COUNT(*) FROM cpPdd WHERE dh=?", dh));
	}

	@Test
	public void op15RecordsCountAndOp999ListsLines() {
		String dh = (String) ok(7, new Object[] { 1, null, pdd("A0103", "AT03", "A-P3", "5") });
		count(dh, "7");
		// Operation 999 returns the lines as maps keyed by column name, or null for an unknown
		// document.
		List<?> lines = (List<?>) ok(999, dh);
		assertEquals(1, lines.size());
		Map<?, ?> line = (Map<?, ?>) lines.get(0);
		assertEquals("A-P3", line.get("cpbh"));
		assertEquals(7, new BigDecimal((String) line.get("sjsl")).intValue());
		assertNull(ok(999, "no such"));
	}

	@Test
	public void op7AuditPostsDifferencesThenAsksThePlatform() {
		// Book quantity 8 against a count of 6: auditing posts the difference, so A0109 holds 6 in
		// both the stock record and the slot, and zt becomes 1 with admin as auditor.
		String dh = (String) ok(7, new Object[] { 1, null, pdd("A0109", "AT09", "A-P9", "8") });
		count(dh, "6");
		// call is used instead of ok so the database effects are checked first and the audit's own
		// success is asserted last, with its returned value as the message.
		ObjectFromServlet ofs = WmsTestServer.call(WmsServlet.CATALOG_CKCZ, 7, new Object[] { 5, dh, null });
		assertEquals(6, n("SELECT sl FROM cpkcxx WHERE kwbh='A0109'"));
		assertEquals(6, n("SELECT zsl FROM kwjbxx WHERE kwbh='A0109'"));
		assertEquals(1, n("SELECT zt FROM cpPdd WHERE dh=? AND shr='admin'", dh));
		// A second audit is refused.
		assertTrue(fails(7, new Object[] { 5, dh, null }).contains("已审核"));
		assertTrue(String.valueOf(ofs.getReturnedValue()), ofs.isSuccess());
	}

	@Test
	public void op8ListsStockOnPalletsMatchingACondition() {
		Map<String, Object> cond = new HashMap<>();
		cond.put("pai", "A1");
		cond.put("cpbh", "A-P8");
		// Operation 8 filters by a map of conditions, here pai A1 and cpbh A-P8, and returns rows
		// with the slot in column 1.
		Vector<?> rows = (Vector<?>) ok(8, cond);
		assertEquals(1, rows.size());
		assertEquals("A0108", ((Vector<?>) rows.get(0)).get(1));
	}

	@Test
	public void op17DeletesOnlyAnEmptyStockRecord() {
		// The record at A0108 is refused with a does-not-exist message, while the one at A0107 is
		// deleted.
		assertTrue(fails(17, q("SELECT jlh FROM cpkcxx WHERE kwbh='A0108'")).contains("不存在"));
		ok(17, q("SELECT jlh FROM cpkcxx WHERE kwbh='A0107'"));
		assertEquals(0, n("SELECT COUNT(*) FROM cpkcxx WHERE kwbh='A0107'"));
	}

	@Test
	public void op42ChangesAFieldAndLogsOldAndNew() {
		// Arguments are pallet, slot, new value and column name; the cpkcxx log row keys the slot
		// in gjz and records pallet, new value and previous value in xq.
		ok(42, new Object[] { "AT03", "A0103", "产品X", "cpmc" });
		assertEquals("产品X", q("SELECT cpmc FROM cpkcxx WHERE kwbh='A0103'"));
		assertEquals("AT03 新值 产品X 之前值 产品A3", q("SELECT xq FROM zc_czrz WHERE bm='cpkcxx' AND cz='修改cpmc' AND gjz='A0103'"));
	}

	static List<Qtzl> qtzl(String lx, String kwbh, String tpbh, String sl) {
		// One instruction row for operation 20 in warehouse 01 with ykcs "0"; lx is "1" for
		// inbound and "0" for outbound in the tests below.
		Qtzl z = new Qtzl();
		z.lx = lx;
		z.ckdm = "01";
		z.kwbh = kwbh;
		z.tpbh = tpbh;
		z.sl = sl;
		z.ykcs = "0";
		return new ArrayList<>(Arrays.asList(z));
	}

	@Test
	public void op20InboundTakesItsSlotFromKtpKrkw() {
		// Operation 20 returns the new instruction number, or null when none is made: A0101 is not
		// accepted, A0106 is, and a second inbound to A0106 is not.
		assertNull(ok(20, new Object[] { 1, qtzl("1", "A0101", null, "1") }));
		Object zlbh = ok(20, new Object[] { 1, qtzl("1", "A0106", null, "2") });
		assertEquals("A0106", q("SELECT kwbh FROM qtzl WHERE zlbh=? AND lx=1", zlbh));
		assertNull(ok(20, new Object[] { 1, qtzl("1", "A0106", null, "1") }));
		assertEquals(0, n("SELECT COUNT(*) FROM qtzl WHERE kwbh='A0101'"));
	}

	@Test
	public void op20OutboundInstructionKeepsItsSlot() {
		// Outbound keeps the given slot, pallet and quantity.
		Object zlbh = ok(20, new Object[] { 1, qtzl("0", "A0105", "AT05", "3") });
		assertEquals(3, n("SELECT sl FROM qtzl WHERE zlbh=? AND lx=0 AND kwbh='A0105' AND tpbh='AT05'", zlbh));
	}

	@Test
	public void monitorFinishingEmptyPalletInboundStacksThemOnTheSlot() {
		Object zlbh = ok(20, new Object[] { 1, qtzl("1", "A0104", null, "2") });
		// The instruction reports a finished inbound to A0104 with 2 empty pallets and a footprint
		// naming column zt of table qtzl.
		Instruction inst = new Instruction((Integer) zlbh);
		inst.setFootprint(new String[] { "zt", "qtzl" });
		inst.setStatus(Instruction.FINISHED);
		inst.setTo(new StockCell("A0104"));
		inst.setType("入库");
		inst.emptySalvers = 2;
		// Operation 32 registers the put-down before operation 1 finishes the instruction; then
		// the slot counts 2 pallets and the job zt is 2.
		ok(32, inst);
		ok(1, inst);
		assertEquals(2, n("SELECT sl FROM v_kctp WHERE kwbh='A0104'"));
		assertEquals(2, n("SELECT zsl FROM kwjbxx WHERE kwbh='A0104' AND 托盘个数=2"));
		assertEquals(2, n("SELECT zt FROM qtzl WHERE zlbh=?", zlbh));
	}

	static Map<String, String> qckc(String kwbh) {
		// Opening-stock record for slot kwbh with pallet "T" + kwbh (TA0114 for A0114), product
		// A-P4 and quantity 4.
		Map<String, String> m = new HashMap<>();
		m.put("kwbh", kwbh);
		m.put("ckmc", "01");
		m.put("tpbh", "T" + kwbh);
		m.put("cpbh", "A-P4");
		m.put("qcsl", "4");
		return m;
	}

	@Test
	public void op27AddsAndOp25FinishesOpeningStock() {
		// Operation 27 returns a map with the new zlbh and jlh; operation 25 finishes by zlbh,
		// posting 4 units and setting zt 2.
		Map<?, ?> m = (Map<?, ?>) ok(27, qckc("A0114"));
		String zlbh = (String) m.get("zlbh");
		assertEquals("A0114", q("SELECT kwbh FROM ck_qckc WHERE zlbh=? AND zt=0", zlbh));
		assertEquals(m.get("jlh"), q("SELECT jlh FROM ck_qckc WHERE zlbh=?", zlbh));
		ok(25, zlbh);
		assertEquals(4, n("SELECT sl FROM cpkcxx WHERE kwbh='A0114' AND tpbh='TA0114' AND cpbh='A-P4'"));
		assertEquals(2, n("SELECT zt FROM ck_qckc WHERE zlbh=?", zlbh));
	}

	@Test
	public void op26DeletesOnlyAnUnfinishedOpeningStockRecord() {
		ok(27, qckc("A0115"));
		String jlh = q("SELECT jlh FROM ck_qckc WHERE kwbh='A0115'");
		// With zt 2 the record is refused as not existing; back at 0 it is deleted by jlh.
		x("UPDATE ck_qckc SET zt=2 WHERE jlh=?", jlh);
		assertTrue(fails(26, jlh).contains("不存在"));
		x("UPDATE ck_qckc SET zt=0 WHERE jlh=?", jlh);
		ok(26, jlh);
		assertEquals(0, n("SELECT COUNT(*) FROM ck_qckc WHERE kwbh='A0115'"));
	}

	@Test
	public void op39LocksAndOp40UnlocksASlot() {
		// Locking by admin sets sfsd to -2, unlocking sets 0, and each call writes one log row
		// with xq admin.
		ok(39, new Object[] { "admin", "A0108" });
		assertEquals(-2, n("SELECT sfsd FROM kwjbxx WHERE kwbh='A0108'"));
		ok(40, new Object[] { "admin", "A0108" });
		assertEquals(0, n("SELECT sfsd FROM kwjbxx WHERE kwbh='A0108'"));
		assertEquals(2, n("SELECT COUNT(*) FROM zc_czrz WHERE bm='kwjbxx' AND gjz='A0108' AND xq='admin'"));
	}
}
