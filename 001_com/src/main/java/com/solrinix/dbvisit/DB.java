/*
 * Wraps a pooled JDBC connection source with one-call helpers for queries, updates, stored
 * procedure calls and paged reads, plus static builders for INSERT, UPDATE, DELETE and WHERE text.
 * Each public operation takes a connection through getConnection, binds values through
 * setParameters and setParameter, turns every read column into a String or the NULL marker through
 * getOneField, and hands the connection back through releaseResource. Writes run with auto-commit
 * off and commit once after all their statements. On a failure for which
 * ConnectionPool.notForDBNet returns true, writes roll back and every operation throws
 * IllegalArgumentException; otherwise the connection is closed in the pool and the whole operation
 * runs again from the start. Date formats, the varchar and date type codes and the trailing-zero
 * flag come from pool properties when the pool is set, and all reads on this instance share them.
 */
package com.solrinix.dbvisit;

import com.zaldeza.swing.table.LV;
import com.solrinix.dbpool.ConnectionPool;
import com.solrinix.dbpool.PoolManager;
import com.solrinix.log.LogWriter;
import com.solrinix.swing.ComboItem;
import com.solrinix.util.StringKit;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import sun.jdbc.odbc.JdbcOdbcResultSet;

/**
 * <p>
 * 数据库访问工具类.
 * </p>
 */
public class DB {

	/**
	 * Source of connections, properties, logging and error text; replaced only through
	 * setConnectionPool, which getConnection also calls after the pool manager rebuilds its pools.
	 */
	private ConnectionPool pool;

	/**
	 * When true, failures are logged with the statement text and bound values before the
	 * IllegalArgumentException is thrown, and statements that touch zero rows are logged as
	 * warnings.
	 */
	public boolean DEBUG = true;

	/**
	 * Returned by getOneField in place of a SQL NULL column value, so result rows hold this marker
	 * instead of Java null.
	 */
	public static Object NULL = "";
	
	/**
	 * Built with new String, so this is a separate object from NULL even though both are empty;
	 * getSingleField returns it when no row matched, and callers tell "no row" from "null column"
	 * by identity.
	 */
	public static final Object EMPTY = new String(new char[0]);

	/**
	 * Applied to timestamps whose time part is exactly 00:00:00; comes from the pool's dayFormat
	 * property, default yyyy-MM-dd.
	 */
	private DateFormat dayFormat;

	/**
	 * Applied to timestamps with any non-midnight time; when unset it becomes the day pattern plus
	 * " HH:mm", so seconds are not shown.
	 */
	private DateFormat datetimeFormat;

	/*!
	* 默认的 Numeric(p,s) 本地系统类型为 BigDecimal 此字段表示将BigDecimal自动转换成保留(s)位小数并且
	* 是否去掉尾部无意义的0的小数的字符串.
	*/
	public boolean reserveTrailingZero = true;

	/*!
	 * 取 varchar 字段用的数字,不同的jdbc,值也不同.
	 */
	private int sqlTypeForVarchar;

	/*!
	 * 取 char 字段用的数字,不同的jdbc,值也不同.
	 */
	public int sqlTypeForChar = Types.CHAR;

	/*!
	 * 取日期字段用的数字,不同的jdbc,值也不同.
	 */
	private int sqlTypeForDate;

	/*!
	 * 取数字字段用的数字,不同的jdbc,值也不同.
	 */
	public int sqlTypeForNumeric = Types.NUMERIC;

	/**
	 * 读取小数时所使用的精度转换方式.
	 */
	public ScaleConvert scaleConvert;

	/**
	 * Consecutive failures to get any connection from the pool; set back to zero by the next
	 * successful getConnection and used there to decide when a pool rebuild is forced.
	 */
	private int errorTimes;

	/**
	 * 以 默认的 连接池别名 "db1" 构造 <code>DB</code> 类的一个对象.
	 *
	 * @see #release
	 */
	public DB() {
		// Delegates with the pool alias db1, resolved through the PoolManager singleton.
		this("db1");
	}

	/**
	 * 以指定的 连接池别名 构造 <code>DB</code> 类的一个对象.
	 *
	 * @see #release
	 */
	public DB(String pName) {
		// The looked-up pool is passed on so its properties are read at once.
		this(PoolManager.getInstance().getConnectionPool(pName));
	}

	/**
	 * 以指定的 连接池 构造 <code>DB</code> 类的一个对象.
	 *
	 * @see #release
	 */
	public DB(ConnectionPool pool) {
		setConnectionPool(pool);
	}

	/**
	 * Reads all per-pool settings in one place so a rebuilt pool can be applied again;
	 * getConnection relies on this after tryRecreatePools.
	 */
	private void setConnectionPool(ConnectionPool pool) {
		this.pool = pool;
		String value = pool.getProperty("reserveTrailingZero");
		// Any value other than false in any case, including a missing property, keeps trailing
		// zeros on.
		reserveTrailingZero = !"false".equalsIgnoreCase(value);
		String dayFormatStr = pool.getProperty("dayFormat");
		if (dayFormatStr == null || dayFormatStr.length() == 0) {
			dayFormatStr = "yyyy-MM-dd";
		}
		String datetimeFormatStr = pool.getProperty("datetimeFormat");
		if (datetimeFormatStr == null || datetimeFormatStr.length() == 0) {
			// The datetime pattern defaults to the day pattern with time added; for example a
			// dayFormat of dd/MM/yyyy with no datetimeFormat gives dd/MM/yyyy HH:mm.
			datetimeFormatStr = dayFormatStr + " HH:mm";
		}
		dayFormat = new SimpleDateFormat(dayFormatStr);
		datetimeFormat = new SimpleDateFormat(datetimeFormatStr);

		// Type codes compared against column types in getOneField and used when binding strings;
		// Types.VARCHAR and Types.TIMESTAMP are passed as the fallback values.
		sqlTypeForVarchar = pool.getIntegerProperty("sqlTypeForVarchar", Types.VARCHAR);
		sqlTypeForDate = pool.getIntegerProperty("sqlTypeForDate", Types.TIMESTAMP);
	}

	/**
	 * 调用无参数的存储过程.
	 *
	 * @param procedureName
	 *            存储过程名称,不需要写括号.
	 * @exception IllegalArgumentException
	 *                若出现异常,则抛出此异常.
	 */
	public void callProcedure(String procedureName) {
		// A zero-length array as the only parameter set makes the built call text {call name} with
		// no parentheses.
		List paramsList = new ArrayList(1);
		paramsList.add(new Object[0]);
		callProcedure(procedureName, paramsList);
	}

	/**
	 * 用指定的参数调用存储过程.<br>
	 *
	 * @param procedureName
	 *            不需要写括号.
	 * @param params
	 *            参数值.
	 * @exception IllegalArgumentException
	 *                若出现异常,则抛出此异常.
	 * @see #callProcedure(String,List)
	 */
	public void callProcedure(String procedureName, Object[] params) {
		// The array becomes the single parameter set; if params is null the call text gets one
		// placeholder and setParameters binds nothing.
		List paramsList = new ArrayList(1);
		paramsList.add(params);
		callProcedure(procedureName, paramsList);
	}

	/**
	 * 用 paramsList 中的每组参数各调用一次存储过程,并在同一事务中提交.
	 * 参数个数由第一组参数决定,第一组参数不是数组时按一个参数处理,为空数组时不加括号.
	 *
	 * @param procedureName
	 *            不需要写括号.
	 * @param paramsList
	 *            各次调用的参数值.
	 * @exception IllegalArgumentException
	 *                若出现异常,则抛出此异常.
	 * @see #callProcedure(String,Object[])
	 */
	public void callProcedure(String procedureName, List paramsList) {
		// An empty list is rejected before any connection is taken.
		int callCount = paramsList.size();
		if (callCount < 1) {
			throw new IllegalArgumentException("params.size() < 1");
		}
		StringBuffer sb = new StringBuffer("{call ").append(procedureName);
		Object firstParams = paramsList.get(0);
		// Placeholder count comes only from the first entry, so later entries must bind the same
		// number of values; a non-array first entry counts as one value.
		int parameterLength = (firstParams instanceof Object[]) ? ((Object[]) firstParams).length : 1;
		int i;
		// The first placeholder opens the parenthesis and later ones are comma-separated; a first
		// entry of three values gives {call p(?,?,?)}.
		for (i = 0; i < parameterLength; i++) {
			if (i > 0) {
				sb.append(',');
			} else {
				sb.append('(');
			}
			sb.append('?');
		}
		if (parameterLength > 0) {
			sb.append(')');
		}
		sb.append('}');
		// Auto-commit is off so every call in the list commits together at the end or is rolled
		// back together.
		Connection con = getConnection(false);
		CallableStatement cs = null;
		Object values = null;
		try {
			// The call is prepared once and executed once per parameter set; values keeps the set
			// being bound so the error log shows which one failed.
			cs = con.prepareCall(sb.toString());
			for (i = 0; i < callCount; i++) {
				setParameters(cs, values = paramsList.get(i));
				cs.execute();
			}
			con.commit();
			releaseResource(con, cs, null, false);
		} catch (Throwable sqle) {
			String msg = getErrorMessage(sqle);
			// When notForDBNet is true the work is rolled back and reported with the pool's
			// message; otherwise the connection is closed in the pool and the whole list is run
			// again from its first set on a new connection.
			if (ConnectionPool.notForDBNet(sqle)) {
				releaseResource(con, cs, null, true);
				if (DEBUG) {
					outputError("Error when execute #" + sb + "# with values:" + stringOf(values));
					outputError(sqle);
				}
				throw new IllegalArgumentException(msg);
			} else {
				pool.closeConnection(con, procedureName);
				callProcedure(procedureName, paramsList);
			}
		}
	}

