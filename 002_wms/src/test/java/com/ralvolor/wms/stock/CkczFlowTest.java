/*
 * Plays the monitoring system and the clients against the CKCZ catalog on the rack described
 * above. rk and ck insert inbound and outbound job rows, inst builds the Instruction objects
 * passed in, and each test calls ok or fail and checks the outcome with q and n. Jobs that
 * operation 21 hands out are set to zt 2 after the call, and configuration values or stored
 * statements changed for one test are set back right after the call, before any assertion, so a
 * failure cannot leave them changed for later tests in the shared database.
 */
package com.ralvolor.wms.stock;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralvolor.wms.server.WmsServlet;
import com.ralvolor.wms.server.WmsTestServer;
import com.ralvolor.wms.stock.data.InstructionFacade;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;

/**
 * The stock-operation jobs (catalog 3) as the monitoring system and the clients call them, against the seeded rack
 * of schema/stock.sql: aisle 1 single-deep slots S01xx01, aisles 2 and 3 deep slots S02/S04 behind shallow S03/S05,
 * aisle 4 empty pallets S06; pallet T+slot on each stocked slot.
 */
public class CkczFlowTest {

	@BeforeClass
	public static void start() throws Exception {
		WmsTestServer.start();
	}

	static Object ok(int op, Object arg) {
		return WmsTestServer.ok(WmsServlet.CATALOG_CKCZ, op, arg);
	}

	static String fail(int op, Object arg) {
		return WmsTestServer.fails(WmsServlet.CATALOG_CKCZ, op, arg);
	}

	static String q(String sql, Object... args) {
		return (String) WmsTestServer.db().getSingleField(sql, args);
	}

	static double n(String sql, Object... args) {
		// Parses the single field as a double, so an empty result throws NumberFormatException
		// instead of comparing.
		return Double.parseDouble(q(sql, args));
	}

	static void x(String sql, Object... args) {
		WmsTestServer.db().preparedUpdate(sql, args, true);
	}

	/** an inbound job row of pallet tpbh (goods S001.L1 x5) */
	static void rk(int zlbh, String tpbh, String kwbh, int zt) {
		// jlh is computed inside the INSERT as one more than the largest in cprkzl, 1 on an empty
		// table through ISNULL, so each call gets a fresh jlh; kwbh may be null for a pallet
		// without a slot yet.
		x("INSERT INTO cprkzl(jlh,zlbh,ckmc,kwbh,tpbh,cpbh,lpxx,sl,zlzt,zt) SELECT ISNULL(MAX(jlh),0)+1,?,'01',?,?,'S001','L1',5,'0',? FROM cprkzl",
				zlbh, kwbh, tpbh, zt);
	}

	/** an outbound job row for the stock of pallet tpbh */
	static void ck(int zlbh, String tpbh, int sl, int ykcs, int zt) {
		// Copies jlh, warehouse, slot and goods from the stock record of pallet tpbh, with sl and
		// ykcs taken from the arguments; a pallet without a stock record inserts no row.
		x("INSERT INTO ckzl(zlbh,jlh,ckmc,kwbh,tpbh,cpbh,lpxx,sl,ykcs,zt) SELECT ?,jlh,ckmc,kwbh,tpbh,cpbh,lpxx,?,?,? FROM cpkcxx WHERE tpbh=?",
				zlbh, sl, ykcs, zt, tpbh);
	}

	static Instruction inst(int no, String type, String table, String status) {
		Instruction i = new Instruction(no);
		i.setType(type);
		// The footprint names status column zt and the job table, and stays unset when table is
		// null.
		if (table != null)
			i.setFootprint(new String[] { "zt", table });
		i.setStatus(status);
		return i;
	}

	@Test
	public void op0PalletCheckAnswersTheRefusal() {
		// Operation 0 answers null for an unknown pallet, returns (not throws) an
		// IllegalArgumentException for a pallet already stocked, and an exception naming job 90001
		// for a pallet with an open inbound job.
		assertNull(ok(0, "FREE0"));
		assertTrue(ok(0, "T0101") instanceof IllegalArgumentException);
		rk(90001, "P0", null, 0);
		assertTrue(((Exception) ok(0, "P0")).getMessage().contains("90001"));
	}

	@Test
	public void op1OutboundStartAnswersThePalletInformation() {
		ck(90101, "T0101", 10, 10, 0);
		// On BUSY the job goes to zt 1 and the answer describes the pallet, including its goods
		// S001.L1.
		String info = (String) ok(1, inst(90101, "整盘出库", "ckzl", Instruction.BUSY));
		assertTrue(info, info.contains("T0101") && info.contains("S001.L1"));
		assertEquals("1", q("SELECT zt FROM ckzl WHERE zlbh=90101"));
	}

