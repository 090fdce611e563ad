/*
 * Java bodies of inbound stored procedures, running SQL through ProcedureSql on the caller's
 * connection so every change joins the caller's transaction. arrangeInboundSlots creates inbound
 * jobs (cprkzl) for receipt lines that are not fully arranged. Those jobs are finished by
 * StockAdminProcedures.p_finishInstruction, and only then can finishRkd audit the receipt;
 * cancelling an audit reverses the stock it posted. Job status zt is 0 for new and 2 for finished;
 * receipt status zt is 0 for unaudited and 1 for audited.
 */
package com.ralvolor.wms.server;

import static com.ralvolor.wms.server.ProcedureSql.*;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import com.ralvolor.wms.util.ServerUtil;
import com.solrinix.util.SerialNumber;

/**
 * 入库的存储过程（H2 别名，见 schema/inbound.sql），在调用方的事务中执行：
 * p_自动安排入库库位、p_finishRkd、p_deleteCprkd、p_cprk_ckap。
 */
public final class InboundProcedures {

	private InboundProcedures() {
	}

	/** 未安排完的入库明细各安排一个空闲库位，生成入库作业（cprkzl，zt=0） */
	public static void arrangeInboundSlots(Connection c, String table, String ysdh) throws SQLException {
		// Only the cprkd table is supported; any other name fails before a query runs.
		if (!"cprkd".equalsIgnoreCase(table)) {
			throw new SQLException("不支持为 " + table + " 安排入库库位");
		}
		Object ck = field(c, "SELECT ckbh FROM cprkd WHERE ysdh=?", ysdh);
		// SQL fragment used twice below: the quantity already given to jobs for detail line a, or
		// 0 when there are none.
		String arranged = "ISNULL((SELECT SUM(z.sl) FROM cprkzl z WHERE z.mxbh=a.mxbh),0)";
		// Example: a line with rksl 100 and jobs totalling 60 returns a remaining 40; fully
		// arranged lines are excluded by the WHERE clause.
		List<Object[]> lines = rows(c, "SELECT a.mxbh,a.cpbh,a.lpxx,a.rksl-" + arranged
				+ " FROM cprkdmx a WHERE a.ysdh=? AND a.rksl>" + arranged + " ORDER BY a.mxbh", ysdh);
		if (lines.isEmpty()) {
			return;
		}
		// Reserves one instruction number per line up front, from the same sequence that
		// nextInstNo uses.
		String[] zlbh = SerialNumber.getMultiSerialNumber(ServerUtil.INST_SEQUENCE, lines.size());
		for (int i = 0; i < lines.size(); i++) {
			Object[] line = lines.get(i);
			// Picks the first free slot by storeDist then slot code. The newly inserted job has zt
			// 0, so on the next pass the NOT EXISTS clause excludes this slot, and each line gets
			// a different slot.
			List<Object[]> slot = rows(c, "SELECT TOP 1 kwbh,zsl,tpbh FROM kwjbxx r WHERE ckmc=? AND sfsd=0 AND sfyx=1"
					+ " AND xnkw=0 AND zsl=0 AND zlzt IS NULL AND NOT EXISTS(SELECT 2 FROM cprkzl z"
					+ " WHERE z.kwbh=r.kwbh AND z.zt<>2) ORDER BY storeDist,kwbh", ck);
			if (slot.isEmpty()) {
				throw new SQLException("仓库 " + ck + " 没有可安排的入库库位");
			}
			// jlh is computed as the current maximum plus one inside the insert, and the line's
			// whole remaining quantity goes into a single job.
			update(c, "INSERT INTO cprkzl(jlh,zlbh,ckmc,kwbh,ykcs,tpbh,sl,pzbh,mxbh,cpbh,lpxx,zt)"
					+ " SELECT ISNULL(MAX(jlh),0)+1,?,?,?,?,?,?,?,?,?,?,0 FROM cprkzl", Integer.valueOf(zlbh[i]), ck,
					slot.get(0)[0], slot.get(0)[1], slot.get(0)[2], line[3], ysdh, line[0], line[1], line[2]);
		}
	}

