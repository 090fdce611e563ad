/*
 * Completes instructions, reverses completed ones, and audits stocktake sheets, all on the
 * caller's connection. Both finish entry points map the table name through table, check the
 * status, call post with sign 1 or -1 to adjust cpkcxx stock and kwjbxx slot data, and only then
 * change zt. That order matters because post selects rows by the current zt. Transfers go through
 * move, which relocates every stock row and the pallet count from one slot to another. Slot locks
 * are released by clearing sfsd where it still holds this instruction number.
 */
package com.ralvolor.wms.server;

import static com.ralvolor.wms.server.ProcedureSql.*;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * 库存管理的存储过程（H2 别名，见 schema/stockadmin.sql）：完成指令、取消完成指令、审核盘点单。
 * 指令完成时把作业的数量记入产品库存 cpkcxx 与库位 kwjbxx：入库（cprkzl、ck_qckc、qtzl lx=1）增加，
 * 出库（ckzl、qtzl lx=0）减少，转库（cpZkzl）把转出库位上的库存与托盘移到转入库位。
 */
public final class StockAdminProcedures {

    private StockAdminProcedures() {
    }

    /** 完成指令（期初库存），2 个参数 */
    public static void p_finishInstruction(Connection con, String table, String zlbh) throws SQLException {
        p_finishInstruction(con, table, zlbh, null, null, null);
    }

    /** 完成指令（人工），3 个参数 */
    public static void p_finishInstruction(Connection con, String table, String zlbh, String czr) throws SQLException {
        p_finishInstruction(con, table, zlbh, czr, null, null);
    }

    /**
     * 完成指令 zlbh：记入库存，指令状态置 2，释放该指令锁定的库位
     *
     * @param device 执行的设备（出入口），可为空
     * @param kwbh 实际库位，为空时取指令上的库位
     */
    public static void p_finishInstruction(Connection con, String table, String zlbh, String czr, String device, String kwbh)
            throws SQLException {
        // Maps the name case-insensitively to its fixed spelling; only names from that list are
        // concatenated into the SQL.
        String t = table(table);
        // The instruction number is trimmed and parsed; non-numeric text throws
        // NumberFormatException.
        int no = Integer.parseInt(zlbh.trim());
        if (count(con, "SELECT COUNT(*) FROM " + t + " WHERE zlbh=? AND zt!=2", no) == 0) {
            throw new SQLException("指令 " + zlbh + " 不存在或已完成");
        }
        // post must run before the status update, because it only reads rows with zt != 2.
        post(con, t, no, kwbh, 1);
        update(con, "UPDATE " + t + " SET zt=2 WHERE zlbh=? AND zt!=2", no);
    }

    /** 取消完成指令 zlbh：冲回完成时记入的库存，指令状态回到 0 */
    public static void p_cancelFinishInstruction(Connection con, String table, String zlbh) throws SQLException {
        String t = table(table);
        int no = Integer.parseInt(zlbh.trim());
        if (count(con, "SELECT COUNT(*) FROM " + t + " WHERE zlbh=? AND zt=2", no) == 0) {
            throw new SQLException("指令 " + zlbh + " 不存在或未完成");
        }
        // With no slot override, the reversal uses the slot stored on the instruction, which the
        // forward posting already corrected.
        post(con, t, no, null, -1);
        // A cancelled instruction returns to status 0, not 1.
        update(con, "UPDATE " + t + " SET zt=0 WHERE zlbh=? AND zt=2", no);
    }