	/** needs p_finishInstruction (stock-administration schema) */
	@Test
	public void op1FinishedPostsTheInstruction() {
		ck(90102, "T0113", 10, 10, 1);
		// FINISHED moves the job from zt 1 to 2.
		ok(1, inst(90102, "整盘出库", "ckzl", Instruction.FINISHED));
		assertEquals("2", q("SELECT zt FROM ckzl WHERE zlbh=90102"));
	}

	@Test
	public void op1FullInAndFinishedPalletizingRecord() {
		rk(90103, "P1F", "S011001", 1);
		Instruction i = inst(90103, "入库", "cprkzl", Instruction.FULL_IN);
		i.setTo(new StockCell("S011001"));
		// FULL_IN sets the inbound job to zt 3 and counts one pallet on the target slot.
		ok(1, i);
		assertEquals("3", q("SELECT zt FROM cprkzl WHERE zlbh=90103"));
		assertEquals("1", q("SELECT 托盘个数 FROM kwjbxx WHERE kwbh='S011001'"));

		// A BoxInfo row finished at S011101 with carrier B1 creates 5 units of stock on that slot
		// and pallet and sets the box row to zt 2.
		x("INSERT INTO BoxInfo(zlbh,tpbh,cpbh,lpxx,sl)VALUES(90104,'B1','S001','L1',5)");
		i = inst(90104, "入库", "BoxInfo", Instruction.FINISHED);
		i.setTo(new StockCell("S011101"));
		i.setCarrier("B1");
		ok(1, i);
		assertEquals(5, n("SELECT sl FROM cpkcxx WHERE kwbh='S011101' AND tpbh='B1'"), 0);
		assertEquals(5, n("SELECT zsl FROM kwjbxx WHERE kwbh='S011101' AND tpbh='B1' AND 托盘个数=1"), 0);
		assertEquals("2", q("SELECT zt FROM BoxInfo WHERE zlbh=90104"));
	}

	@Test
	public void op32StackerPutDown() {
		// The source slot is given one pallet first so the put-down has one to take; afterwards
		// the source holds 0 with 90320 as last take, and the target holds T32 with 90320 as last
		// put.
		x("UPDATE kwjbxx SET 托盘个数=1 WHERE kwbh='S010701'");
		Instruction i = inst(90320, "转库", null, Instruction.FINISHED);
		i.setFrom(new StockCell("S010701"));
		i.setTo(new StockCell("S010801"));
		i.setCarrier("T32");
		ok(32, i);
		assertEquals("0", q("SELECT 托盘个数 FROM kwjbxx WHERE kwbh='S010701' AND 最近取托盘指令号=90320"));
		assertEquals("T32", q("SELECT tpbh FROM kwjbxx WHERE kwbh='S010801' AND 托盘个数=1 AND 最近放托盘指令号=90320"));
	}

	@Test
	public void op2SendsTheInstructionAndMarksTheJobBusy() {
		ck(90201, "T0102", 8, 8, 0);
		Instruction i = inst(90201, "整盘出库", null, Instruction.READY);
		i.setFrom(new StockCell("S010201"));
		i.setCarrier("T0102");
		i.setProducer("P1");
		// The facade carries the instruction, table ckzl, columns zt and zlbh, "01" and the job
		// number; the answer is that number and the job turns busy with the producer stored as
		// tpcrk.
		assertEquals(90201, ok(2, new InstructionFacade(i, "ckzl", "zt", "zlbh", "01", 90201)));
		assertEquals("P1", q("SELECT tpcrk FROM ckzl WHERE zlbh=90201 AND zt=1"));

		i = inst(90202, "整盘出库", null, Instruction.READY);
		i.setFrom(new StockCell("SV0001"));
		// An unknown source slot is refused with its code in the message.
		assertTrue(fail(2, new InstructionFacade(i, "ckzl", "zt", "zlbh", "01", 90202)).contains("SV0001"));
	}

	@Test
	public void op1000SendsAnAction() {
		Instruction i = inst(90210, "转库", null, Instruction.READY);
		// Operation 1000 needs no table; it answers the number and writes one zc_czrz row keyed by
		// it.
		assertEquals(90210, ok(1000, new InstructionFacade(i, null, null, null, null, null)));
		assertEquals("1", q("SELECT COUNT(*) FROM zc_czrz WHERE gjz='90210'"));
	}

