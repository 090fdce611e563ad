/*
 * Keeps a pool of JDBC connections whose settings come from a Properties object, with every key
 * prefixed by the pool name. getConnection loops over getPooledConnection, which hands out an idle
 * connection or opens a new one through newConnection until maxConns are checked out; otherwise
 * the caller waits on the pool's monitor until freeConnection calls notifyAll or the login timeout
 * runs out. When url2 is set, a failed open flips 用主路径连接 so that later opens use the other
 * address. release interrupts threads that are opening connections, closes the idle ones and
 * resets the count; the URL, user and password setters call it. getErrorMessage turns chained
 * SQLExceptions into readable text using errorAndMessages and databaseLogo.
 */
package com.solrinix.dbpool;

import com.solrinix.log.LogWriter;
import com.solrinix.security.Encryptor;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * This class represents a connection pool. It creates new connections on
 * demand, up to a max number if specified. It verifies connections when they
 * are returned to the pool.
 */
public final class ConnectionPool {

    /**
     * Prefix for every configuration key; when null, keys are looked up as given.
     */
    private final String name;

    /**
     * Primary JDBC URL, replaced by setConnectionURL; initPool always uses this one.
     */
    private String URL;

    /**
     * Read once from "url2"; when null, getPooledConnection rethrows the first failure instead of
     * switching addresses.
     */
    private final String URL2;//给URL配个备用URL2

    /**
     * Chooses between URL and URL2 for new connections in getPooledConnection; it is flipped after
     * a failed open and stays flipped for later calls.
     */
    private boolean 用主路径连接 = true;

    private String user;

    /**
     * After construction this may hold the value returned by the configured encryptor, not the raw
     * property.
     */
    private String password;

    /**
     * Cap on checked-out connections; 0 means no cap.
     */
    private int maxConns;

    /**
     * Login wait in milliseconds, always positive.
     */
    private final int timeOut;

    private final LogWriter logWriter;

    /**
     * Statement run on each new physical connection; null or empty skips it.
     */
    private final String SQLsessionConfig;

    /**
     * Connections handed out by getConnection and not yet returned; connections opened by initPool
     * are not counted.
     */
    private int checkedOut;

    /**
     * Idle connections, removed from index 0 and appended at the end, so the oldest is handed out
     * first.
     */
    private final Vector freeConnections;

    private String databaseLogo = null;

    /**
     * Maps error codes or SQL states to the messages to report.
     */
    final Properties errorAndMessages = new Properties();

    /**
     * Shared with the caller, so setProperty writes into the caller's object.
     */
    private final Properties configProperties;

    /**
     * Stays null when no "driver" property is set or loading it fails.
     */
    private Driver driver;

    /**
     * Threads currently opening a connection inside getPooledConnection, so that release can
     * interrupt them.
     */
    private final List<Thread> newConnectionCallThreads = new ArrayList<Thread>();

    /**
     * A message is written only when its level is <= logLevel, so larger values produce more
     * output.
     */
    int logLevel;

