/*
 * JDBC helpers shared by the procedure classes. prepare binds varargs by position, update and rows
 * execute and close the statement, and row, field and count narrow the result to the first row,
 * the first value, or an int. None of them commits or closes the connection, so the work stays in
 * the caller's transaction.
 */
package com.ralvolor.wms.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import com.ralvolor.wms.util.ServerUtil;
import com.solrinix.util.SerialNumber;

/**
 * 存储过程（H2 别名）在调用者的事务中执行带参数 SQL 的工具。
 */
final class ProcedureSql {

	private ProcedureSql() {
	}

	/**
	 * Binds args in order to placeholders 1..n with setObject, so the number of args must match
	 * the placeholders in sql.
	 */
	static PreparedStatement prepare(Connection con, String sql, Object... args) throws SQLException {
		// The caller owns the returned statement and must close it, as update and rows do with
		// try-with-resources.
		PreparedStatement ps = con.prepareStatement(sql);
		for (int i = 0; i < args.length; i++) {
			ps.setObject(i + 1, args[i]);
		}
		return ps;
	}

	/** 执行更新，返回影响的行数 */
	static int update(Connection con, String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = prepare(con, sql, args)) {
			return ps.executeUpdate();
		}
	}

	static List<Object[]> rows(Connection con, String sql, Object... args) throws SQLException {
		List<Object[]> rows = new ArrayList<Object[]>();
		try (PreparedStatement ps = prepare(con, sql, args); ResultSet rs = ps.executeQuery()) {
			int n = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				Object[] row = new Object[n];
				for (int i = 0; i < n; i++) {
					// Values are copied into an Object[] so they remain usable after the result
					// set is closed.
					row[i] = rs.getObject(i + 1);
				}
				rows.add(row);
			}
		}
		return rows;
	}

	/** 新指令编号，与 ServerUtil.nextInstNo 同一来源 */
	static Integer nextInstNo() {
		// Draws one number from INST_SEQUENCE and parses it; a non-numeric serial throws
		// NumberFormatException.
		return Integer.valueOf(SerialNumber.getMultiSerialNumber(ServerUtil.INST_SEQUENCE, 1)[0]);
	}

	/** 第一行，没有行时为 null */
	static Object[] row(Connection con, String sql, Object... args) throws SQLException {
		List<Object[]> rows = rows(con, sql, args);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** 第一行第一列，没有行时为 null */
	static Object field(Connection con, String sql, Object... args) throws SQLException {
		Object[] row = row(con, sql, args);
		return row == null ? null : row[0];
	}

	/** 第一行第一列的整数值，没有行或为 NULL 时为 0 */
	static int count(Connection con, String sql, Object... args) throws SQLException {
		Object v = field(con, sql, args);
		// The value must be a Number, as with COUNT(*) or MAX(lx) results.
		return v == null ? 0 : ((Number) v).intValue();
	}
}