	@Test
	public void op3SlotStatesOfOneLine() {
		// Operation 3 returns one [slot, pallet, count] row per slot of line "01", 14 of them in
		// this rack.
		List<List<String>> rows = (List<List<String>>) ok(3, "01");
		assertEquals(14, rows.size());
		assertTrue(rows.contains(Arrays.asList("S010101", "T0101", "1")));
	}

	@Test
	public void op33WhereIsAPallet() {
		// The answer names the slot for a stocked pallet and the goods for a pallet with only a
		// pending inbound job.
		assertTrue(((String) ok(33, "T0101")).contains("S010101"));
		rk(90331, "P33", null, 0);
		assertTrue(((String) ok(33, "P33")).contains("S001.L1"));
	}

	@Test
	public void op16AllocatesASlotForTheInboundJob() {
		rk(90161, "P16", null, 0);
		// Argument is {device, pallet, 0, 0, null}; the answer carries the chosen slot, also
		// written to the job row, and a footprint naming cprkzl.
		Instruction r = (Instruction) ok(16, new Object[] { "P1", "P16", 0, 0, null });
		assertTrue(r.getTo().getKwbh().startsWith("S01"));
		assertEquals(r.getTo().getKwbh(), q("SELECT kwbh FROM cprkzl WHERE zlbh=90161"));
		assertEquals("cprkzl", ((String[]) r.getFootprint())[1]);

		rk(0, "P16Z", null, 0); // a pallet grouped without an instruction gets its job record now
		// The server numbers the job itself, so the lookup uses r.getNo() rather than 0.
		r = (Instruction) ok(16, new Object[] { "P1", "P16Z", 0, 0, null });
		assertEquals(r.getTo().getKwbh(), q("SELECT kwbh FROM cprkzl WHERE zlbh=? AND tpbh='P16Z'", r.getNo()));

		rk(90162, "P16B", null, 0); // without the goods height no slot yet
		assertNull(((Instruction) ok(16, new Object[] { "P1", "P16B" })).getTo());
	}

	@Test
	public void op16DoubleDeepFillsTheDeepSlotAndKeepsGoodsApart() {
		// S030101 is in front of S020101 holding other goods; S030201 is chosen, its empty deep slot taken
		rk(90163, "P16D", null, 0);
		// The expected target is the deep slot behind S030201.
		Instruction r = (Instruction) ok(16, new Object[] { "P2", "P16D", 0, 0, null });
		assertEquals("S020201", r.getTo().getKwbh());
	}

	@Test
	public void op16PalletTakenOutReturnsToItsSlotWhenConfigured() {
		// With the pallet's own slot showing 0 pallets, allocation first gives null; with
		// lckz_tprk_smkw at 1 the pallet goes back to S011401 and a job for its 10 units is
		// written.
		x("UPDATE kwjbxx SET 托盘个数=0 WHERE kwbh='S011401'");
		Object[] arg = { "P1", "T0114", 0, 0, null };
		assertNull(ok(16, arg));
		x("UPDATE zc_config SET pzz='1' WHERE pzmc='lckz_tprk_smkw'");
		Instruction r = (Instruction) ok(16, arg);
		x("UPDATE zc_config SET pzz='0' WHERE pzmc='lckz_tprk_smkw'");
		assertEquals("S011401", r.getTo().getKwbh());
		assertEquals("10", q("SELECT ROUND(sl,0) FROM cprkzl WHERE zlbh=? AND tpbh='T0114' AND kwbh='S011401'", r.getNo()));
	}

	@Test
	public void op35OutboundPalletGoesBackIn() {
		// A finished outbound job (zt 2) for pallet P35 with 4 units; operation 35 takes a device
		// code and the cached instruction carrying that pallet, and answers an inbound instruction
		// whose slot is stored in a new cprkzl row for the 4 units.
		x("INSERT INTO ckzl(zlbh,ckmc,kwbh,tpbh,cpbh,lpxx,sl,ykcs,zt)VALUES(90351,'01','S010601','P35','S001','L1',4,4,2)");
		Instruction cached = new Instruction(90352);
		cached.setCarrier("P35");
		Instruction r = (Instruction) ok(35, new Object[] { "R35", cached });
		assertTrue(r.getTo().getKwbh().startsWith("S01"));
		assertEquals(r.getTo().getKwbh(), q("SELECT kwbh FROM cprkzl WHERE tpbh='P35' AND zlzt='0' AND sl=4"));
	}