	/**
	 * 用指定的 name, params, outParamIndex, outSqlType 调用存储过程. 当期望取存储过程
	 * 的执行结果时才使用此方法,其中params[outParamIndex]所对应的值将会被修改为输出参数的值.
	 *
	 * @param name
	 *            存储过程名称,不需要写括号.
	 * @param params
	 *            参数值,输出参数的位置也须占用一个元素.
	 * @param outParamIndex
	 *            输出参数在 params 中的索引.
	 * @param outSqlType
	 *            输出参数类型.
	 */
	public void callProcedure(String name, Object[] params, int outParamIndex, int outSqlType) {
		callProcedure(name, params, new int[] { outParamIndex }, new int[] { outSqlType });
	}

	/**
	 * 用指定的 name, params, outParamIndex, outSqlType 调用存储过程. 当期望取存储过程
	 * 的执行结果时才使用此方法,其中params[outParamIndex]所对应的值将会被修改为输出参数的值.
	 *
	 * @param name
	 *            存储过程名称,不需要写括号.
	 * @param params
	 *            参数值,输出参数的位置也须占用一个元素.
	 * @param outParamIndex
	 *            输出参数在 params 中的索引组.
	 * @param outSqlType
	 *            输出参数类型组,与outParamIndex对应.
	 */
	public void callProcedure(String name, Object[] params, int[] outParamIndex, int[] outSqlType) {
		// Each params element, output slots included, gets one placeholder followed by a comma,
		// and the last comma is then replaced by the closing text; three elements give {call
		// p(?,?,?)}.
		StringBuffer sb = new StringBuffer("{call ").append(name).append('(');
		int i;
		for (i = 0; i < params.length; i++) {
			sb.append('?');
			sb.append(',');
		}
		sb.replace(sb.length() - 1, sb.length(), ")}");
		Connection con = getConnection(false);
		CallableStatement cs = null;
		boolean rollback = true;
		try {
			cs = con.prepareCall(sb.toString());
			for (i = 0; i < params.length; i++) {
				// Every element is bound as an input first; registerOutParameter then marks the
				// listed slots, whose JDBC index is the array index plus one.
				setParameter(cs, params[i], i + 1);
			}
			for (i = 0; i < outParamIndex.length; i++) {
				cs.registerOutParameter(outParamIndex[i] + 1, outSqlType[i]);
			}
			cs.execute();
			con.commit();
			for (i = 0; i < outParamIndex.length; i++) {
				// After commit the output values overwrite the caller's array at the same indices;
				// for outParamIndex {2}, parameter 3 is read back into params[2].
				params[outParamIndex[i]] = cs.getObject(outParamIndex[i] + 1);
			}
			releaseResource(con, cs, null, false);
		} catch (Throwable sqle) {
			if (ConnectionPool.notForDBNet(sqle)) {
				releaseResource(con, cs, null, true);
				if (DEBUG) {
					outputError("Error when execute #" + sb + "# with values:" + stringOf(params));
					outputError(sqle);
				}
				throw new IllegalArgumentException(getErrorMessage(sqle));
			} else {
				// Retry runs with the same params array, so any values already written back are
				// bound again as inputs.
				pool.closeConnection(con, name);
				callProcedure(name, params, outParamIndex, outSqlType);
			}
		}
	}

	/**
	 * 取第一列符合 SQL QUERY 语句的数据集合. 对于单行单列查询，请使用 getSingleField 方法.
	 *
	 * @param sql
	 *            查询语句.
	 * @exception IllegalArgumentException
	 *                若出现异常,则抛出此异常.
	 * @return 第一列的值的集合
	 */
	public Vector getSingleVDataException(String sql) {
		// No parameters are given, so a plain Statement runs the query.
		return getSingleVDataException(sql, null);
	}

	/**
	 * 取第一列符合 SQL QUERY 语句的数据集合. 对于单行单列查询，请使用 getSingleField 方法. 此方法仅可用于 SELECT
	 * 语句.
	 *
	 * @param sql
	 *            查询语句.
	 * @exception IllegalArgumentException
	 *                若出现异常,则抛出此异常.
	 * @return 第一列的值的集合
	 */
	public Vector getSingleVDataException(String sql, Object paramValues) {
		Vector returnValue = null;
		if (sql == null) {
			throw new IllegalArgumentException("sql is null");
		}
		// Reads use auto-commit, so no commit or rollback is needed afterwards.
		Connection con = getConnection(true);
		Statement st = null;
		ResultSet rs = null;
		try {
			// A null paramValues selects a plain Statement; a single value or an Object[] is bound
			// to a PreparedStatement instead.
			if (paramValues == null) {
				st = con.createStatement();
				rs = st.executeQuery(sql);
			} else {
				st = con.prepareStatement(sql);
				setParameters((PreparedStatement) st, paramValues);
				rs = ((PreparedStatement) st).executeQuery();
			}
			returnValue = convertResultToSingleVector(rs);
			releaseResource(con, st, rs, false);
			return returnValue;
		} catch (Throwable sqle) {
			if (ConnectionPool.notForDBNet(sqle)) {
				releaseResource(con, st, rs, false);
				// An OutOfMemoryError from a large result is caught by the same handler; a
				// collection is requested before the error is reported.
				if (sqle instanceof OutOfMemoryError) {
					System.gc();
				}
				if (DEBUG) {
					outputError("Exception thrown when execute #" + sql + "# with values:"
							+ stringOf(paramValues));
					outputError(sqle);
				}
				throw new IllegalArgumentException(getErrorMessage(sqle));
			} else {
				// The retry goes through getConnection again, so it may receive a different pooled
				// connection.
				pool.closeConnection(con, sql);
				return getSingleVDataException(sql, paramValues);
			}
		}
	}

	/**
	 * 从rs中取得第1列的所有数据.
	 *
	 * @param rs
	 *            结果集.
	 * @return 第一列的值的集合
	 */
	public Vector convertResultToSingleVector(ResultSet rs) throws SQLException {
		// The column type is taken from index 1 of the one-based type array, and every row's first
		// column goes through getOneField, so numbers arrive as strings and SQL NULL as DB.NULL.
		Vector all = new Vector(20);
		ResultSetMetaData rsmd;
		rsmd = rs.getMetaData();
		int type = getColumnsDataType(rsmd)[1];
		while (rs.next()) {
			all.add(getOneField(rs, 1, type, 0, rsmd.getScale(1)));
		}
		all.trimToSize();
		return all;
	}

	/**
	 * 用SQL QUERY 语句从数据库中取单个字段的数据. 只取第一行第一列的值.
	 *
	 * @param sql
	 *            查询语句.
	 * @return 如果未找到符合数据,则返回 <code>DB.EMPTY</code>; 字段值为空时返回 <code>DB.NULL</code>.
	 */
	public Object getSingleField(String sql, Object paramValues) {
		// Only the first row is read; no row yields EMPTY, while a NULL value in the first column
		// yields NULL.
		Connection con = getConnection(true);
		Statement st = null;
		ResultSet rs = null;
		try {
			if (paramValues == null) {
				st = con.createStatement();
				rs = st.executeQuery(sql);
			} else {
				st = con.prepareStatement(sql);
				setParameters((PreparedStatement) st, paramValues);
				rs = ((PreparedStatement) st).executeQuery();
			}
			ResultSetMetaData rsmd;
			rsmd = rs.getMetaData();
			int[] columnType = getColumnsDataType(rsmd);
			// The type is looked up once before reading, and getOneField uses column 1's declared
			// scale to decide how numbers are formatted.
			Object returnValue = rs.next() ? getOneField(rs, 1, columnType[1], 0, rsmd.getScale(1))
					: EMPTY;
			releaseResource(con, st, rs, false);
			return returnValue;
		} catch (Throwable sqle) {
			if (ConnectionPool.notForDBNet(sqle)) {
				releaseResource(con, st, rs, false);
				if (DEBUG) {
					outputError("Exception thrown when execute #" + sql + "# with values:"
							+ stringOf(paramValues));
					outputError(sqle);
				}
				throw new IllegalArgumentException(getErrorMessage(sqle));
			} else {
				pool.closeConnection(con, sql);
				return getSingleField(sql, paramValues);
			}
		}
	}

