/*
 * Java bodies of stock stored procedures and one table function, running on the caller's
 * connection through ProcedureSql. The direct outbound procedures create qtzl or ckzl instruction
 * rows and lock the slot by storing the instruction number in sfsd. p_出库确认 later deducts the stock
 * and completes a ckzl instruction. transfer writes a cpZkzl header and a snapshot of the source
 * stock and locks both slots. Box records become stock rows, and TF_出入库托盘信息 summarises one
 * outbound instruction as a one-row result.
 */
package com.ralvolor.wms.server;

import static com.ralvolor.wms.server.ProcedureSql.*;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import org.h2.tools.SimpleResultSet;

import com.solrinix.util.SerialNumber;

/**
 * 库存操作的存储过程与表函数（H2 别名，见 schema/stock.sql）：托盘直接出库、出库确认、整托盘转库、
 * 深货位出库托盘转入浅货位、码垛记录转入库存、出入库托盘信息。指令编号与 ServerUtil.nextInstNo 同源。
 */
public final class StockProcedures {

	private StockProcedures() {
	}

	/** 空托盘直接出库：生成空托盘出库指令（qtzl，lx=0）并锁定库位 */
	public static void p_托盘直接出库(Connection con, String user, Integer zlbh, Integer jlh, BigDecimal sl, Integer lx,
			String ckmc, String kwbh, String tpcrk, String bz) throws SQLException {
		Object[] kw = row(con, "SELECT tpbh,zsl,sfsd FROM kwjbxx WHERE kwbh=?", kwbh);
		if (kw == null)
			throw new SQLException("库位 " + kwbh + " 不存在");
		// A non-zero sfsd means another instruction has locked the slot.
		if (((Number) kw[2]).intValue() != 0)
			throw new SQLException("库位 " + kwbh + " 已锁定");
		// ykcs records the slot quantity before the pallet leaves.
		update(con, "INSERT INTO qtzl(zlbh,lx,ckdm,kwbh,tpbh,sl,ykcs,czr)VALUES(?,?,?,?,?,?,?,?)", zlbh, lx, ckmc, kwbh,
				kw[0], sl, kw[1], user);
		update(con, "UPDATE kwjbxx SET sfsd=?,suolx='0' WHERE kwbh=?", zlbh, kwbh);
	}

	/**
	 * 库存托盘直接出库：出库单 ckdh 不存在时新建，库存记录 jlh 的数量 sl 记入出库单明细，并加入该托盘的出库指令（ckzl，
	 * 同一出库单同一库位共用一个指令编号），锁定库位。jlh 为 0（空托盘，没有库存记录）时只建出库单。
	 */
	public static void p_托盘直接出库(Connection con, String user, String ckdh, Integer jlh, BigDecimal sl, String cklx,
			String ckmc, String kwbh, String tpcrk, String bz, String zlx, String zl, String shdw, String khbh)
			throws SQLException {
		// Creates the order header, stamped with the current time, only on first use of ckdh.
		if (row(con, "SELECT 2 FROM ckd WHERE ckdh=?", ckdh) == null)
			update(con, "INSERT INTO ckd(ckdh,cklx,zlx,zl,shdw,khbh,bz,yhm,rq)VALUES(?,?,?,?,?,?,?,?,CURRENT_TIMESTAMP)",
					ckdh, cklx, zlx, zl, shdw, khbh, bz, user);
		// A jlh of null or 0 only makes sure the header exists.
		if (jlh == null || jlh.intValue() == 0)
			return;
		Object[] kc = row(con, "SELECT cpbh,lpxx,tpbh,kwbh,sl FROM cpkcxx WHERE jlh=?", jlh);
		if (kc == null)
			throw new SQLException("库存记录 " + jlh + " 不存在");
		// Example: stock 10 allows 0 < sl <= 10, so sl 12 or 0 is rejected.
		if (sl == null || sl.signum() <= 0 || sl.compareTo((BigDecimal) kc[4]) > 0)
			throw new SQLException("出库数量 " + sl + " 须大于0且不超过库存数量 " + kc[4]);
		Object[] kw = row(con, "SELECT zsl,sfsd FROM kwjbxx WHERE kwbh=?", kc[3]);
		// Reuses an open instruction for the same order and slot, so several records on one pallet
		// share one number and the slot is locked only once.
		Object[] zl0 = row(con, "SELECT zlbh FROM ckzl WHERE pzbh=? AND kwbh=? AND zt=0", ckdh, kc[3]);
		Object zlbh;
		if (zl0 != null) {
			zlbh = zl0[0];
		} else {
			if (((Number) kw[1]).intValue() != 0)
				throw new SQLException("库位 " + kc[3] + " 已被锁定（" + kw[1] + "）");
			zlbh = nextInstNo();
			update(con, "UPDATE kwjbxx SET sfsd=?,suolx='0' WHERE kwbh=?", zlbh, kc[3]);
		}
		// ykcs stores the slot total before shipping.
		update(con, "INSERT INTO ckzl(zlbh,jlh,pzbh,ckmc,kwbh,tpbh,cpbh,lpxx,sl,ykcs,tpcrk,czr)VALUES(?,?,?,?,?,?,?,?,?,?,?,?)",
				zlbh, jlh, ckdh, ckmc, kc[3], kc[2], kc[0], kc[1], sl, kw[0], tpcrk, user);
		// Adds to an existing detail line with the same product and batch, or inserts a new line
		// numbered from the "cpckmxbh" serial when there is none.
		if (update(con, "UPDATE ckdmx SET shsl=shsl+? WHERE ckdh=? AND cpbh=? AND ISNULL(lpxx,'')=ISNULL(?,'')", sl, ckdh,
				kc[0], kc[1]) == 0)
			update(con, "INSERT INTO ckdmx(mxbh,ckdh,cpbh,lpxx,shsl)VALUES(?,?,?,?,?)",
					Integer.valueOf(SerialNumber.getSerialNumber("cpckmxbh")), ckdh, kc[0], kc[1], sl);
	}