    /** 审核盘点单 dh：实盘数与账面数之差记入库存，盘点单置为已审核 */
    public static void p_finishPdd(Connection con, String czr, String dh) throws SQLException {
        // The status update doubles as the check: 0 rows updated means the sheet is missing or
        // already audited.
        if (update(con, "UPDATE cpPdd SET zt=1,shr=?,shsj=getdate() WHERE dh=? AND zt=0", czr, dh) == 0) {
            throw new SQLException("盘点单 " + dh + " 不存在或已审核");
        }
        // Only lines whose counted quantity differs from the book quantity; column 4 is the
        // difference, for example counted 8 against book 10 gives -2.
        List<Object[]> rows = rows(con, "SELECT kwbh,tpbh,cpbh,lpxx,sjsl-ykcs,cpmc,cpgg1,cpgg2,cpgg3,jldw,jzl,zlzt,gydw,txm,cfwzxx,p.ckmc "
                + "FROM cpPddMx m JOIN cpPdd p ON m.dh=p.dh WHERE m.dh=? AND sjsl IS NOT NULL AND sjsl<>ykcs", dh);
        for (Object[] r : rows) {
            BigDecimal d = (BigDecimal) r[4];
            // Adds the difference to the lowest-jlh record for the same slot, pallet, product and
            // batch; IS NOT DISTINCT FROM lets NULL values match.
            if (update(con, "UPDATE cpkcxx SET sl=sl+? WHERE jlh=(SELECT MIN(jlh) FROM cpkcxx WHERE kwbh=? AND tpbh IS NOT DISTINCT FROM ? "
                    + "AND cpbh=? AND lpxx IS NOT DISTINCT FROM ?)", d, r[0], r[1], r[2], r[3]) == 0) {
                // When no record matches, the difference is inserted as a new row even if it is
                // negative.
                update(con, "INSERT INTO cpkcxx(ckmc,kwbh,tpbh,cpbh,lpxx,sl,cpmc,cpgg1,cpgg2,cpgg3,jldw,jzl,zlzt,gydw,txm,cfwzxx)"
                        + "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", r[15], r[0], r[1], r[2], r[3], d, r[5], r[6], r[7], r[8], r[9], r[10], r[11],
                        r[12], r[13], r[14]);
            }
            // The slot total moves by the same difference.
            update(con, "UPDATE kwjbxx SET zsl=zsl+? WHERE kwbh=?", d, r[0]);
        }
    }