	/**
	 * 审核（1）或取消审核（-1）入库单：入库作业须已完成；未经入库作业上架的明细数量记入该仓库的库存（不分库位），
	 * 取消审核时冲回；生产入库（10）的批次记上入库单号；ERP 接口方式为 2、3 时写 ERP 凭证（t_i_wms凭证）。
	 */
	public static void finishRkd(Connection c, String ysdh, Integer flag) throws SQLException {
		Object[] doc = row(c, "SELECT zt,lx,ckbh FROM cprkd WHERE ysdh=?", ysdh);
		if (doc == null) {
			throw new SQLException("入库单 " + ysdh + " 不存在");
		}
		int zt = ((Number) doc[0]).intValue();
		Object lx = doc[1], ck = doc[2];
		boolean audit = flag.intValue() == 1;
		// Audit (flag 1) requires status 0; every other flag value is treated as a cancel and
		// requires status 1.
		if (audit ? zt != 0 : zt != 1) {
			throw new SQLException("入库单 " + ysdh + (audit ? " 不是未审核状态" : " 不是已审核状态"));
		}
		// Audit and cancel both require every job of the receipt to be finished.
		if (count(c, "SELECT COUNT(*) FROM cprkzl WHERE pzbh=? AND zt<>2", ysdh) > 0) {
			throw new SQLException("入库单 " + ysdh + " 还有未完成的入库作业");
		}
		// Column 2 is the quantity not placed by finished jobs; for example, rksl 100 with 70
		// placed leaves 30 for the slot-less stock row.
		List<Object[]> lines = rows(c, "SELECT a.cpbh,a.lpxx,a.rksl-ISNULL((SELECT SUM(z.sl) FROM cprkzl z"
				+ " WHERE z.mxbh=a.mxbh AND z.zt=2),0),p.cpmc,p.cpgg1,p.cpgg2,p.cpgg3,p.jldw,p.jzl"
				+ " FROM cprkdmx a LEFT JOIN cpxx p ON p.cpbh=a.cpbh WHERE a.ysdh=?", ysdh);
		// Selects the slot-less stock row for one warehouse, product and batch, treating a NULL
		// batch and an empty batch as equal.
		String stock = " WHERE ckmc=? AND kwbh IS NULL AND cpbh=? AND ISNULL(lpxx,'')=ISNULL(?,'')";
		for (Object[] line : lines) {
			BigDecimal sl = new BigDecimal(line[2].toString());
			if (sl.signum() <= 0) {
				continue;
			}
			// have is null when no row matches, because SUM over no rows yields NULL.
			Object have = field(c, "SELECT SUM(sl) FROM cpkcxx" + stock, ck, line[0], line[1]);
			if (audit && have == null) {
				update(c, "INSERT INTO cpkcxx(ckmc,cpbh,lpxx,sl,cpmc,cpgg1,cpgg2,cpgg3,jldw,jzl)VALUES(?,?,?,?,?,?,?,?,?,?)",
						ck, line[0], line[1], sl, line[3], line[4], line[5], line[6], line[7], line[8]);
			} else if (audit || have != null && ((BigDecimal) have).compareTo(sl) >= 0) {
				update(c, "UPDATE cpkcxx SET sl=sl+?" + stock, audit ? sl : sl.negate(), ck, line[0], line[1]);
			} else {
				throw new SQLException("产品 " + line[0] + " 的库存不足，不能取消审核入库单 " + ysdh);
			}
		}
		// Removes slot-less rows of this warehouse that a cancel has brought down to zero.
		update(c, "DELETE FROM cpkcxx WHERE ckmc=? AND kwbh IS NULL AND sl=0", ck);
		if ("10".equals(lx)) {
			if (audit) {
				// Audit tags only batches whose rkdh is still empty; cancel clears every batch
				// tagged with this receipt.
				update(c, "UPDATE phxx SET rkdh=? WHERE scrkTzdh=? AND rkdh IS NULL", ysdh, ysdh);
			} else {
				update(c, "UPDATE phxx SET rkdh=NULL WHERE rkdh=?", ysdh);
			}
		}
		Object mode = field(c, "SELECT pzz FROM zc_config WHERE pzmc='ERP_inteface_mode'");
		if (audit && ("2".equals(mode) || "3".equals(mode))) {
			// The ERP voucher carries the full rksl of every detail line, not just the slot-less
			// part.
			update(c, "INSERT INTO t_i_wms凭证(djlx,djh,mxbh,cpbh,lpxx,sl,ckbh,rq) SELECT 'rkd',ysdh,mxbh,cpbh,lpxx,rksl,?,"
					+ "getdate() FROM cprkdmx WHERE ysdh=?", ck, ysdh);
		}
		// The status changes last, so any earlier failure leaves the receipt in its previous
		// state.
		update(c, "UPDATE cprkd SET zt=? WHERE ysdh=?", Integer.valueOf(audit ? 1 : 0), ysdh);
	}