	/**
	 * 出库确认：按出库指令 zlbh 扣减库存、库位数量，记入出库单明细的实发数量，指令标示完成。库位上没有剩余时清空托盘号。
	 */
	public static void p_出库确认(Connection con, Integer zlbh, String czr) throws SQLException {
		// Only unfinished rows are read, so calling again after completion finds nothing and
		// returns.
		List<Object[]> rows = rows(con, "SELECT jlh,sl,kwbh,pzbh,cpbh,lpxx FROM ckzl WHERE zlbh=? AND zt!=2", zlbh);
		BigDecimal sum = BigDecimal.ZERO;
		for (Object[] r : rows) {
			update(con, "UPDATE cpkcxx SET sl=sl-? WHERE jlh=?", r[1], r[0]);
			// Removes a record that the deduction has brought to zero or below.
			update(con, "DELETE FROM cpkcxx WHERE jlh=? AND sl<=0", r[0]);
			update(con, "UPDATE ckdmx SET sfsl=sfsl+? WHERE ckdh=? AND cpbh=? AND ISNULL(lpxx,'')=ISNULL(?,'')", r[1], r[3],
					r[4], r[5]);
			sum = sum.add((BigDecimal) r[1]);
		}
		if (rows.isEmpty())
			return;
		// Uses the first row's slot. The CASE sees the old zsl, so for example zsl 10 with sum 10
		// clears the pallet, while sum 4 keeps it.
		update(con, "UPDATE kwjbxx SET zsl=zsl-?,sfsd=0,tpbh=CASE WHEN zsl>? THEN tpbh END WHERE kwbh=?", sum, sum,
				rows.get(0)[2]);
		update(con, "UPDATE ckzl SET zt=2 WHERE zlbh=? AND zt!=2", zlbh);
	}

	/** 生成整托盘转库指令：库位 from 上的托盘转入空库位 to，返回指令编号 */
	public static Integer p_生成整托盘转库指令(Connection con, Integer out, String from, String to, String czr,
			String sourceNo, String remark) throws SQLException {
		return transfer(con, from, to, czr, remark);
	}

	/** 深货位出库托盘先转入其前面的浅货位：生成转库指令，待执行的出库指令 ckzlbh 改从浅货位出库，返回转库指令编号 */
	public static Integer p_将深货位出库托盘转入浅货位(Connection con, Integer out, String ckzlbh, String from, String to,
			String czr, String remark) throws SQLException {
		Integer zlbh = transfer(con, from, to, czr, remark);
		// Redirects only a pending outbound instruction that still points at the source slot.
		update(con, "UPDATE ckzl SET kwbh=? WHERE zlbh=? AND kwbh=? AND zt=0", to, ckzlbh, from);
		return zlbh;
	}

	private static Integer transfer(Connection con, String from, String to, String czr, String remark) throws SQLException {
		// The source slot must hold stock and the target must be empty; otherwise nothing is
		// written.
		Object[] f = row(con, "SELECT ckmc,zsl,tpbh FROM kwjbxx WHERE kwbh=? AND zsl>0", from);
		Object[] t = row(con, "SELECT ckmc,zsl FROM kwjbxx WHERE kwbh=? AND zsl=0", to);
		if (f == null || t == null)
			throw new SQLException("转出库位 " + from + " 无托盘或转入库位 " + to + " 非空库位");
		Integer zlbh = nextInstNo();
		update(con, "INSERT INTO cpZkzl(zlbh,zcck,zckw,zrck,zrkw,zckwkc,zrkwkc,czr,zctp,bz,scsj)VALUES(?,?,?,?,?,?,?,?,?,?,CURRENT_TIMESTAMP)",
				zlbh, f[0], from, t[0], to, f[1], t[1], czr, f[2], remark);
		// Snapshots every stock record on the source slot as transfer detail lines.
		update(con, "INSERT INTO cpZkzlMx(zlbh,jlh,cpbh,lpxx,sl,zlzt) SELECT ?,jlh,cpbh,lpxx,sl,zlzt FROM cpkcxx WHERE kwbh=?",
				zlbh, from);
		// Both slots are locked with the new instruction number until the transfer completes.
		update(con, "UPDATE kwjbxx SET sfsd=?,suolx='0' WHERE kwbh IN(?,?)", zlbh, from, to);
		return zlbh;
	}