    /** sign 1 记入、-1 冲回 */
    private static void post(Connection con, String t, int no, String kwbh, int sign) throws SQLException {
        // Forward posting reads unfinished rows and reversal reads finished ones, mirroring the
        // checks in the callers.
        String live = sign > 0 ? " AND zt!=2" : " AND zt=2";
        if (t.equals("cpZkzl")) {
            Object[] z = rows(con, "SELECT zckw,zrkw,zrck,zrtp FROM cpZkzl WHERE zlbh=?" + live, no).get(0);
            // An actual slot passed by the caller overrides the planned target slot.
            String from = (String) z[0], to = kwbh != null && kwbh.length() > 0 ? kwbh : (String) z[1];
            if (sign > 0 && !to.equals(z[1])) {
                // Stores the corrected target so that a later reversal moves the stock back from
                // that slot.
                update(con, "UPDATE cpZkzl SET zrkw=? WHERE zlbh=?", to, no);
            }
            if (sign > 0) {
                move(con, from, to, (String) z[2], (String) z[3], no);
            } else {
                // Reversal moves everything from the target back to the source, with no warehouse
                // or pallet override.
                move(con, to, from, null, null, no);
            }
            return;
        }
        boolean in;
        String sql;
        if (t.equals("ckzl")) {
            in = false;
            sql = "SELECT kwbh,tpbh,cpbh,lpxx,sl,ckmc,jlh,pzbh FROM ckzl WHERE zlbh=?";
        } else if (t.equals("qtzl")) {
            in = count(con, "SELECT MAX(lx) FROM qtzl WHERE zlbh=?", no) == 1;
            // qtzl rows have no product or batch and only six columns, so at returns null for
            // later indices.
            sql = "SELECT kwbh,tpbh,NULL,NULL,sl,ckdm FROM qtzl WHERE zlbh=?";
        } else if (t.equals("ck_qckc")) {
            in = true;
            sql = "SELECT kwbh,tpbh,cpbh,lpxx,qcsl,ckmc,NULL,NULL,NULL FROM ck_qckc WHERE zlbh=?";
        } else {
            in = true;
            sql = "SELECT kwbh,tpbh,cpbh,lpxx,sl,ckmc,txm,zlzt,cfwzxx,kcbz,gydw FROM cprkzl WHERE zlbh=?";
        }
        List<Object[]> rows = rows(con, sql + live, no);
        // 实际库位只对入库有意义（出库时监控系统报的是出库口）
        String slot = in && kwbh != null && kwbh.length() > 0 ? kwbh : (String) rows.get(0)[0];
        if (slot == null) {
            throw new SQLException("指令 " + no + " 未安排库位");
        }
        // On forward posting to a different slot, the instruction is repointed and the planned
        // slot is unlocked if this instruction held it.
        if (sign > 0 && !slot.equals(rows.get(0)[0])) {
            // 按实际库位修正指令，释放原库位
            update(con, "UPDATE " + t + " SET kwbh=? WHERE zlbh=?" + live, slot, no);
            update(con, "UPDATE kwjbxx SET sfsd=0 WHERE kwbh=? AND sfsd=?", rows.get(0)[0], no);
        }
        BigDecimal sum = BigDecimal.ZERO;
        String tpbh = null;
        for (Object[] r : rows) {
            BigDecimal sl = r[4] == null ? BigDecimal.ZERO : new BigDecimal(r[4].toString());
            sum = sum.add(sl);
            if (r[1] != null) {
                tpbh = (String) r[1];
            }
            if (t.equals("qtzl")) {
                continue; // 空托盘只记在库位上
            }
            // For ckzl rows without a record number, uses the lowest stock record at the slot with
            // matching product and batch holding at least sl (any quantity on reversal); NULL
            // product or batch matches any.
            Object jlh = t.equals("ckzl") && r[6] == null // 指令未记库存记录号时按库位、产品、批次找
                    ? field(con, "SELECT MIN(jlh) FROM cpkcxx WHERE kwbh=? AND cpbh=ISNULL(?,cpbh) AND lpxx IS NOT DISTINCT FROM ISNULL(?,lpxx) AND sl>=?",
                            slot, r[2], r[3], sign > 0 ? sl : BigDecimal.ZERO)
                    : at(r, 6);
            // True when stock is being added: inbound forward posting or outbound reversal.
            if (in == (sign > 0)) {
                if (t.equals("ckzl")) { // 冲回出库：加回原库存记录
                    update(con, "UPDATE cpkcxx SET sl=sl+? WHERE jlh=?", sl, jlh);
                } else {
                    // Inbound posting creates a new stock row. The one-row derived table keeps the
                    // insert at one row when cpxx has no match, leaving the product description
                    // columns NULL.
                    update(con, "INSERT INTO cpkcxx(ckmc,kwbh,tpbh,cpbh,lpxx,sl,cpmc,cpgg1,cpgg2,cpgg3,jldw,jzl,txm,zlzt,cfwzxx,kcbz,gydw) "
                            + "SELECT ?,?,?,?,?,?,cpmc,cpgg1,cpgg2,cpgg3,jldw,jzl,?,?,?,?,? FROM (SELECT 1 x) o LEFT JOIN cpxx ON cpbh=?", r[5], slot,
                            r[1], r[2], r[3], sl, at(r, 6), at(r, 7), at(r, 8), at(r, 9), at(r, 10), r[2]);
                }
            } else if (t.equals("ckzl")) { // 出库：减原库存记录
                // Subtracts only when the record holds enough; 0 rows updated aborts with a
                // shortage error.
                if (update(con, "UPDATE cpkcxx SET sl=sl-? WHERE jlh=? AND sl>=?", sl, jlh, sl) == 0) {
                    throw new SQLException("库位 " + slot + " 上 " + r[2] + " 的库存不足 " + sl.toPlainString());
                }
            } else { // 冲回入库：减去入库时记入的库存
                // Inbound reversal takes the lowest record with the same slot, pallet, product and
                // batch holding at least sl; for example, a 30 record reversed by 30 is emptied
                // and then deleted.
                jlh = field(con, "SELECT MIN(jlh) FROM cpkcxx WHERE kwbh=? AND tpbh IS NOT DISTINCT FROM ? AND cpbh=? "
                        + "AND lpxx IS NOT DISTINCT FROM ? AND sl>=?", slot, r[1], r[2], r[3], sl);
                if (jlh == null) {
                    throw new SQLException("库位 " + slot + " 上的库存已不足以冲回 " + r[2]);
                }
                update(con, "UPDATE cpkcxx SET sl=sl-? WHERE jlh=?", sl, jlh);
                update(con, "DELETE FROM cpkcxx WHERE jlh=? AND sl=0", jlh);
            }
            if (t.equals("ckzl")) {
                // Shipped quantity goes on the lowest detail line of the order for this product,
                // and is negated on reversal.
                update(con, "UPDATE ckdmx SET sfsl=ISNULL(sfsl,0)+? WHERE mxbh=(SELECT MIN(mxbh) FROM ckdmx WHERE ckdh=? AND cpbh=?)",
                        sign > 0 ? sl : sl.negate(), r[7], r[2]);
            }
        }
        boolean put = in == (sign > 0);
        if (t.equals("qtzl")) { // 空托盘垛：zsl 与托盘个数均为托盘数
            // For empty-pallet stacks, sum is a pallet count; for example, 5 pallets gives +5 when
            // putting and -5 when taking.
            int d = put ? sum.intValue() : -sum.intValue();
            if (put && sign > 0) { // 堆垛机放货完成（操作 32）时库位上已记下这垛托盘，不再重复累加
                // If the stacker already recorded this stack under the same instruction, the
                // counts are zeroed first so the add below does not double them.
                update(con, "UPDATE kwjbxx SET zsl=0,托盘个数=0 WHERE kwbh=? AND 最近放托盘指令号=?", slot, no);
            }
            // Both counters are clamped at 0.
            update(con, "UPDATE kwjbxx SET zsl=CASE WHEN zsl+?<0 THEN 0 ELSE zsl+? END,托盘个数=CASE WHEN 托盘个数+?<0 THEN 0 ELSE 托盘个数+? END WHERE kwbh=?", d,
                    d, d, d, slot);
        } else {
            // For product stock, the slot total is recomputed from its stock rows rather than
            // adjusted by a delta.
            update(con, "UPDATE kwjbxx SET zsl=(SELECT ISNULL(SUM(sl),0) FROM cpkcxx WHERE kwbh=?) WHERE kwbh=?", slot, slot);
        }
        if (put) {
            // Keeps the existing pallet number when no row supplied one, and sets the pallet count
            // to at least 1.
            update(con, "UPDATE kwjbxx SET tpbh=ISNULL(?,tpbh),托盘个数=CASE WHEN 托盘个数=0 THEN 1 ELSE 托盘个数 END,sfwzzl='T',"
                    + "最近托盘放入时间=getdate(),最近放托盘指令号=? WHERE kwbh=?", tpbh, no, slot);
        } else {
            // The pallet data is cleared only if the slot is now empty.
            update(con, "UPDATE kwjbxx SET tpbh=NULL,托盘个数=0,sfwzzl=NULL,最近托盘取走时间=getdate(),最近取托盘指令号=? WHERE kwbh=? AND zsl=0", no,
                    slot);
        }
        update(con, "UPDATE kwjbxx SET sfsd=0 WHERE kwbh=? AND sfsd=?", slot, no);
    }

