package stubs.erpjdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Stand-in for the JDBC driver of the ERP database (SQL Server). URL {@code jdbc:tsql:<H2 URL without jdbc:h2:>}.
 * Each statement goes to H2 as it is, except that the INTO which T-SQL lets out of {@code INSERT t(...)VALUES}
 * is added; nothing more.
 */
public class TsqlDriver implements Driver {

	private static final String PREFIX = "jdbc:tsql:";

	/** INSERT not followed by INTO */
	private static final Pattern INSERT = Pattern.compile("^(\\s*INSERT)\\s++(?!INTO\\b)", Pattern.CASE_INSENSITIVE);

	static {
		try {
			DriverManager.registerDriver(new TsqlDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	static String toH2(String sql) {
		return INSERT.matcher(sql).replaceFirst("$1 INTO ");
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		Connection con = new org.h2.Driver().connect("jdbc:h2:" + url.substring(PREFIX.length()), info);
		return (Connection) wrap(con, Connection.class);
	}

	/** A proxy handing the SQL text of each call (the first String argument) to H2 with the INTO added */
	private static Object wrap(Object target, Class<?> type) {
		InvocationHandler h = (proxy, method, args) -> {
			if (args != null && args.length > 0 && args[0] instanceof String && method.getParameterTypes()[0] == String.class) {
				args[0] = toH2((String) args[0]);
			}
			try {
				Object result = method.invoke(target, args);
				return result instanceof Statement && method.getReturnType() == Statement.class ? wrap(result, Statement.class) : result;
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		};
		return Proxy.newProxyInstance(TsqlDriver.class.getClassLoader(), new Class<?>[] { type }, h);
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