    /**
     * Instantiates a connection pool with the given name.
     */
    public ConnectionPool(String nm, LogWriter lw, Properties conf) {
        name = nm;
        configProperties = conf;
        // Every lookup goes through getProperty, so on a pool named "main" this reads
        // "main.loglevel".
        String logLevelStr = getProperty("loglevel");
        if (logLevelStr == null) {
            logLevelStr = "info";
        }
        logLevel = LogWriter.getLogLevel(logLevelStr);
        logWriter = lw;

        String driverName = getProperty("driver");
        if (driverName != null && driverName.length() > 0) {
            // A failure here is only logged; the pool is still built and relies on drivers already
            // registered with DriverManager.
            try {
                driver =
                        (Driver)Class.forName(driverName).newInstance();
                DriverManager.registerDriver(driver);
            } catch (Exception e) {
                if (LogWriter.ERROR <= logLevel) {
                    lw.log(e,
                            "Can't register JDBC driver: " + driverName,
                            LogWriter.ERROR);
                }
            }
        }

        URL = getProperty("url");

        URL2 = getProperty("url2");

        user = getProperty("user"); // (user name may be empty)
        password = getProperty("password"); // (password may be empty)

        String encryptorClass;
        // Decryption runs only when the password is non-empty and the JVM property
        // db.config.encryptor names a class; if that fails, the value is kept as read and the
        // error goes to standard output.
        if (password != null && password.length() > 0
                && (encryptorClass = System.getProperty(
                "db.config.encryptor")) != null) {
            try {
                Class c = Class.forName(encryptorClass);
                Encryptor encryptor = (Encryptor)c.newInstance();
                password = encryptor.dencrypt(password);
            } catch (Exception ex) {
                System.out.println("when instantiate encryptor class "
                        + encryptorClass + ", caught exception:" + ex);
            }
        }

        // Defaults to 10; zero or negative values become 0, so "maxconns=-3" removes the cap. The
        // same value sets the vector's initial capacity.
        int max = getIntegerProperty("maxconns", 10);
        freeConnections = new Vector(maxConns = max > 0 ? max : 0);

        // Converts seconds to milliseconds: 3 gives 3000, while 0, a negative value or a missing
        // value all end up as 5000.
        int timeOut = getIntegerProperty("logintimeout", 5);
        this.timeOut = timeOut > 0 ? timeOut * 1000 : 5000;

        SQLsessionConfig = getProperty("sessionConfigStatement");

        String value = getProperty("databaseLogo");
        if (value != null && value.length() > 0) {
            databaseLogo = value;
        }

        if (logLevel >= LogWriter.INFO) {
            lw.log("New pool created", LogWriter.INFO);
        }

        // Connections opened here go straight to the idle list and do not raise checkedOut.
        int initConns = getIntegerProperty("initconns", 0);
        if (initConns > 0) {
            initPool(initConns);
        }
    }

    // Property acessors:

    public String getProperty(String id) {
        // For pool "main" and id "url" the key is "main.url".
        return configProperties.getProperty(
                name != null ? name + "." + id : id);
    }

    public synchronized String setProperty(String id, String value) {
        // Returns the previous value for the prefixed key, or null if there was none.
        return (String)configProperties.setProperty(
                name != null ? name + "." + id : id, value);
    }