	@Test
	public void op36RegistersAPalletAtASortingDevice() {
		x("INSERT INTO sc_cells(tpbh,isBinding,runStatus)VALUES('C36','Y','完成')");
		// A bound pallet in state 完成 registered at S36 answers "1.S010401", flips isBinding to N
		// and records S36 as zjsmwz; an unknown pallet is refused.
		assertEquals("1.S010401", ok(36, new Object[] { "C36", "S36" }));
		assertEquals("S36", q("SELECT zjsmwz FROM sc_cells WHERE tpbh='C36' AND isBinding='N'"));
		assertTrue(fail(36, new Object[] { "C36X", "UD09A" }).contains("未找到绑定电池记录"));
		// a sorting device answers the state of the pallet's batteries
		x("INSERT INTO sc_cells(tpbh,isBinding,runStatus,dczt)VALUES('C36U','Y','待分选','OK')");
		assertEquals("OK", ok(36, new Object[] { "C36U", "UD09A" }));
	}

	@Test
	public void op38PalletArrivedAtADevice() {
		x("INSERT INTO sc_cells(tpbh,isBinding,runStatus)VALUES('C38','Y','待分选')");
		// Arrival writes the pallet into sbcs3 of the device's status row and the device into
		// zjsmwz of the pallet's row.
		ok(38, new Object[] { "S38", "C38" });
		assertEquals("C38", q("SELECT sbcs3 FROM wxzd_sbztxx WHERE sbid='S38'"));
		assertEquals("S38", q("SELECT zjsmwz FROM sc_cells WHERE tpbh='C38'"));
	}

	/**
	 * Arguments for operation 21 on stacker "3"; the third element lists instruction numbers to
	 * skip and the fourth lists quoted slot codes to skip.
	 */
	static final Object[] STACKER3 = { "3", null, null, null };

	@Test
	public void op21NextOutboundJobOfAStacker() {
		ck(92102, "T0503", 3, 3, 0);
		// Each exclusion in the next two calls alone hides the only job; the job is set to zt 2
		// before the assertions so later tests never receive it.
		Instruction r = (Instruction) ok(21, STACKER3);
		assertNull(ok(21, new Object[] { "3", null, "92102", null })); // excluded instructions
		assertNull(ok(21, new Object[] { "3", null, null, "'S050301'" })); // excluded slots
		x("UPDATE ckzl SET zt=2 WHERE zlbh=92102");
		assertEquals(92102, r.getNo());
		assertEquals("整盘出库", r.getType());
		assertEquals("S050301", r.getFrom().getKwbh());
		assertEquals("ckzl", ((String[]) r.getFootprint())[1]);
	}

	@Test
	public void op21DeepSlotsFirstAndTransfersWhenConfigured() {
		// the deep-slot pallet goes to its empty shallow slot first, and the job follows it
		ck(92103, "T0401", 10, 10, 0);
		// T0401 sits in a deep slot behind free S050101, so the answer is a 转库 transfer to S050101
		// and the outbound job row follows to that slot; both are closed at once.
		Instruction r = (Instruction) ok(21, STACKER3);
		x("UPDATE cpZkzl SET zt=2 WHERE zlbh=?", r.getNo());
		x("UPDATE ckzl SET zt=2 WHERE zlbh=92103 AND kwbh='S050101'");
		assertEquals("转库", r.getType());
		assertEquals("S050101", r.getTo().getKwbh());

		// a pallet in the shallow slot is moved out of the way first
		ck(92104, "T0402", 5, 5, 0);
		// Now T0402's shallow neighbour S050201 holds T0502, which is moved first, to the slot
		// recorded as zrkw of that transfer.
		r = (Instruction) ok(21, STACKER3);
		x("UPDATE ckzl SET zt=2 WHERE zlbh=92104");
		assertEquals("T0502", r.getCarrier());
		assertEquals("S050201", r.getFrom().getKwbh());
		assertEquals(r.getTo().getKwbh(), q("SELECT zrkw FROM cpZkzl WHERE zlbh=? AND zckw='S050201'", r.getNo()));

		// that transfer waits until 自动扫描执行转库指令 is 1
		assertNull(ok(21, STACKER3));
		x("UPDATE zc_config SET pzz='1' WHERE pzmc='自动扫描执行转库指令'");
		// The pending transfer comes back with the same number once the flag is 1.
		Instruction t = (Instruction) ok(21, STACKER3);
		x("UPDATE zc_config SET pzz='0' WHERE pzmc='自动扫描执行转库指令'");
		x("UPDATE cpZkzl SET zt=2 WHERE zlbh=?", r.getNo());
		assertEquals(r.getNo(), t.getNo());
	}

