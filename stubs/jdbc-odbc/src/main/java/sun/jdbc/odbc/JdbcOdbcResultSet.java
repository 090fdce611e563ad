package sun.jdbc.odbc;

/**
 * Stand-in for the JDBC-ODBC bridge's result set, which Java removed in version 8.
 * DB.getRowCount only tests for it; no driver here creates one.
 */
public abstract class JdbcOdbcResultSet implements java.sql.ResultSet {

	public abstract int getRowCount();
}