	/** 生产码垛记录（BoxInfo）的指令完成：记录转入库位 to 上托盘 tpbh 的库存，库位记为有托盘并解锁 */
	public static void p_transferBoxRecordToInventory(Connection con, Integer zlbh, String to, String tpbh)
			throws SQLException {
		Object[] kw = row(con, "SELECT ckmc FROM kwjbxx WHERE kwbh=?", to);
		if (kw == null)
			throw new SQLException("码垛记录 " + zlbh + " 的入库库位 " + to + " 不存在");
		Object[] sum = row(con, "SELECT SUM(sl),MAX(tpbh) FROM BoxInfo WHERE zlbh=? AND zt!=2", zlbh);
		// SUM over no unfinished box records is NULL, and then nothing is posted.
		if (sum[0] == null)
			return;
		// A supplied pallet number wins; otherwise the highest pallet number among the box records
		// is used.
		Object tp = tpbh != null ? tpbh : sum[1];
		// Inserts one stock row per unfinished box record, copying product descriptions from cpxx
		// when a match exists.
		update(con, "INSERT INTO cpkcxx(ckmc,kwbh,tpbh,cpbh,cpmc,cpgg1,cpgg2,cpgg3,jldw,jzl,lpxx,sl)"
				+ " SELECT ?,?,?,b.cpbh,p.cpmc,p.cpgg1,p.cpgg2,p.cpgg3,p.jldw,p.jzl,b.lpxx,b.sl"
				+ " FROM BoxInfo b LEFT JOIN cpxx p ON b.cpbh=p.cpbh WHERE b.zlbh=? AND b.zt!=2", kw[0], to, tp, zlbh);
		update(con, "UPDATE kwjbxx SET zsl=zsl+?,tpbh=?,托盘个数=1,sfsd=0,sfwzzl='T' WHERE kwbh=?", sum[0], tp, to);
		update(con, "UPDATE BoxInfo SET zt=2 WHERE zlbh=? AND zt!=2", zlbh);
	}

	/**
	 * 出入库托盘信息（表函数）：出库指令 zlbh 的托盘、库位及物料数量说明，及是否拣选（出库数量少于库位数量或仓库要求托盘拣选时为 '1'）
	 */
	public static ResultSet TF_出入库托盘信息(Connection con, Integer zlbh, String table) throws SQLException {
		SimpleResultSet rs = new SimpleResultSet();
		rs.addColumn("托盘信息", Types.VARCHAR, 1000, 0);
		rs.addColumn("是否拣选", Types.VARCHAR, 1, 0);
		// When H2 asks only for the column list (this special URL), or for a table other than
		// ckzl, an empty result with the columns is returned.
		if ("jdbc:columnlist:connection".equals(con.getMetaData().getURL()) || !"ckzl".equalsIgnoreCase(table))
			return rs;
		List<Object[]> list = rows(con, "SELECT z.tpbh,z.kwbh,z.cpbh,z.lpxx,z.sl,z.ykcs,c.flagTpzx FROM ckzl z"
				+ " LEFT JOIN ckxx c ON z.ckmc=c.dm WHERE z.zlbh=? ORDER BY z.cpbh", zlbh);
		if (list.isEmpty())
			return rs;
		// The pallet and slot are taken from the first row, ordered by product.
		StringBuilder sb = new StringBuilder("托盘 ").append(list.get(0)[0]).append(" 库位 ").append(list.get(0)[1]).append('：');
		BigDecimal sum = BigDecimal.ZERO, ykcs = BigDecimal.ZERO;
		for (Object[] r : list) {
			sb.append(' ').append(r[2]);
			if (r[3] != null)
				sb.append('.').append(r[3]);
			// stripTrailingZeros prints 5.000 as "5".
			sb.append(" 数量 ").append(((BigDecimal) r[4]).stripTrailingZeros().toPlainString());
			sum = sum.add((BigDecimal) r[4]);
			// ykcs ends as the largest slot quantity among the rows.
			if (r[5] != null && ykcs.compareTo((BigDecimal) r[5]) < 0)
				ykcs = (BigDecimal) r[5];
		}
		// Picking is needed when the total shipped is below the slot quantity, for example 4
		// against 10, or when the warehouse flag equals Integer 1.
		boolean pick = sum.compareTo(ykcs) < 0 || Integer.valueOf(1).equals(list.get(0)[6]);
		rs.addRow(sb.toString(), pick ? "1" : "0");
		return rs;
	}
}