	@Test
	public void op22TellsTheErpAPalletIsLeaving() {
		ok(22, new Object[] { "T22", "1" });
		ok(22, new Object[] { "T22", "0" });
		// Two calls for T22, "1" then "0", must leave one row; HAVING COUNT(*)=1 yields no row if
		// there were two, so the comparison with "3" fails.
		assertEquals("3", q("SELECT MAX(托盘标识) FROM t_i_出库托盘信息表 WHERE 托盘号='T22' HAVING COUNT(*)=1"));
	}

	@Test
	public void op23EmptyPalletInbound() {
		// Arguments are pallet count, device and pallet; the answer targets S060101 with the count
		// in emptySalvers and writes a qtzl job whose czr is 设备 followed by the device.
		Instruction r = (Instruction) ok(23, new Object[] { 2, "P4", "E23" });
		assertEquals("S060101", r.getTo().getKwbh());
		assertEquals(2, r.emptySalvers);
		assertEquals("S060101", q("SELECT kwbh FROM qtzl WHERE zlbh=? AND lx=1 AND tpbh='E23' AND czr='设备P4'", r.getNo()));

		// A pallet already stocked is refused with its slot in the message.
		assertTrue(fail(23, new Object[] { 1, "P4", "T0101" }).contains("S010101"));
		// a stored statement without the warehouse parameter
		x("DELETE qtzl WHERE zlbh=?", r.getNo());
		String stored = q("SELECT yjnr FROM zc_statement WHERE yjmc='可入空托盘库位的提取语句（自动）'");
		// The stored slot query is rewritten with the warehouse fixed to '01', so it takes no
		// parameter, and restored right after the call; allocation still finds S060101.
		x("UPDATE zc_statement SET yjnr=? WHERE yjmc='可入空托盘库位的提取语句（自动）'", stored.replace("ckmc=?", "ckmc='01'"));
		r = (Instruction) ok(23, new Object[] { 1, "P4", "E23B" });
		x("UPDATE zc_statement SET yjnr=? WHERE yjmc='可入空托盘库位的提取语句（自动）'", stored);
		assertEquals("S060101", q("SELECT kwbh FROM qtzl WHERE zlbh=? AND tpbh='E23B'", r.getNo()));
		// An unknown device is refused with its code in the message.
		assertTrue(fail(23, new Object[] { 1, "NODEV", null }).contains("NODEV"));
	}

	/** needs v_kctp (stock-administration schema) */
	@Test
	public void op24EmptyPalletOutbound() {
		// Arguments are a quoted list, a number and the device; the answer takes 3 empty pallets
		// E0602 from S060201, and asking again returns the same instruction number rather than a
		// second one.
		Instruction r = (Instruction) ok(24, new Object[] { "'4'", 10, "P4" });
		assertEquals("S060201", r.getFrom().getKwbh());
		assertEquals(3, r.emptySalvers);
		assertEquals("E0602", q("SELECT tpbh FROM qtzl WHERE zlbh=? AND lx=0 AND czr='设备P4'", r.getNo()));
		assertEquals(r.getNo(), ((Instruction) ok(24, new Object[] { "'4'", 10, "P4" })).getNo());
	}

	@Test
	public void op28PickConfirmedAnswersWhetherGoodsRemain() {
		ck(92801, "T0112", 4, 10, 1);
		// Confirming 4 of 10 leaves 6 and answers TRUE; confirming the last 6 answers FALSE,
		// removes the stock record and clears the pallet from the slot.
		assertEquals(Boolean.TRUE, ok(28, 92801));
		assertEquals(6, n("SELECT sl FROM cpkcxx WHERE tpbh='T0112'"), 0);
		assertEquals(6, n("SELECT zsl FROM kwjbxx WHERE kwbh='S011201'"), 0);
		assertEquals("2", q("SELECT zt FROM ckzl WHERE zlbh=92801"));

		ck(92802, "T0112", 6, 6, 1);
		assertEquals(Boolean.FALSE, ok(28, 92802));
		assertEquals("0", q("SELECT COUNT(*) FROM cpkcxx WHERE tpbh='T0112'"));
		assertEquals("", q("SELECT tpbh FROM kwjbxx WHERE kwbh='S011201' AND zsl=0"));
	}