	/**
	 * 做一句select语句,取第一行数据的KEY-VALUE对象的集合.<br>
	 * 返回 null 表示未找到记录.
	 *
	 * @param sql
	 *            select语句.
	 * @return 列名到值的映射
	 */
	public Map getSingleRow(String sql, Object paramValues) {
		// Returns null when no row matches; otherwise one CaseInsensitiveMap of the first row,
		// keyed by column label so SQL aliases become keys.
		Map returnValue = null;
		Connection con = getConnection(true);
		Statement st = null;
		ResultSet rs = null;
		try {
			if (paramValues == null) {
				st = con.createStatement();
				// A null statement makes the pool be released and the whole call repeated.
				if (st == null) {
					pool.release();
					return getSingleRow(sql, paramValues);
				}
				rs = st.executeQuery(sql);
			} else {
				st = con.prepareStatement(sql);
				if (st == null) {
					pool.release();
					return getSingleRow(sql, paramValues);
				}
				setParameters((PreparedStatement) st, paramValues);
				rs = ((PreparedStatement) st).executeQuery();
			}
			ResultSetMetaData rsmd;
			rsmd = rs.getMetaData();
			int[] columnType = getColumnsDataType(rsmd);
			// Scales are stored one-based like the type array, so slot 0 stays zero and loops
			// start at 1.
			int[] scale = new int[columnType.length];
			int i;
			for (i = 1; i < columnType.length; i++) {
				scale[i] = rsmd.getScale(i);
			}
			if (rs.next()) {
				returnValue = new CaseInsensitiveMap(columnType.length);
				for (i = 1; i < columnType.length; i++) {
					returnValue.put(rsmd.getColumnLabel(i),
							getOneField(rs, i, columnType[i], 0, scale[i]));
				}
			}
			releaseResource(con, st, rs, false);
			return returnValue;
		} catch (Throwable sqle) {
			if (ConnectionPool.notForDBNet(sqle)) {
				releaseResource(con, st, rs, false);
				if (DEBUG) {
					outputError("Exception thrown when execute #" + sql + "# with values:"
							+ stringOf(paramValues));
					outputError(sqle);
				}
				throw new IllegalArgumentException(getErrorMessage(sqle));
			} else {
				pool.closeConnection(con, sql);
				return getSingleRow(sql, paramValues);
			}
		}
	}

	/**
	 * 取结果集的每条记录的KEY-VALUE对象的集合.<br>
	 *
	 * @param sql
	 *            查询语句.
	 * @param paramValues
	 *            参数值.
	 * @return 每行为一个列名到值的映射
	 */
	public List getMappedRowsData(String sql, Object paramValues) {
		// Starts with an empty list, so a query with no rows returns an empty list rather than
		// null.
		List returnValue = new ArrayList();
		Connection con = getConnection(true);
		Statement st = null;
		ResultSet rs = null;
		try {
			if (paramValues == null) {
				st = con.createStatement();
				if (st == null) {
					pool.release();
					return getMappedRowsData(sql, paramValues);
				}
				rs = st.executeQuery(sql);
			} else {
				st = con.prepareStatement(sql);
				if (st == null) {
					pool.release();
					return getMappedRowsData(sql, paramValues);
				}
				setParameters((PreparedStatement) st, paramValues);
				rs = ((PreparedStatement) st).executeQuery();
			}
			ResultSetMetaData rsmd;
			rsmd = rs.getMetaData();
			int[] columnType = getColumnsDataType(rsmd);
			int[] scale = new int[columnType.length];
			String[] columnNames = new String[columnType.length];
			int i;
			// Labels and scales are read once before the row loop and reused for every row.
			for (i = 1; i < columnType.length; i++) {
				scale[i] = rsmd.getScale(i);
				columnNames[i] = rsmd.getColumnLabel(i);
			}
			while (rs.next()) {
				Map rowData = new CaseInsensitiveMap(columnType.length);
				for (i = 1; i < columnType.length; i++) {
					rowData.put(columnNames[i], getOneField(rs, i, columnType[i], 0, scale[i]));
				}
				returnValue.add(rowData);
			}
			releaseResource(con, st, rs, false);
			return returnValue;
		} catch (Throwable sqle) {
			if (ConnectionPool.notForDBNet(sqle)) {
				releaseResource(con, st, rs, false);
				if (DEBUG) {
					outputError("Exception thrown when execute #" + sql + "# with values:"
							+ stringOf(paramValues));
					outputError(sqle);
				}
				throw new IllegalArgumentException(getErrorMessage(sqle));
			} else {
				pool.closeConnection(con, sql);
				return getMappedRowsData(sql, paramValues);
			}
		}
	}

	/**
	 * Passing to -1 with from 0 means all rows, since a to below from selects the full result.
	 */
	public Vector getVDataWithPrepareStatement(String sql, Object paramValues) {
		return getVDataWithPrepareStatement(sql, paramValues, 0, -1);
	}

	/**
	 * 取符合 SQL QUERY 语句的数据集合.<br>
	 *
	 * @param sql
	 *            查询语句, paramValues 不为 null 时作为 PreparedStatement 语句.
	 * @param paramValues
	 *            查询参数.
	 * @param from
	 *            取得结果的最小索引
	 * @param to
	 *            取得结果的最大索引
	 * @return 查询结果集
	 * @exception IllegalArgumentException
	 *                若出现异常,则抛出此异常.
	 * @see #preparedUpdate(List,List,boolean)
	 */
	public Vector getVDataWithPrepareStatement(String sql, Object paramValues, int from, int to) {
		// A null statement is rejected before a connection is taken, so no connection has to be
		// handed back.
		if (sql == null) {
			throw new IllegalArgumentException("sql is null");
		}
		Vector returnValue = null;
		Connection con = getConnection(true);
		Statement st = null;
		ResultSet rs = null;
		try {
			// Unlike the other readers, the prepared branch is tested first; the choice still
			// depends only on whether paramValues is null.
			if (paramValues != null) {
				st = con.prepareStatement(sql);
				if (st == null) {
					pool.release();
					return getVDataWithPrepareStatement(sql, paramValues, from, to);
				}
				setParameters((PreparedStatement) st, paramValues);
				rs = ((PreparedStatement) st).executeQuery();
			} else {
				st = con.createStatement();
				if (st == null) {
					pool.release();
					return getVDataWithPrepareStatement(sql, paramValues, from, to);
				}
				rs = st.executeQuery(sql);
			}
			// Rows outside [from, to) are read and skipped on the client, so the database still
			// produces the whole result.
			returnValue = convertResultToVector(rs, from, to);
			releaseResource(con, st, rs, false);
		} catch (Throwable sqle) {
			if (ConnectionPool.notForDBNet(sqle)) {
				releaseResource(con, st, rs, false);
				if (sqle instanceof OutOfMemoryError) {
					System.gc();
				}
				if (DEBUG) {
					outputError("Exception thrown when execute #" + sql + "# with values:"
							+ stringOf(paramValues));
					outputError(sqle);
				}
				throw new IllegalArgumentException(getErrorMessage(sqle));
			} else {
				pool.closeConnection(con, sql);
				return getVDataWithPrepareStatement(sql, paramValues, from, to);
			}
		}
		// Reached only on the success path, since the error path throws or returns from the retry.
		returnValue.trimToSize();
		return returnValue;
	}

	/**
	 * 查询分页数据,使用 PageData 的 sqlQuery,pageRows和nextPage三个属性进行查询.
	 *
	 * @param pData
	 *            分页对象，必须传入 sqlQuery,pageRows和nextPage 3个字段的值.
	 * @return 传入的 pData 类，其 pageCount，rowCount和 value 三个字段的值被设置
	 * @see PageData
	 */
	public PageData getPageDataWithException(PageData pData) {
		// Reads one window of a paged query into pData; pageCount and rowCount are computed here
		// only when pData's pageCount is zero or below, otherwise the caller's values are kept.
		String queryStmt = pData.getSqlQuery();
		if (queryStmt == null) {
			throw new NullPointerException("sql is null");
		}
		Connection con = getConnection(true);
		Statement st = null;
		ResultSet rs = null;
		Vector returnValue = null;
		try {
			int pages = pData.getPageCount();
			int rowsPerPage = pData.getPageRows();
			int nextPage = pData.getNextPage();
			// A scrollable result is needed because getRowCount calls last and beforeFirst, and
			// the window start uses absolute.
			st = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			try {
				rs = st.executeQuery(queryStmt);
			} catch (SQLException ex) {
				// This SQLState with error code zero is taken as an empty one-page result: rs
				// stays null, and the value below becomes an empty Vector.
				if (ex.getErrorCode() == 0 && "24000".equals(ex.getSQLState())) {
					pages = 1;
					pData.setRowCount(0);
					pData.setPageCount(1);
				} else {
					throw ex;
				}
			}
			if (pages <= 0) {
				int rowCount = getRowCount(rs);
				// Zero rows, or more than a positive maxRowCount, stop here without reading; for
				// maxRowCount 1000 and 1500 rows, rowCount is 1500, value is an empty Vector and
				// pageCount is left as it was. Zero rows set value to null.
				if (rowCount == 0 || (pData.getMaxRowCount() > 0 && rowCount > pData.getMaxRowCount())) {
					releaseResource(con, st, rs, false);
					pData.setRowCount(rowCount);
					pData.setValue(rowCount > 0 ? new Vector(0) : null);
					return pData;
				}
				pData.setRowCount(rowCount);
				// Pages round up; 45 rows at 20 per page give 3. A pageRows of zero or less makes
				// it a single page.
				pages = rowsPerPage > 0 ? (int) Math.ceil((double) rowCount / rowsPerPage) : 1;
				pData.setPageCount(pages);
			}
			// nextPage is clamped to the last page, so asking past the end returns the last page.
			if (nextPage > pages - 1) {
				nextPage = pages - 1;
			}
			// to is the end index of nextPage; with no page size it is the total row count, so all
			// rows are read.
			int to = rowsPerPage > 0 ? (nextPage + 1) * rowsPerPage : pData.getRowCount();

			int currentPage = pData.getCurrentPage();
			// currentPage is clamped to the second-to-last page so from never starts beyond the
			// last page.
			if (currentPage > pages - 2) {
				currentPage = pages - 2;
			}
			// from starts at the page after currentPage; currentPage 0, nextPage 1 and 20 rows per
			// page give from 20 and to 40, so absolute(20) puts the cursor on row 20 and the read
			// takes rows 21 to 40. A currentPage of -1 gives from 0.
			int from = (currentPage + 1) * rowsPerPage;

			try {
				if (from > 0) {
					rs.absolute(from);
				}
			} catch (SQLException ex) {
				// If positioning fails the window collapses to nothing and pageCount is set to the
				// requested page.
				to = from;
				pData.setPageCount(nextPage);
				if (DEBUG) {
					outputError(ex);
				}
			}
			// After absolute, reading restarts at index 0 from the cursor, so the range is rebased
			// to 0 and to minus from.
			pData.setValue((to <= from || rs == null) ? new Vector(0) : convertResultToVector(rs,
					0, to - from));
			releaseResource(con, st, rs, false);
		} catch (Throwable sqle) {
			if (ConnectionPool.notForDBNet(sqle)) {
				releaseResource(con, st, rs, false);
				if (sqle instanceof OutOfMemoryError) {
					System.gc();
				}
				if (DEBUG) {
					outputError("Exception thrown when execute #" + queryStmt + '#');
					outputError(sqle);
				}
				throw new IllegalArgumentException(getErrorMessage(sqle));
			} else {
				pool.closeConnection(con, queryStmt);
				return getPageDataWithException(pData);
			}
		}
		return pData;
	}