    public int getIntegerProperty(String id, int defaultValue) {
        try {
            // A missing property makes parseInt throw, so both absent and non-numeric values yield
            // defaultValue.
            return Integer.parseInt(getProperty(id));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    private void initPool(int initConns)  {
        try {
            // Stops at the first failure; connections already opened stay in the pool, and the
            // error is logged, not thrown.
            for (int i = 0; i < initConns; ++i) {
                freeConnections.addElement(newConnection(URL));
            }
        } catch (SQLException e) {
            if (LogWriter.ERROR <= logLevel) {
                logWriter.log(null, "When initialize connection pool:" + e.getMessage(), LogWriter.ERROR);
            }
        }

    }

    /**
     * Gets a connection from the pool (or creates one if necessary/possible).
     */
    public Connection getConnection() throws SQLException {
        return getConnection(timeOut);
    }

    /**
     * Gets a connection from the pool (or creates one if necessary/possible).
     * Waits at most the given amount of time.
     */
    private synchronized Connection getConnection(long timeout) throws SQLException {
        // The method is synchronized, so wait releases the monitor and lets freeConnection enter
        // and call notifyAll.
        long startTime = System.currentTimeMillis();
        long remaining = timeout;
        Connection conn = null;

        do {
            // Null means only that the cap is reached; a failure to open a connection throws out
            // of this loop at once, without waiting.
            if ((conn = getPooledConnection()) != null) {
                ++checkedOut;

                if (LogWriter.INFO <= logLevel) {
                    logWriter.log("Delivered connection from pool", LogWriter.INFO);
                    if (LogWriter.DEBUG <= logLevel) {
                        logWriter.log(getStatus(), LogWriter.DEBUG);
                    }
                }
                return conn;
            }

            // Can't get a connection now; wait.
            try {
                if (LogWriter.DEBUG <= logLevel) {
                    logWriter.log("Waiting for connection. Timeout="
                            + remaining, LogWriter.DEBUG);
                }
                // remaining is always positive here, since timeOut is at least 5000 ms on the
                // first pass and the loop ends once it drops to 0 or below.
                wait(remaining);
            } catch (InterruptedException ie) {
            }

            // Interrupts and spurious wake-ups are absorbed by recomputing the time left: with a
            // timeout of 5000 and a wake after 1200 ms when another thread took the freed
            // connection, it waits again for 3800 ms.
            remaining = timeout - (System.currentTimeMillis() - startTime);
        } while (remaining > 0);

        if (LogWriter.DEBUG <= logLevel) {
            logWriter.log("Time-out while waiting for connection", LogWriter.DEBUG);
        }

        // The caller gets SQLState S1T00 when the whole timeout passes without a connection.
        throw new SQLException("getConnection() timed-out", "S1T00");
    }

    /**
     * Checks if the connection is still usable and turns off autocommit.
     */
    private boolean checkConnection(Connection con) {
        try {
            // Usability is judged only by whether the autocommit calls succeed; no query is sent.
            if (con.getAutoCommit()) {
                con.setAutoCommit(false);
            }
        } catch (SQLWarning warning) {
            // It's not a critical issue if autocommit is not supported.
        } catch (SQLException ex) {
            if (LogWriter.ERROR <= logLevel) {
                logWriter.log("检查连接状态时，" + ex.getMessage(), LogWriter.ERROR);
            }
            return false;
        }
        return true;
    }

    /**
     * 判定异常是否与网络或数据库连接无关；属于连接类异常（SQLSTATE 08xxx 或错误码 17002）时返回false。
     */
    public static boolean notForDBNet(Throwable e) {
        SQLException se;
        String state;
        if (e instanceof SQLException) {
            se = (SQLException)e;
            // Only the top exception and at most one chained exception are checked, and the
            // chained one only when the top exception has a SQLState. For example, state "42000"
            // with a next exception in state "08006" returns false.
            if ((state = se.getSQLState()) == null) {
                if (se.getErrorCode() == 17002) {
                    return false;
                }
            } else {
                if (state.startsWith("08")) {
                    return false;
                }
                // Also examine the next chained exception.
                if (se.getNextException() != null) {
                    se = se.getNextException();
                    if ((state = se.getSQLState()) == null) {
                        if (se.getErrorCode() == 17002) {
                            return false;
                        }
                    } else if (state.startsWith("08")) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Gets a connection from the pool, or creates a new one if none is free.
     * Returns null when all maxConns connections are checked out.
     */
    private synchronized Connection getPooledConnection()
            throws SQLException {
        Connection conn = null;
        boolean outputInfo = LogWriter.INFO <= this.logLevel;
        if (freeConnections.size() > 0) {
            // Idle connections are handed out as they are, with no check; they were checked when
            // they were returned.
            conn = (Connection)freeConnections.remove(0);
            //用缓存的连接不判定
            if (outputInfo) {
                logWriter.info("从连接池获取到一个既有连接 " + conn.hashCode());
            }
            return conn;
        }

        // Only checked-out connections count toward the cap: with maxConns 10 and checkedOut 10,
        // null makes getConnection wait.
        if (maxConns != 0 && checkedOut >= maxConns) {
            return null;
        }

        String url = 用主路径连接 ? URL : URL2;
        long start = System.currentTimeMillis(), interval;
        try {
            try {
                // The thread is registered before the open that may block, so release can
                // interrupt it; the finally block always removes it.
                newConnectionCallThreads.add(Thread.currentThread());
                if (outputInfo) {
                    logWriter.info("尝试建立新连接 " + url + "。已创建的连接数 " + checkedOut);
                }
                conn = newConnection(url);

                if (outputInfo) {
                    interval = System.currentTimeMillis() - start;
                    logWriter.info(
                            "成功建立新连接 " + url + "。耗时 " + interval + " 毫秒。连接号 " + conn.hashCode());
                }
            } catch (SQLException ex) {
                if (URL2 == null) {
                    if (LogWriter.ERROR <= logLevel) {
                        interval = System.currentTimeMillis() - start;
                        logWriter.error(
                                "使用地址 " + url + " 建立新连接出错：" + ex + "。耗时 " + interval + " 毫秒");
                    }
                    throw ex;
                }
                // The flip persists even if the second attempt also fails, so the next call starts
                // with the other address.
                用主路径连接 = !用主路径连接;
                url = 用主路径连接 ? URL : URL2;
                try {
                    if (outputInfo) {
                        interval = System.currentTimeMillis() - start;
                        logWriter.info(
                                "切换连接地址 " + url + "。用之前地址尝试连接耗时 " + interval + " 毫秒");
                        // The timer is reset only when info logging is on, because it is only used
                        // in those log lines.
                        start = System.currentTimeMillis();
                    }
                    conn = newConnection(url);
                    if (outputInfo) {
                        interval = System.currentTimeMillis() - start;
                        logWriter.info(
                                "切换连接地址 " + url + " 后，新建连接成功。 耗时 " + interval + " 毫秒");
                    }
                } catch (SQLException ex2) {
                    if (LogWriter.ERROR <= logLevel) {
                        interval = System.currentTimeMillis() - start;
                        logWriter.error(
                                "切换连接地址 " + url + " 后，依旧无法建立新连接。出错信息为：" + ex2 + "。耗时 " + interval + " 毫秒");
                    }
                    // The exception from the first address is rethrown; the second failure, ex2,
                    // is only logged.
                    throw ex;
                }
            }

            return conn;
        } finally {
            newConnectionCallThreads.remove(Thread.currentThread());
        }
    }

    /**
     * Creates a new physical connection.
     */
    private Connection newConnection(String url) throws SQLException {
        Connection conn = null;
        // Without a user name, the connection is made from the URL alone, and the warning clearing
        // and autocommit check are skipped.
        if (user == null || user.length() == 0) {
            conn = DriverManager.getConnection(url);
        } else {
            if (logLevel >= LogWriter.DEBUG) {
                logWriter.log("尝试新建连接 " + url + " 用户名 " + user, LogWriter.DEBUG);
            }
            conn = DriverManager.getConnection(url,
                    user,
                    password);

            conn.clearWarnings();
            // Check the connection
            checkConnection(conn);
        }

        // Executes client session SQL configuration statement.
        String sql = SQLsessionConfig;
        if (sql != null && sql.length() > 0) {
            Statement stmt = null;
            try {
                stmt = conn.createStatement();
                stmt.execute(sql);
                // Commits only when autocommit is off, which is the normal case after
                // checkConnection, so session settings made inside a transaction take effect.
                if (!conn.getAutoCommit()) {
                    conn.commit();
                }
            } catch (SQLException ex) {
                try {
                    // On failure the connection is closed before the exception is rethrown, so
                    // callers never receive a half-configured connection.
                    conn.close();
                } catch (SQLException e) {
                }
                if (LogWriter.INFO <= logLevel) {
                    logWriter.log("初始化新建连接失败：" + ex.getMessage() + "。初始化语句：" + SQLsessionConfig, LogWriter.INFO);
                }
                throw ex;
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }
        }

        if (LogWriter.INFO <= logLevel) {
            logWriter.log("新建了一个连接 " + conn.hashCode(), LogWriter.INFO);
        }

        return conn;
    }

    /**
     * Returns a connection to the pool.
     */
    public void freeConnection(Connection conn) {
        freeConnection(conn, false);
    }

    /**
     * Returns a connection to the pool, or closes it if requested.
     */
    public void freeConnection(Connection conn, boolean close) {
        // Null is logged and ignored, and checkedOut is left as it is.
        if (conn == null) {
            if (LogWriter.ERROR <= logLevel) {
                logWriter.log("Free null connection", LogWriter.ERROR);
            }
            return;
        }

        // When checkedOut is already 0, for example after release reset it, a returned connection
        // falls through to the else branch and is closed rather than pooled.
        if (!close && checkedOut != 0) {
            // Check the connection before placing it in the pool.
            if (!checkConnection(conn)) {
                // The recursive call closes the connection, lowers the count and wakes waiters,
                // freeing a slot for a fresh connection.
                freeConnection(conn, true);
                if (LogWriter.INFO <= logLevel) {
                    logWriter.info("关闭无效连接 " + conn.hashCode());
                }
                return;
            }

            synchronized (this) {
                // This guard keeps the count from going below 0.
                if (checkedOut > 0) {
                    --checkedOut;
                }

                freeConnections.addElement(conn);
                // Wakes threads blocked in getConnection so they can take this connection.
                notifyAll();
            }

            if (LogWriter.INFO <= logLevel) {
                logWriter.log("收回一个连接 " + conn.hashCode(), LogWriter.INFO);
                if (LogWriter.DEBUG <= logLevel) {
                    logWriter.log(getStatus(), LogWriter.DEBUG);
                }
            }
        } else {
            try {
                conn.close();
            } catch (SQLException e) {
            }
            // With close false this branch only closes the connection, because checkedOut was
            // already 0.
            if (close) {
                synchronized (this) {
                    if (checkedOut > 0) {
                        --checkedOut;
                    }
                    // Waiters are woken because the freed slot lets one of them open a new
                    // connection.
                    notifyAll();
                }
                if (LogWriter.DEBUG <= logLevel) {
                    logWriter.log("主动关闭连接 " + conn.hashCode(), LogWriter.DEBUG);
                }
            }
        }
    }

    /**
     * Closes all the connections in this pool.
     */
    public void release() {
        final List<Thread> newConnectionCallThreads = this.newConnectionCallThreads;
        // The interrupts are sent outside the monitor and any exception is ignored; what an
        // interrupt does to a blocked open depends on the driver.
        if (newConnectionCallThreads != null && newConnectionCallThreads.size() > 0) {
            try {
                for (Thread x : newConnectionCallThreads) {
                    x.interrupt();
                }
            } catch (Exception e) {
            }
        }
        synchronized (this) {
            // Only idle connections are closed; checked-out ones stay with their callers and are
            // closed by freeConnection when returned, since checkedOut becomes 0.
            Enumeration allConnections = freeConnections.elements();
            while (allConnections.hasMoreElements()) {
                Connection con = (Connection)allConnections.nextElement();

                try {
                    con.close();
                    if (LogWriter.INFO <= logLevel) {
                        logWriter.log("Closed connection", LogWriter.INFO);
                    }
                } catch (SQLException e) {
                    if (LogWriter.INFO <= logLevel) {
                        logWriter.log(e, "Couldn't close connection", LogWriter.INFO);
                    }
                }
            }

            freeConnections.removeAllElements();
        }
        checkedOut = 0;
        if (logWriter != null) {
            // The log writer is stopped on every release, including those triggered by the setters
            // and by closeConnection.
            logWriter.stop();
        }
    }

    /**
     * Returns the status of this connection pool.
     */
    private String getStatus() {
        // The total is idle plus checked-out: 3 idle and 7 out gives "Total connections: 10".
        return new StringBuilder("Total connections: ")
                .append(freeConnections.size() + checkedOut)
                .append(" Available: ").append(freeConnections.size())
                .append(" Checked-out: ").append(checkedOut)
                .toString();
    }

    public String getErrorMessage(Throwable ex) {
        String message = ex.getLocalizedMessage();
        if (message == null) {
            // A top-level exception with no message returns its toString without walking any
            // chain.
            return ex.toString();
        }
        if (!(ex instanceof SQLException)) {
            return message;
        }

        SQLException se = (SQLException)ex;
        // Extracts the core of the exception message regardless of database.
        String logoStart = databaseLogo;
        // With no logo, the length is Integer.MAX_VALUE, so the length test below always fails and
        // no prefix is stripped.
        int logLength = (logoStart != null && logoStart.length() > 0)
                ? logoStart.length() : Integer.MAX_VALUE;
        Properties errorMsgMap = errorAndMessages;

        String refinedMsg = null;
        message = "";
        StringBuffer msgBuffer = null;
        int depth = 1;
        int lines = 1;
        do {
            // Warnings are skipped, and lines starts at 1, so at most 19 messages are collected.
            if (!(se instanceof SQLWarning) && lines < 20) {
                String nextMsg = se.getLocalizedMessage() != null ? se.getLocalizedMessage() : se.toString();
                if (errorMsgMap != null) {
                    // A mapped message is looked up by error code when it is non-zero, otherwise
                    // by SQLState.
                    if (se.getErrorCode() != 0) {
                        refinedMsg = errorMsgMap.getProperty(
                                Integer.toString(se.getErrorCode()));
                    } else {
                        refinedMsg = se.getSQLState() != null
                                ? errorMsgMap.getProperty(se.getSQLState())
                                : null;
                    }
                }
                if (refinedMsg == null) {
                    // Strips the logo and anything after the first newline: with logo "[DB]" the
                    // text "[DB]table missing\n..." becomes "table missing". indexOf returns -1
                    // when there is no newline, hence the end > 0 test.
                    if (nextMsg.length() >= logLength
                            && nextMsg.startsWith(logoStart, 0)) {
                        int start = logoStart.length();
                        int end = nextMsg.indexOf('\n', start);
                        nextMsg = nextMsg.substring(
                                start, end > 0 ? end : nextMsg.length());
                    }
                } else {
                    nextMsg = refinedMsg;
                }
                if (nextMsg.length() > 0) {
                    ++lines;
                    if (message.length() > 0) {
                        // The buffer is created only when a second message arrives, so a single
                        // message is returned without copying.
                        if (msgBuffer == null) {
                            msgBuffer = new StringBuffer(message);
                        }
                        msgBuffer.append('\n').append(nextMsg);
                    } else {
                        message = nextMsg;
                    }
                }
            }
            // depth counts every link in the chain, including skipped warnings and links beyond
            // the line limit.
            if ((se = se.getNextException()) != null) {
                ++depth;
            }
        } while (se != null);

        // Long chains end with a marker: a chain of 25 exceptions ends with "...25".
        if (depth >= 20) {
            if (msgBuffer == null) {
                msgBuffer = new StringBuffer(message);
            }
            if (msgBuffer.length() > 1) {
                msgBuffer.append('\n');
            }
            msgBuffer.append("...").append(depth);
        }

        return msgBuffer == null ? message : msgBuffer.toString();
    }

    /**
     * Sets the JDBC connection URL for this connection pool.
     */
    public synchronized void setConnectionURL(String newURL) {
        String old = URL;
        // Changing the URL releases the idle connections so new ones use it; 用主路径连接 is not reset,
        // so a pool that switched to URL2 keeps using it.
        if (!newURL.equals(old)) {
            URL = newURL;
            release();
        }
    }

    /**
     * Sets the JDBC database user name for this connection pool.
     */
    public synchronized void setUser(String user) {
        String old = this.user;
        // Compares with null handled: null to null is a no-op, and any other change releases the
        // pool.
        if ((old == null && user != null)
                || (old != null && !old.equals(user))) {
            this.user = user;
            release();
        }
    }

    /**
     * Sets the password for the database user of this connection pool.
     */
    public synchronized void setPassword(String password) {
        String old = this.password;

        // The new password is stored as given; the encryptor step from the constructor is not
        // applied.
        if ((old == null && password != null)
                || (old != null && !old.equals(password))) {
            this.password = password;
            release();
        }

    }

    public String getName() {
        return name;
    }

    public void log(Throwable t, String msg, int severityLevel) {
        // Applies the same threshold as the pool's own logging: the message is written only when
        // severityLevel <= logLevel.
        if (severityLevel <= logLevel) {
            logWriter.log(t, msg, severityLevel);
        }
    }

    public String getConnectionURL() {
        return URL;
    }

    public void closeConnection(java.sql.Connection con, String reason) {

        try {
            // Close failures are ignored; the connection is not returned to the pool, and
            // checkedOut is not lowered here but is reset to 0 by the release call below.
            con.close();
        } catch (Exception ignored) {
        }

        release();//先把原来的连接池解决掉

        if (logLevel >= LogWriter.ERROR) {
            // hashCode is taken after the connection is closed, which only labels the log line.
            logWriter.error("执行语句 " + reason + " 时发现从连接池获取的连接不再可用，需要重新创建！连接号 " + con.hashCode());
        }
    }

    public LogWriter getLogger() {
        return logWriter;
    }

}