	/** 删除未审核、没有已完成入库作业的入库单：其未完成作业、明细与单据 */
	public static void deleteCprkd(Connection c, String ysdh) throws SQLException {
		Object zt = field(c, "SELECT zt FROM cprkd WHERE ysdh=?", ysdh);
		if (zt == null) {
			throw new SQLException("入库单 " + ysdh + " 不存在");
		} else if (((Number) zt).intValue() != 0) {
			throw new SQLException("入库单 " + ysdh + " 已审核，不能删除");
		} else if (count(c, "SELECT COUNT(*) FROM cprkzl WHERE pzbh=? AND zt=2", ysdh) > 0) {
			throw new SQLException("入库单 " + ysdh + " 已有完成的入库作业，不能删除");
		}
		// Jobs and details are deleted before the header row they refer to.
		update(c, "DELETE FROM cprkzl WHERE pzbh=?", ysdh);
		update(c, "DELETE FROM cprkdmx WHERE ysdh=?", ysdh);
		update(c, "DELETE FROM cprkd WHERE ysdh=?", ysdh);
	}

	/**
	 * 为入库记录安排出库：找未审核出库单中尚未安排完的同产品明细，按入库记录的库位与托盘生成出库作业（ckzl），
	 * 库位空闲时锁定给该作业
	 */
	public static void cprkCkap(Connection c, String pzbh, String mxbh, String jlh) throws SQLException {
		// Matches the job by jlh, treating NULL and empty pzbh and mxbh alike; column 6 is the
		// slot quantity before the job plus the job quantity.
		List<Object[]> rk = rows(c, "SELECT ckmc,kwbh,tpbh,cpbh,lpxx,sl,ISNULL(ykcs,0)+sl FROM cprkzl WHERE jlh=?"
				+ " AND ISNULL(pzbh,'')=ISNULL(?,'') AND ISNULL(CAST(mxbh AS VARCHAR),'')=ISNULL(?,'')", jlh, pzbh, mxbh);
		if (rk.isEmpty()) {
			throw new SQLException("入库记录 " + jlh + " 不存在");
		}
		Object[] r = rk.get(0);
		String arranged = "ISNULL((SELECT SUM(z.sl) FROM ckzl z WHERE z.pzbh=d.ckdh AND z.cpbh=m.cpbh),0)";
		// Chooses the lowest-numbered unaudited outbound order that still needs this product with
		// the same batch or no batch.
		List<Object[]> need = rows(c, "SELECT TOP 1 d.ckdh,m.shsl-" + arranged + " FROM ckd d JOIN ckdmx m ON m.ckdh=d.ckdh"
				+ " WHERE d.zt=0 AND m.cpbh=? AND (m.lpxx IS NULL OR m.lpxx=?) AND m.shsl>" + arranged
				+ " ORDER BY d.ckdh", r[3], r[4]);
		if (need.isEmpty()) {
			throw new SQLException("没有待安排出库的产品 " + r[3]);
		}
		// Ships the smaller of the job quantity and the remaining need; for example, job 50
		// against need 30 gives 30.
		BigDecimal sl = ((BigDecimal) r[5]).min(new BigDecimal(need.get(0)[1].toString()));
		Integer zlbh = nextInstNo();
		update(c, "INSERT INTO ckzl(zlbh,pzbh,ckmc,kwbh,tpbh,cpbh,lpxx,sl,ykcs,zt)VALUES(?,?,?,?,?,?,?,?,?,0)", zlbh,
				need.get(0)[0], r[0], r[1], r[2], r[3], r[4], sl, r[6]);
		// Locks the slot with the instruction number, but only if it is currently unlocked
		// (sfsd=0).
		update(c, "UPDATE kwjbxx SET sfsd=? WHERE kwbh=? AND sfsd=0", zlbh, r[1]);
	}
}