	/**
	 * 取结果集的记录的个数.<br>
	 * 调用 last() 方法,使指针移到最末端，记录当前行号，然后调用 beforeFirst() 方法，
	 * 将指针移动到第一行前面，即初始状态，以便读取数据时的循环计算.<br>
	 * 仅对于以下语句的结果集有效： <code>
		st = connection.createStatement( 
					ResultSet.TYPE_SCROLL_INSENSITIVE, 
					ResultSet.CONCUR_READ_ONLY);
	 * </code>
	 *
	 * @param rs
	 *            传入的结果集,不可为 TYPE_FORWARD_ONLY 类型.
	 */
	public int getRowCount(ResultSet rs) throws SQLException {
		int rowCount = 0;
		if (rs.getType() != ResultSet.TYPE_FORWARD_ONLY) {
			try {
				// For the JDBC-ODBC bridge result set the driver's own count is used; any
				// exception there is printed and the cursor method is used instead.
				if (rs instanceof JdbcOdbcResultSet) {
					rowCount = ((JdbcOdbcResultSet) rs).getRowCount();
					return rowCount;
				}
			} catch (Exception ex) {
				System.err.println("DB:getRowCount " + ex);
			}
			// getRow on the last row is the count, and beforeFirst restores the starting position
			// so the caller's next() loop reads from the first row.
			if (rs.last()) {
				rowCount = rs.getRow();
				rs.beforeFirst(); // 取完记录数后，将指针移到第一条记录之前
				return rowCount;
			}
			return 0; // last() 为 false：结果集中没有记录
		} else {
			throw new SQLException("Result set type is TYPE_FORWARD_ONLY");
		}
	}

	/**
	 * 取符合 SQL QUERY 语句的数据集合.
	 *
	 * @param sql
	 *            不属于PreparedStatement语句.
	 * @return 查询结果集
	 * @see #getVDataWithPrepareStatement(String,Object,int,int)
	 */
	public Vector getVDataWithException(String sql) {
		// Reads all rows because to is below from.
		return getVDataWithPrepareStatement(sql, null, 0, -1);
	}

	/**
	 * 取索引从 from 到 to 的符合 SQL QUERY 语句的数据集合. to 小于 from 时取全部数据.
	 *
	 * @param sql
	 *            不属于PreparedStatement语句.
	 * @param from
	 *            取得结果的最小索引
	 * @param to
	 *            取得结果的最大索引
	 * @return 查询结果集
	 * @see #getVDataWithPrepareStatement(String,Object,int,int)
	 */
	public Vector getVDataWithException(String sql, int from, int to) {
		// Passes the window through unchanged; a to equal to from gives an empty result.
		return getVDataWithPrepareStatement(sql, null, from, to);
	}

	/**
	 * 从rs中取得从 from 到 to 索引的数据集合,索引从0开始, to 小于 from 时取全部数据.<br>
	 *
	 * @param rs
	 *            结果集.
	 * @param from
	 *            取得结果的最小索引
	 * @param to
	 *            取得结果的最大索引
	 * @return 查询结果集,每行为一个 LV 对象
	 */
	public Vector convertResultToVector(ResultSet rs, int from, int to) throws SQLException,
			IOException {
		// With a window, both the initial capacity and the growth step equal its size; otherwise
		// both are 20.
		int sizePerBatch = (to > from) ? (to - from) : 20;
		Vector all = new Vector(sizePerBatch, sizePerBatch);
		ResultSetMetaData rsmd;
		rsmd = rs.getMetaData();

		int colCnt = rsmd.getColumnCount();
		// One row array is refilled for every record and passed to a new LV each time.
		Object[] row = new Object[colCnt];

		int[] columnsDataType = getColumnsDataType(rsmd);
		int[] scale = new int[columnsDataType.length];
		int i;
		for (i = 1; i < columnsDataType.length; i++) {
			scale[i] = rsmd.getScale(i);
		}

		// A to below from reads every row; a to equal to from takes the window branch and returns
		// nothing.
		if (to < from) {
			while (rs.next()) {
				for (i = 1; i <= colCnt; i++) {
					row[i - 1] = getOneField(rs, i, columnsDataType[i], 0, scale[i]);
				}
				all.add(new LV(row));
			}
		} else {
			// indx counts rows already read, starting at 0; from 10 and to 15 skip indices 0 to 9,
			// add 10 to 14, and stop after reading index 15.
			int indx = -1;
			while (rs.next()) {
				indx++;
				if (indx < from) {
					continue;
				} else if (indx >= to) {
					break;
				}
				for (i = 1; i <= colCnt; i++) {
					row[i - 1] = getOneField(rs, i, columnsDataType[i], 0, scale[i]);
				}
				all.add(new LV(row));
			}
		}
		all.trimToSize();
		return all;
	}

	/**
	 * 写入从 from 到 to 索引的数据集合,索引从0开始,将结果集以 Object[] 形式写入 ObjectOutputStream.
	 *
	 * @param rs
	 *            结果集.
	 * @param from
	 *            取得结果的最小索引
	 * @param to
	 *            取得结果的最大索引
	 * @param out
	 *            输出流
	 */
	public void writeResult(ResultSet rs, int from, int to, ObjectOutputStream out)
			throws SQLException, IOException {
		// Same reading rules as convertResultToVector, except that here a to equal to from also
		// means all rows.
		ResultSetMetaData rsmd;
		rsmd = rs.getMetaData();

		int colCnt = rsmd.getColumnCount();
		Object[] row = new Object[colCnt];

		int[] columnsDataType = getColumnsDataType(rsmd);
		int[] scale = new int[columnsDataType.length];
		int i;
		for (i = 1; i < columnsDataType.length; i++) {
			scale[i] = rsmd.getScale(i);
		}

		int rowsWrited = 0;
		if (to <= from) {
			while (rs.next()) {
				for (i = 1; i <= colCnt; i++) {
					row[i - 1] = getOneField(rs, i, columnsDataType[i], 0, scale[i]);
				}
				// Each row is written as a clone because ObjectOutputStream sends a back-reference
				// for an object it has already written, so refilling and rewriting the same array
				// would not send the new values.
				out.writeObject(row.clone());
				rowsWrited++;
				// Every 50 rows the stream is flushed and reset, which clears its table of written
				// objects so memory on both ends does not grow with the result size.
				if (rowsWrited == 50) {
					out.flush();
					out.reset();
					rowsWrited = 0;
				}
			}
		} else {
			int indx = -1;
			while (rs.next()) {
				indx++;
				if (indx < from) {
					continue;
				} else if (indx >= to) {
					break;
				}
				for (i = 1; i <= colCnt; i++) {
					row[i - 1] = getOneField(rs, i, columnsDataType[i], 0, scale[i]);
				}
				out.writeObject(row.clone());
				rowsWrited++;
				if (rowsWrited == 50) {
					out.flush();
					out.reset();
					rowsWrited = 0;
				}
			}
		}
	}

	/**
	 * 取结果的类型组.
	 *
	 * @param rsmd
	 *            元结果集.
	 * @return 下标从1开始的类型组
	 */
	public int[] getColumnsDataType(ResultSetMetaData rsmd) throws SQLException {
		// The returned array has one extra slot so column numbers index it directly; slot 0 stays
		// zero.
		int colCnt = rsmd.getColumnCount();
		int[] columnsDataType = new int[colCnt + 1];
		int i;
		int type;
		for (i = 1; i <= colCnt; i++) {
			type = rsmd.getColumnType(i);

			// 类型为 OTHER 且类型名不以 text 结尾的字段按 VARCHAR 处理
			if (type == Types.OTHER && !rsmd.getColumnTypeName(i).endsWith("text")) {
				type = Types.VARCHAR;
			}

			columnsDataType[i] = type;
		}
		return columnsDataType;
	}