	@Test
	public void op29SlotsToMoveInto() {
		// Candidates for S020101 come back as S020201 then S020301; a quoted list as second
		// element excludes slots.
		assertArrayEquals(new String[] { "S020201", "S020301" }, (String[]) ok(29, "S020101"));
		assertFalse(Arrays.asList((String[]) ok(29, new Object[] { "S020101", "'S020201'" })).contains("S020201"));
	}

	@Test
	public void op30WholePalletTransfer() {
		Instruction trigger = inst(93001, "整盘出库", null, Instruction.READY);
		// The transfer takes T0103 from S010301, locks both slots with the new number and carries
		// goods S002 in its detail.
		Instruction r = (Instruction) ok(30, new Object[] { trigger, "S010301", "S010901" });
		assertEquals("T0103", r.getCarrier());
		assertEquals("2", q("SELECT COUNT(*) FROM kwjbxx WHERE kwbh IN('S010301','S010901') AND sfsd=?", r.getNo()));
		assertEquals("S002", q("SELECT m.cpbh FROM cpZkzl z JOIN cpZkzlMx m ON z.zlbh=m.zlbh WHERE z.zlbh=? AND z.zrkw='S010901'", r.getNo()));

		// without a triggering instruction, done by the given operator
		r = (Instruction) ok(30, new Object[] { null, "S020101", "S030101", "P2" });
		assertEquals("T0201", q("SELECT zctp FROM cpZkzl WHERE zlbh=? AND czr='P2' AND bz IS NULL", r.getNo()));
		trigger.setType("拣选回库");
		assertNull(ok(30, new Object[] { trigger, "S010301", "S010901" }));
	}

	@Test
	public void op34DirectOutboundMakesTheDocumentAndItsJobs() {
		Map<String, Object> mx = new HashMap<>();
		mx.put("jlh", Integer.valueOf(q("SELECT jlh FROM cpkcxx WHERE tpbh='T0102'")));
		mx.put("ckmc", "01");
		mx.put("kwbh", "S010201");
		mx.put("tpbh", "T0102");
		mx.put("sl", 3);
		Map<String, Object> doc = new HashMap<>();
		doc.put("mx", new java.util.ArrayList<>(Arrays.asList(mx)));
		doc.put("tpcrk", "P1");
		doc.put("cklx", "2001");
		// The line takes 3 units from T0102 through a new document whose number starts with CK.
		ok(34, doc);
		String zlbh = q("SELECT zlbh FROM ckzl WHERE tpbh='T0102' AND sl=3 AND ykcs=8 AND pzbh LIKE 'CK%'");
		// The job number becomes the slot's sfsd lock, and the document line shows shsl 3 with
		// admin as user.
		assertEquals(zlbh, q("SELECT sfsd FROM kwjbxx WHERE kwbh='S010201'"));
		assertEquals("3", q("SELECT d.shsl FROM ckd c JOIN ckdmx d ON c.ckdh=d.ckdh JOIN ckzl z ON z.pzbh=c.ckdh WHERE z.zlbh=? AND c.yhm='admin'", zlbh));

		mx.put("sl", 9);
		doc.put("mx", new java.util.ArrayList<>(Arrays.asList(mx)));
		// Asking for 9 on a pallet whose job showed ykcs 8 is refused with a quantity message.
		assertTrue(fail(34, doc).contains("出库数量"));

		// a stack of empty pallets (no stock record) becomes an empty-pallet outbound instruction
		mx.put("jlh", 0);
		mx.put("kwbh", "S060301");
		mx.put("sl", 2);
		doc.put("mx", new java.util.ArrayList<>(Arrays.asList(mx)));
		String docs = q("SELECT COUNT(*) FROM ckd");
		// jlh 0 on S060301 makes a qtzl outbound job for 2 empty pallets E0603 and locks the slot
		// with it; no document is added, and the log keys the job number in brackets with xq
		// [T0102].
		ok(34, doc);
		String no = q("SELECT zlbh FROM qtzl WHERE kwbh='S060301' AND lx=0 AND tpbh='E0603' AND sl=2 AND czr='admin'");
		assertEquals(no, q("SELECT sfsd FROM kwjbxx WHERE kwbh='S060301'"));
		assertEquals(docs, q("SELECT COUNT(*) FROM ckd"));
		assertEquals("[" + no + "]", q("SELECT gjz FROM zc_czrz WHERE bm='qtzl' AND cz='托盘出库' AND xq='[T0102]'"));
	}
}