    /** 把库位 from 上的库存与托盘移到库位 to */
    private static void move(Connection con, String from, String to, String ck, String tp, int no) throws SQLException {
        // Moves every stock row to the target; the warehouse and pallet are overridden only when
        // non-null.
        update(con, "UPDATE cpkcxx SET kwbh=?,ckmc=ISNULL(?,ckmc),tpbh=ISNULL(?,tpbh) WHERE kwbh=?", to, ck, tp, from);
        // The target gets the sum of both slots' quantities and pallet counts, and the source
        // pallet unless tp is given.
        update(con, "UPDATE kwjbxx SET (zsl,托盘个数,tpbh)=(SELECT t.zsl+f.zsl,t.托盘个数+f.托盘个数,ISNULL(?,f.tpbh) FROM kwjbxx t, kwjbxx f "
                + "WHERE t.kwbh=? AND f.kwbh=?),sfwzzl='T',最近托盘放入时间=getdate(),最近放托盘指令号=? WHERE kwbh=?", tp, to, from, no, to);
        update(con, "UPDATE kwjbxx SET zsl=0,托盘个数=0,tpbh=NULL,sfwzzl=NULL,最近托盘取走时间=getdate(),最近取托盘指令号=? WHERE kwbh=?", no, from);
        update(con, "UPDATE kwjbxx SET sfsd=0 WHERE kwbh IN(?,?) AND sfsd=?", from, to, no);
    }

    /**
     * Returns null for indices past the row length, since the per-table selects return different
     * column counts.
     */
    private static Object at(Object[] r, int i) {
        return i < r.length ? r[i] : null;
    }

    private static String table(String table) throws SQLException {
        for (String t : new String[] { "cprkzl", "ckzl", "qtzl", "ck_qckc", "cpZkzl" }) {
            if (t.equalsIgnoreCase(table)) {
                return t;
            }
        }
        throw new SQLException("不能完成 " + table + " 的指令");
    }
}