	/**
	 * 从rs中取得一个字段的数据.
	 *
	 * @param rs
	 *            结果集.
	 * @param type
	 *            字段类型.
	 * @return 取不到数据则返回对象 <code>DB.NULL</code>.
	 */
	public Object getOneField(ResultSet rs, int i, int type, int precision, int scale)
			throws SQLException {
		// Every branch yields a String or null, and null becomes DB.NULL at the end, so callers
		// never see Java null.
		String fieldValue = null;
		// The do-while(false) lets a branch leave early with break; branches that do not break
		// simply reach the end of the loop.
		do {
			// The configured varchar code is tested first, so if it equals a numeric or date code,
			// that type is read as a plain string.
			if (type == sqlTypeForVarchar) {
				fieldValue = rs.getString(i);
				break;
			} else if (type == Types.NUMERIC || type == Types.DECIMAL) {
				// Only columns with a positive scale are formatted from a BigDecimal; scale 0 or
				// less takes the driver's string form.
				if (scale > 0) {
					BigDecimal numeric = rs.getBigDecimal(i);
					if (numeric != null) {
						ScaleConvert sc = scaleConvert;
						// A configured ScaleConvert applies only to columns whose scale equals its
						// rawScale; for rawScale 4 and targetScale 2, 12.3456 is rescaled to 2
						// places with its roundingMode and then formatted with its own
						// trailing-zero flag.
						if (sc != null && scale == sc.rawScale) {
							if (sc.targetScale != sc.rawScale) {
								numeric = numeric.setScale(sc.targetScale,
										sc.roundingMode);
							}
							fieldValue = StringKit.toString(numeric, sc.reserveTrailingZero);
						} else {
							fieldValue = StringKit.toString(numeric, reserveTrailingZero);
						}
					}
				} else {
					fieldValue = rs.getString(i);
				}
			} else if (type == this.sqlTypeForDate) {
				Timestamp timestamp = rs.getTimestamp(i);
				if (timestamp != null) {
					DateFormat format;
					// A value at 00:00:00 prints with dayFormat alone, one at 09:30 uses
					// datetimeFormat.
					if (timestamp.getHours() == 0 && timestamp.getMinutes() == 0
							&& timestamp.getSeconds() == 0) {
						format = dayFormat;
					} else {
						format = datetimeFormat;
					}
					fieldValue = format.format(timestamp);
				} else {
					fieldValue = null;
				}
			} else if (type == sqlTypeForChar) {
				fieldValue = rs.getString(i);
				if (fieldValue != null) {
					// Trimming removes the padding of fixed-length CHAR values.
					fieldValue = fieldValue.trim();
				}
			} else if (type == Types.TIME) {
				fieldValue = rs.getString(i);
				if (fieldValue != null) {
					// 截取到小数点后两位
					int point = fieldValue.lastIndexOf('.');
					if (point >= 0) {
						// At most two digits are kept after the last dot; 12:30:45.123456 becomes
						// 12:30:45.12, and a value with fewer digits is left as it is.
						fieldValue = fieldValue.substring(0, Math.min(point + 3, fieldValue.length()));
					}
				}
			} else if (type == Types.OTHER) {
				// 按 UnicodeLittle 编码将二进制流读成文本,失败时改用 getString
				InputStreamReader is = null;
				try {
					StringBuffer buffer = new StringBuffer(512);
					is = new InputStreamReader(rs.getBinaryStream(i), "UnicodeLittle");
					char[] one = new char[512];
					int length = 0;
					try {
						while ((length = is.read(one)) > 0) {
							buffer.append(one, 0, length);
						}
					} catch (EOFException e) {
					}
					is.close();
					is = null;
					fieldValue = buffer.toString().trim();
					break;
				} catch (Exception ex) {
					// On any failure the reader is closed quietly and the column is read again
					// with getString, trimmed.
					try {
						if (is != null) {
							is.close();
						}
					} catch (IOException e) {
					}
					fieldValue = rs.getString(i);
					if (fieldValue != null) {
						fieldValue = fieldValue.trim();
					}
					if (DEBUG) {
						outputError(ex);
					}
				}
			} else {
				fieldValue = rs.getString(i);
			}
		} while (false);
		return (fieldValue != null) ? fieldValue : NULL;
	}

	/**
	 * 为PreparedStatement 指定参数.
	 *
	 * @param pstmt
	 *            PreparedStatement实例.
	 * @param paramValue
	 *            参数值,可为一个数组
	 * @exception SQLException
	 *                若出现异常,则抛出此异常.
	 */
	public void setParameters(PreparedStatement pstmt, Object paramValue) throws SQLException {
		// A null value binds nothing, so the statement runs with whatever was bound before.
		if (paramValue == null) {
			return;
		}
		// An Object[] fills positions 1 to n in order; any other value, including a primitive
		// array, is bound alone at position 1.
		if (paramValue instanceof Object[]) {
			Object[] paramValues = (Object[]) paramValue;
			for (int i = 0; i < paramValues.length; i++) {
				setParameter(pstmt, paramValues[i], i + 1);
			}
			return;
		}
		setParameter(pstmt, paramValue, 1);
	}

	/**
	 * 为PreparedStatement 指定参数.
	 *
	 * @param pstmt
	 *            PreparedStatement实例.
	 * @param curr
	 *            参数值.
	 * @param j
	 *            参数位置,从1开始.
	 * @exception SQLException
	 *                若出现异常,则抛出此异常.
	 */
	public void setParameter(PreparedStatement pstmt, Object curr, int j) throws SQLException {
		// A ComboItem is replaced by its id before the checks, so an item with a null or empty id
		// binds SQL NULL.
		if (curr instanceof ComboItem) {
			curr = ((ComboItem) curr).getId();
		}
		// Null and the empty string both bind as VARCHAR NULL, so an empty string is never stored
		// as such.
		if (curr == null || "".equals(curr)) {
			pstmt.setNull(j, Types.VARCHAR);
		} else if (curr instanceof String) {
			// Strings are bound with the configured varchar code, the same one getOneField reads
			// with.
			pstmt.setObject(j, curr, sqlTypeForVarchar);
		} else if (curr instanceof Integer) {
			pstmt.setInt(j, ((Integer) curr).intValue());
		} else if (curr instanceof Date) {
			// Any java.util.Date, including the java.sql subclasses, is bound as a Timestamp with
			// the same millisecond value.
			pstmt
					.setTimestamp(j,
							new Timestamp(((java.util.Date) curr).getTime()));
		} else if (curr instanceof Byte) {
			pstmt.setByte(j, ((Byte) curr).byteValue());
		} else if (curr instanceof Character) {
			pstmt.setObject(j, curr.toString(), sqlTypeForVarchar);
		} else if (curr instanceof Long) {
			pstmt.setLong(j, ((Long) curr).longValue());
		} else if (curr instanceof Calendar) {
			pstmt
					.setTimestamp(j,
							new Timestamp(((Calendar) curr).getTime().getTime()));
		} else if (curr instanceof StringBuffer) {
			StringBuffer sb = (StringBuffer) curr;
			try {
				// The text becomes bytes in the platform default charset, and available() on the
				// byte array stream gives their full count as the length.
				InputStream is = new ByteArrayInputStream(sb.toString().getBytes());
				pstmt.setAsciiStream(j, is, is.available());
			} catch (IOException ex) {
				throw new SQLException(ex.toString());
			}
		} else if (curr instanceof InputStream) {
			InputStream is = (InputStream) curr;
			try {
				// The length is whatever available() reports at bind time.
				pstmt.setBinaryStream(j, is, is.available());
			} catch (IOException ex) {
				throw new SQLException(ex.toString());
			}
		} else {
			// Other types such as BigDecimal, Double or Boolean go to the driver's own setObject
			// mapping.
			pstmt.setObject(j, curr);
		}
	}

	/**
	 * 使用PreparedStatement 执行更新语句.
	 *
	 * @param sql
	 *            更新语句.
	 * @param paramValues
	 *            参数值.
	 * @param rollbackIfZero
	 *            如果effect rows == 0 是否rollback.
	 * @exception IllegalArgumentException
	 *                若出现异常,则抛出此异常.
	 * @return 如果执行影响的记录行数>0则返回true,否则返回false.
	 */
	public boolean preparedUpdate(String sql, Object paramValues, boolean rollbackIfZero) {
		// The value is wrapped in a one-element array, so even a null value takes the prepared
		// path and binds nothing.
		List sqls = new ArrayList(1);
		sqls.add(sql);
		return preparedUpdate(sqls, new Object[]{paramValues}, rollbackIfZero);
	}

	/**
	 * 使用PreparedStatement 批量执行更新语句. sqls 与 paramValues 按索引一一对应.
	 *
	 * @param sqls
	 *            更新语句.
	 * @param paramValues
	 *            参数值.
	 * @param rollbackIfZero
	 *            如果effect rows == 0 是否rollback.
	 * @exception IllegalArgumentException
	 *                若出现异常,则抛出此异常.
	 * @return 如果执行影响的记录行数>0则返回true,否则返回false.
	 */
	public boolean preparedUpdate(List sqls, List paramValues, boolean rollbackIfZero) {
		// List entries must line up with sqls by index, as in the array form.
		return preparedUpdate(sqls, paramValues.toArray(), rollbackIfZero);
	}

	/**
	 * 使用PreparedStatement 批量执行更新语句. sqls 与 paramValues 按索引一一对应.
	 *
	 * @param sqls
	 *            更新语句.
	 * @param paramValues
	 *            参数值.
	 * @param rollbackIfZero
	 *            如果effect rows == 0 是否rollback.
	 * @exception IllegalArgumentException
	 *                若出现异常,则抛出此异常.
	 * @return 如果执行影响的记录行数>0则返回true,否则返回false.
	 */
	public boolean preparedUpdate(List sqls, Object[] paramValues, boolean rollbackIfZero) {
		if (sqls == null) {
			throw new IllegalArgumentException("sqls is null");
		}
		// A null parameter array sends the whole list through plain Statements.
		if (paramValues == null) {
			return updateDataWithException(sqls, rollbackIfZero);
		}

		Connection con = getConnection(false);
		PreparedStatement pstmt = null;
		String sql = null;
		Object values = null;
		try {

			boolean effected = true;
			String lastSql = null;
			int updateCount;
			int i;
			int n = sqls.size();
			// Each sqls entry is run with paramValues at the same index inside one transaction.
			for (i = 0; i < n; i++) {
				sql = (String) sqls.get(i);
				// The statement is prepared again only when the entry is a different String object
				// from the previous one, so consecutive entries sharing one instance reuse it,
				// while equal text in separate instances is prepared again.
				if (sql != lastSql) {
					if (pstmt != null) {
						pstmt.close();
					}
					pstmt = con.prepareStatement(sql);
				}
				setParameters(pstmt, values = paramValues[i]);
				updateCount = pstmt.executeUpdate();
				// Zero-row results are ignored for statements starting with EXEC in any case, a
				// space, or an opening brace, so procedure calls do not count as misses.
				if (updateCount <= 0
						&& !sql.substring(0, 4).toUpperCase().equals("EXEC") && sql.charAt(0) != ' '
						&& sql.charAt(0) != '{') {
					effected = false;
					// With rollbackIfZero the loop stops at the first miss and the exception below
					// rolls everything back; without it the miss is only logged and later
					// statements still run.
					if (rollbackIfZero) {
						break;
					}
					if (DEBUG) {
						outputWarn("Statement #" + sql + "#\n effect " + updateCount
								+ " row(s) with values (" + stringOf(values) + ")");
					}
				}
			}

			if (!effected && rollbackIfZero) {
				// This exception is caught by the handler below like a driver error, which rolls
				// back when notForDBNet is true.
				throw new IllegalArgumentException("需更新的记录不存在");
			} else {
				con.commit();
				releaseResource(con, pstmt, null, false);
			}
			// True only when every checked statement touched at least one row.
			return effected;
		} catch (Throwable ex) {
			if (DEBUG) {
				outputError("Exception thrown when execute #" + sql + "# with values:"
						+ stringOf(values));
				outputError(ex);
			}
			if (ConnectionPool.notForDBNet(ex)) {
				releaseResource(con, pstmt, null, true);
				throw new IllegalArgumentException(getErrorMessage(ex));
			} else {
				pool.closeConnection(con, sql);
				return preparedUpdate(sqls, paramValues, rollbackIfZero);
			}
		}
	}

	/**
	 * 执行更新语句的SQL,如果成功则自动提交,否则自动回滚.
	 *
	 * @param sql
	 *            更新语句.
	 * @param rollbackIfZero
	 *            如果effect rows == 0 是否rollback.
	 */
	public boolean updateDataWithException(String sql, boolean rollbackIfZero) {
		List sqls = new ArrayList(1);
		sqls.add(sql);
		return updateDataWithException(sqls, rollbackIfZero);
	}

	/**
	 * 在同一事务中执行更新语句的SQL,如果成功则自动提交,否则自动回滚.<br>
	 *
	 * @param sqls
	 *            更新语句.
	 * @param rollbackIfZero
	 *            如果effect rows == 0 是否rollback.
	 * @return 是否全部都effect rows > 0.
	 * @exception IllegalArgumentException
	 *                若出现异常,则抛出此异常.
	 */
	public boolean updateDataWithException(List sqls, boolean rollbackIfZero) {
		// A null or empty list is rejected before a connection is taken.
		int size = (sqls != null) ? sqls.size() : 0;
		if (size == 0) {
			throw new IllegalArgumentException("sqls is empty");
		}
		Connection con = getConnection(false);

		Statement st = null;
		String sql = null;
		int updateCount;
		int i = 0;
		try {
			boolean effected = true;

			// One Statement runs every entry in order inside a single transaction.
			st = con.createStatement();
			do {
				sql = (String) sqls.get(i);
				updateCount = st.executeUpdate(sql);
				if (updateCount <= 0
						&& !sql.substring(0, 4).toUpperCase().equals("EXEC") && sql.charAt(0) != ' '
						&& sql.charAt(0) != '{') {
					effected = false;
					// Here the miss throws straight from the loop, so the remaining statements
					// never run and the handler rolls back.
					if (rollbackIfZero) {
						throw new IllegalArgumentException("需更新的记录不存在");
					}
					if (DEBUG) {
						outputWarn("Statement #" + sql + "#\n effect " + updateCount + " rows");
					}
				}
				i++;
			} while (i < size);

			// Commit happens only after every statement succeeded.
			con.commit();
			releaseResource(con, st, null, false);
			return effected;
		} catch (Throwable ex) {
			if (ConnectionPool.notForDBNet(ex)) {
				releaseResource(con, st, null, true);
				if (DEBUG) {
					outputError("Exception thrown when execute #" + sql + '#');
					outputError(ex);
				}
				throw new IllegalArgumentException(getErrorMessage(ex));
			} else {
				pool.closeConnection(con, sql);
				return updateDataWithException(sqls, rollbackIfZero);
			}
		}
	}

	/**
	 * 从连接池得到一个数据库连接. 如果调用者不想自行进行事务管理,请不要使用这个方法. 连接用完后须调用 freeConnection 归还.
	 *
	 * @param autoCommit
	 *            连接的事务提交方式.
	 * @return 可用的数据库连接对象.
	 * @exception IllegalStateException
	 *                若不能获取可用连接,则抛出此异常.
	 * @see #freeConnection
	 */
	public Connection getConnection(boolean autoCommit) {
		// Callers own the returned connection until they give it back through freeConnection.
		Connection con = null;
		try {
			con = pool.getConnection();
			try {
				// Auto-commit is changed only when it differs, and an SQLWarning from that call is
				// ignored.
				if (autoCommit != con.getAutoCommit()) {
					con.setAutoCommit(autoCommit);
				}
			} catch (SQLWarning warning) {
				// 忽略警告
			}
			// Any success clears the failure count used to force a pool rebuild.
			if (errorTimes > 0) {
				errorTimes = 0;
			}

			return con;
		} catch (SQLException se) {
			// A connection that was obtained but could not be configured makes the pool be
			// released.
			if (con != null) {
				pool.release();
			} else {
				PoolManager pm = PoolManager.getInstance();
				// A rebuild is forced only after more than three earlier failures and when the
				// error has no SQLState; from zero, the fifth consecutive such failure forces it.
				boolean mandatory = (errorTimes > 3) && (se.getSQLState() == null);
				if (pm.tryRecreatePools(mandatory)) {
					// After a rebuild the pool is looked up again by name and its settings are
					// re-read; the count then ends at one because of the increment that follows.
					setConnectionPool(pm.getConnectionPool(pool.getName()));
					errorTimes = 0;
				}
				errorTimes++;
			}
			outputError(se);
			// Every failure ends here, so callers always get IllegalStateException rather than
			// SQLException.
			throw new IllegalStateException("无法连接数据库 " + pool.getName() + "\n具体原因："
					+ getErrorMessage(se));
		}
	}

	/**
	 * 释放由连接池分配的数据库连接对象. 调用方用完一个连接后应立即用此方法归还。
	 *
	 * @see #getConnection
	 */
	public void freeConnection(Connection con) {
		freeConnection(con, false);
	}

	/**
	 * 释放由连接池分配的数据库连接对象. 调用方用完一个连接后应立即用此方法归还.
	 *
	 * @see #getConnection
	 */
	public void freeConnection(Connection con, boolean close) {
		try {
			// Any error from the pool while giving the connection back is swallowed.
			pool.freeConnection(con, close);
		} catch (Throwable e) {
		}
	}

	/**
	 * 释放连接池.
	 */
	public void release() {
		pool.release();
	}

	public void outputWarn(String msg) {
		// Warnings go to the pool's log at INFO level with no exception attached.
		pool.log(null, msg, LogWriter.INFO);
	}

	public void outputError(final Object err) {
		if (err instanceof Throwable) {
			StringBuffer digest = null;
			SQLException e;
			// For an SQLException the chain from getNextException is summarised with state, code
			// and message for each entry.
			if (err instanceof SQLException) {
				e = (SQLException) err;
				digest = new StringBuffer();
				int n = 10;
				int i = 1;
				int errorCode;
				int lastErrorCode = -1;
				do {
					errorCode = e.getErrorCode();
					digest.append("SQLState code: ").append(e.getSQLState());
					digest.append(" Error code: ").append(errorCode);
					digest.append(" msg: ").append(e.getMessage());
					e = e.getNextException();
					if (e == null) {
						break;
					}
					// The count rises only when the error code changes, so runs of the same code
					// do not advance it; the walk stops after nine changes.
					if (lastErrorCode != errorCode) {
						i++;
						lastErrorCode = errorCode;
					}
					digest.append('\n');
				} while (i < n);
			}
			// Non-SQL throwables are logged with no digest; other objects are logged as their
			// String.valueOf text.
			pool.log((Throwable) err, digest != null ? digest.toString() : null,
					LogWriter.ERROR);
		} else {
			pool.log(null, String.valueOf(err), LogWriter.ERROR);
		}
	}

	/**
	 * 取错误信息,由连接池提取.
	 */
	public String getErrorMessage(Throwable ex) {
		// Error text comes from the pool, so each pool decides how a failure is worded for
		// callers.
		return pool.getErrorMessage(ex);
	}

	/**
	 * 用同一语句执行批量更新.
	 *
	 * @param prepareSql
	 *            更新语句.
	 * @param paramValues
	 *            各次执行的参数值.
	 * @exception IllegalArgumentException
	 *                若出现异常,则抛出此异常.
	 */
	public void batchUpdate(String prepareSql, List paramValues) {
		// The list is converted so each element is one parameter set.
		batchUpdate(prepareSql, paramValues.toArray());
	}

	/**
	 * 用同一语句执行批量更新.
	 *
	 * @param prepareSql
	 *            更新语句.
	 * @param paramValues
	 *            各次执行的参数值. 同一个语句可以批量用来插入很多值
	 * @exception IllegalArgumentException
	 *                若出现异常,则抛出此异常.
	 */
	public void batchUpdate(String prepareSql, Object[] paramValues) {
		Connection con = getConnection(false);
		PreparedStatement psmt = null;

		Object values = null;
		int index = 0;
		try {
			psmt = con.prepareStatement(prepareSql);
			// The same statement is executed once per parameter set with executeUpdate, and the
			// commit comes only after all of them.
			for (; index < paramValues.length; index++) {
				setParameters(psmt, values = paramValues[index]);
				psmt.executeUpdate();
			}
			con.commit();
			releaseResource(con, psmt, null, false);
		} catch (Exception ex) {
			if (ConnectionPool.notForDBNet(ex)) {
				releaseResource(con, psmt, null, true);
				if (DEBUG) {
					outputError("Error when execute #" + prepareSql + "# with values:"
							+ stringOf(values));
					outputError(ex);
				}
				throw new IllegalArgumentException(getErrorMessage(ex));
			} else {
				pool.closeConnection(con, prepareSql);
				// The retry runs every parameter set again from the first.
				batchUpdate(prepareSql, paramValues);
			}
		}
	}
	
	private static String stringOf(Object o) {
		// Arrays are shown as list text, for example [a, 1]; anything else uses String.valueOf,
		// giving null for null.
		if(!(o instanceof Object[])){
			return String.valueOf(o);
		}
		return Arrays.asList((Object[])o).toString();
	}

	/**
	 * 释放查询资源.
	 *
	 * @param con
	 *            连接.
	 * @param st
	 *            Statement.
	 * @param rs
	 *            ResultSet.
	 * @param rollback
	 *            事务回滚.
	 */
	private void releaseResource(Connection con, Statement st, ResultSet rs, boolean rollback) {
		// The result set is closed before the statement and the statement before the connection,
		// and each close swallows its own error so the later steps still run.
		if (rs != null) {
			try {
				rs.close();
			} catch (Throwable e) {
			}
		}
		if (st != null) {
			try {
				st.close();
			} catch (Throwable e) {
			}
		}
		if (con != null) {
			try {
				if (rollback) {
					con.rollback();
				}
			} catch (Exception e) {
			} finally {
				// The connection goes back to the pool without being closed even when the rollback
				// fails.
				freeConnection(con, false);
			}
		}
	}

	// Table tools
	public static char[] createQuestionMarks(int size) {
		// A count below one is rejected, since the result length would be negative.
		if (size < 1) {
			throw new IllegalArgumentException("size < 1");
		}
		// For size 3 the array length is 5, holding ?,?,? with commas at the odd positions.
		char[] bf = new char[(size << 1) - 1];
		for (int i = 0; i < size; i++) {
			bf[i << 1] = '?';
			if (i < (size - 1)) {
				bf[(i << 1) + 1] = ',';
			}
		}
		return bf;
	}

	// Table tools
	public static int countField(String fieldList) {
		// Counts top-level commas outside quotes and parentheses and adds one; an empty string
		// gives 0.
		char[] chrs = fieldList.toCharArray();
		if (chrs.length == 0) {
			return 0;
		}
		int cnt = 0;
		int chr;
		boolean notInQuatation = true;
		boolean notInDblQuatation = true;
		int parenthesis = 0;
		// Each quote kind toggles only while the other is closed; "a, substr(b,1,2), 'x,y'" counts
		// 3 fields.
		for (int i = 0; i < chrs.length; i++) {
			chr = chrs[i];
			if (chr == '\'' && notInDblQuatation) {
				notInQuatation = !notInQuatation;
			} else if (chr == '"' && notInQuatation) {
				notInDblQuatation = !notInDblQuatation;
			} else if (notInQuatation && notInDblQuatation) {
				if (chr == ',' && parenthesis == 0) {
					cnt++;
				} else if (chr == '(') {
					parenthesis++;
				} else if (chr == ')') {
					parenthesis--;
				}
			}
		}
		return cnt + 1;
	}

	// Table tools
	public static String createIfNullFilter(Object value) {
		// Null or empty gives " IS NULL", a Number is inlined as =5, and other values are quoted
		// with inner quotes doubled, so it's becomes ='it''s'.
		if (value == null || "".equals(value)) {
			return " IS NULL";
		} else if (value instanceof Number) {
			return '=' + value.toString();
		} else {
			return "='" + regulateInput(value.toString()) + '\'';
		}
	}

	// Table tools: 客户端给出、要拼入语句的表名或字段名（可逗号分隔）只许由字母、数字、下划线、汉字与点组成
	public static String checkName(String names) {
		// Each name is one or more letters, digits, underscores, Han characters or dots, and
		// several names are separated by commas with optional spaces; "a.b , c" passes, while "a
		// b" or "a;b" throws.
		if (names == null || !names.matches("[\\w\\p{IsHan}.]+(\\s*,\\s*[\\w\\p{IsHan}.]+)*")) {
			throw new IllegalArgumentException("非法的表名或字段名 " + names);
		}
		return names;
	}

	// Table tools.
	public static String prepareInsertStmt(String table, String fieldList) {
		// Table and field names are inserted as given.
		StringBuffer stmt = new StringBuffer("INSERT INTO ").append(table);
		// An empty field list gives only the INSERT INTO prefix.
		if (fieldList == null || fieldList.length() == 0) {
			return stmt.toString();
		}
		// One placeholder per counted field; "a,b" gives INSERT INTO t(a,b)VALUES(?,?).
		stmt.append('(').append(fieldList).append(")VALUES(").append(
				createQuestionMarks(countField(fieldList))).append(')');
		return stmt.toString();
	}

	// Table tools.
	public static String prepareInsertStmt(String table, String[] fields) {
		StringBuffer sql = new StringBuffer("INSERT INTO ").append(table);
		int cntField;
		// A null or empty array gives only the INSERT INTO prefix.
		if (fields != null && (cntField = fields.length) != 0) {
			sql.append('(');
			for (int i = 0; i < cntField; i++) {
				if (i > 0) {
					sql.append(',');
				}
				sql.append(fields[i]);
			}
			sql.append(")VALUES(").append(createQuestionMarks(cntField)).append(')');
		}
		return sql.toString();
	}

	// Table tools
	public static String prepareUpdateStmt(String table, Object updatedFields, Object primaryKeyFields) {
		// Values must be bound in SET order first and then key order; ("t", {"a","b"}, "id") gives
		// UPDATE t SET a=?,b=? WHERE id=?.
		StringBuffer sql = new StringBuffer("UPDATE ").append(table).append(" SET ");
		appendEqual(sql, updatedFields, false);
		if (primaryKeyFields != null) {
			sql.append(" WHERE ");
			appendEqual(sql, primaryKeyFields, true);
		}
		return sql.toString();
	}

	// Table tools
	public static String prepareDeleteStmt(String table, Object primaryKeyFields) {
		// Produces text such as DELETE t WHERE k1=? AND k2=?, with only key values to bind.
		StringBuffer sql = new StringBuffer("DELETE ").append(table);
		if (primaryKeyFields != null) {
			sql.append(" WHERE ");
			appendEqual(sql, primaryKeyFields, true);
		}
		return sql.toString();
	}

	// Table tools
	public static void appendWherePart(StringBuffer sql, Object keys, Object keysValue,
			List notNullsValueStore) {
		// A null keys value adds no WHERE clause at all.
		if (keys == null) {
			return;
		}
		sql.append(" WHERE ");
		// An array of names needs keysValue to be an Object[] of at least the same length, matched
		// by index.
		if (keys instanceof String[]) {
			int i;
			String[] fieldArray = (String[]) keys;
			Object[] valueArray = (Object[]) keysValue;
			for (i = 0; i < fieldArray.length; i++) {
				if (i > 0) {
					sql.append(" AND ");
				}
				sql.append(fieldArray[i]);
				appendValueCondition(notNullsValueStore, sql, valueArray[i]);
			}
		} else {
			sql.append(keys);
			appendValueCondition(notNullsValueStore, sql, keysValue);
		}
	}

	private static void appendValueCondition(List notNullsValueStore, StringBuffer sql,
			Object valueOne) {
		// Without a value list, values are inlined through createIfNullFilter; with one, non-empty
		// values become ? and are added to the list in order.
		if (notNullsValueStore == null) {
			sql.append(createIfNullFilter(valueOne));
		} else if (valueOne == null || "".equals(valueOne)) {
			// Keys {"a","b"} with values {1, null} give " WHERE a=? AND b IS NULL" and add only 1
			// to the list.
			sql.append(" IS NULL");
		} else {
			sql.append("=?");
			notNullsValueStore.add(valueOne);
		}
	}

	// Table tools.
	public static void appendEqual(StringBuffer sql, Object fields, boolean delimIsAnd) {
		// Array names are joined with AND for key conditions or commas for SET lists; any other
		// object is appended as a single name.
		if (fields instanceof String[]) {
			int i;
			String[] fieldArray = (String[]) fields;
			for (i = 0; i < fieldArray.length; i++) {
				if (i > 0) {
					if (delimIsAnd) {
						sql.append(" AND ");
					} else {
						sql.append(',');
					}
				}
				sql.append(fieldArray[i]).append("=?");
			}
		} else {
			sql.append(fields).append("=?");
		}
	}

	/**
	 * 取 varchar 字段用的数字,不同的jdbc,值也不同.
	 */
	public int getSqlTypeForString() {
		// The same code is used to read varchar columns and to bind String and Character values.
		return sqlTypeForVarchar;
	}

	public void setSqlTypeForString(int sqlTypeForVarchar) {
		// A value set here replaces the pool's sqlTypeForVarchar setting until the pool is set
		// again.
		this.sqlTypeForVarchar = sqlTypeForVarchar;
	}

	/**
	 * 取日期字段用的数字,不同的jdbc,值也不同.
	 */
	public int getSqlTypeForDate() {
		return sqlTypeForDate;
	}

	public void setSqlTypeForDate(int sqlTypeForDate) {
		// Changing this affects which column type getOneField formats as a date.
		this.sqlTypeForDate = sqlTypeForDate;
	}

	/**
	 * 是否存在任何数据,可带条件.
	 */
	public boolean hasAnyData(String table, String key, Object keyValue) {
		// Table and key are inserted as given; the constant select list needs only to produce a
		// row.
		String sql = "SELECT 2 FROM " + table;
		if (key != null && key.length() > 0) {
			sql += " WHERE " + key;
			// A null keyValue produces IS NULL and, being null, also selects the plain Statement
			// path below.
			if (keyValue != null) {
				sql += "=?";
			} else {
				sql += " IS NULL";
			}
		}
		return hasAnyData(sql, keyValue);
	}

	/**
	 * 是否存在任何数据.
	 */
	public boolean hasAnyData(String selectStmt, Object paramValues) {
		Connection con = getConnection(true);
		Statement st = null;
		ResultSet rs = null;
		boolean hasRow = false;
		try {
			if (paramValues != null) {
				st = con.prepareStatement(selectStmt);
				setParameters((PreparedStatement) st, paramValues);
				rs = ((PreparedStatement) st).executeQuery();
			} else {
				st = con.createStatement();
				rs = st.executeQuery(selectStmt);
			}
			// Only the first row is fetched; any row at all gives true.
			hasRow = rs.next();
			releaseResource(con, st, rs, false);
			return hasRow;
		} catch (Throwable sqle) {
			if (ConnectionPool.notForDBNet(sqle)) {
				releaseResource(con, st, rs, false);
				if (DEBUG) {
					outputError("Exception thrown when execute #" + selectStmt + '#');
					outputError(sqle);
				}
				throw new IllegalArgumentException(getErrorMessage(sqle));
			} else {
				pool.closeConnection(con, selectStmt);
				return hasAnyData(selectStmt, paramValues);
			}
		}
	}

	/**
	 * Writes a page of results to the stream: pData first when page information changed, then one
	 * Object[] per row through writeResult.
	 */
	public void writeOutData(PageData pData, ObjectOutputStream out) throws IOException {
		Connection con = getConnection(true);
		Statement st = null;
		ResultSet rs = null;
		boolean sendPagesInfos = false;
		String queryStmt = pData.getSqlQuery();
		try {
			int rowsPerPage = pData.getPageRows();
			int nextPage = 0;
			int pages = 1;
			int currentPage = -1;
			// Paging fields are used only with a positive page size; otherwise a forward-only
			// statement streams every row.
			if (rowsPerPage > 0) {
				st = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
						ResultSet.CONCUR_READ_ONLY);
				nextPage = pData.getNextPage();
				pages = pData.getPageCount();
				currentPage = pData.getCurrentPage();
			} else {
				st = con.createStatement();
			}
			// A null statement or null result set makes the pool be released and the whole write
			// repeated.
			if (st == null) {
				pool.release();
				writeOutData(pData, out);
				return;
			}
			try {
				rs = st.executeQuery(queryStmt);
				if (rs == null) {
					pool.release();
					writeOutData(pData, out);
					return;
				}
			} catch (SQLException ex) {
				// This SQLState with error code zero is treated as an empty single page; rs stays
				// null, so only pData is sent.
				if (ex.getErrorCode() == 0 && "24000".equals(ex.getSQLState())) {
					pages = 1;
					pData.setRowCount(0);
					pData.setPageCount(1);
					sendPagesInfos = true;
					if (DEBUG) {
						outputError(ex);
					}
				} else {
					throw ex;
				}
			}
			if (pages <= 0) {
				// With no rows, or more than a positive maxRowCount, only pData with its row count
				// is sent and no rows follow.
				int rowCount = getRowCount(rs);
				if (rowCount == 0
						|| (pData.getMaxRowCount() > 0 && rowCount > pData.getMaxRowCount())) {
					releaseResource(con, st, rs, false);
					pData.setSqlQuery(null); // 已执行查询，不需要再传回查询语句
					pData.setRowCount(rowCount);
					out.writeObject(pData);
					return;
				}
				pData.setRowCount(rowCount);
				// Reached only with a positive page size, since pages otherwise stays 1; 45 rows
				// at 20 per page give 3.
				pages = (int) Math.ceil((double) rowCount / rowsPerPage);
				pData.setPageCount(pages);
				sendPagesInfos = true;
			}
			int from = 0;
			int to = -1;

			if (rowsPerPage > 0) {
				// The window clamping is the same as in getPageDataWithException.
				if (nextPage > pages - 1) {
					nextPage = pages - 1;
				}
				to = (nextPage + 1) * rowsPerPage;

				if (currentPage > pages - 2) {
					currentPage = pages - 2;
				}
				from = (currentPage + 1) * rowsPerPage;
				if (from > 0) {
					try {
						// Once positioned, the range is rebased to the cursor; from 20 and to 40
						// become 0 and 20, so writeResult reads the next 20 rows.
						if (rs.absolute(from)) { // 定位成功后从当前位置开始计数
							to -= from;
							from = 0;
						}
					} catch (SQLException ex) {
						// A positioning failure suppresses all rows and reports the requested page
						// as the page count.
						from = -1;
						to = -1;
						pData.setPageCount(nextPage);
						sendPagesInfos = true;
						if (DEBUG) {
							outputError(ex);
						}
					}
				}
			}
			if (sendPagesInfos && rowsPerPage > 0) {
				// The query text is dropped from the copy sent back because it has already run.
				pData.setSqlQuery(null); // 已执行查询，不需要再传回查询语句
				out.writeObject(pData);
			}
			if (from >= 0 && rs != null) {
				writeResult(rs, from, to, out);
			}

			releaseResource(con, st, rs, false);
		} catch (Throwable e) {
			if (ConnectionPool.notForDBNet(e)) {
				releaseResource(con, st, rs, false);
			} else if (e instanceof SQLException) {
				pool.closeConnection(con, queryStmt);
				writeOutData(pData, out);
				return;
			}
			// I/O failures are not logged and are rethrown as they are; other failures, after
			// logging, become IllegalArgumentException, with a collection requested first for
			// OutOfMemoryError.
			if (DEBUG && !(e instanceof IOException)) {
				outputError("Exception thrown when execute #" + queryStmt + '#');
				outputError(e);
			}
			if (e instanceof OutOfMemoryError) {
				System.gc();
			} else if (e instanceof IOException) {
				throw (IOException) e;
			}
			throw new IllegalArgumentException(getErrorMessage(e));
		}
	}

	/**
	 * These setters lock on this DB instance and pass the value straight to the pool.
	 */
	public synchronized void setConnectionURL(String newURL) {
		pool.setConnectionURL(newURL);
	}

	public synchronized void setUser(String user) {
		pool.setUser(user);
	}

	public synchronized void setPassword(String password) {
		pool.setPassword(password);
	}

	/**
	 * Gives direct access to the pool used by every method here.
	 */
	public ConnectionPool getPool() {
		return this.pool;
	}

	public static String regulateInput(String userInputString) {
		// Doubles each single quote so the text can sit inside a quoted SQL literal, turning it's
		// into it''s; null and text without quotes are returned unchanged.
		if (userInputString != null && userInputString.indexOf('\'') >= 0) {
			return userInputString.replaceAll("[']", "''");
		}
		return userInputString;
	}

}
