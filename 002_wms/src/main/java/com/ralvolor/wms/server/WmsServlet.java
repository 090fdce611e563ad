/*
 * Starts the WMS service. init opens the "db1" pool and runs the bundled schema script only when
 * no ZC_YHXX table exists yet. It then points RemoteAccesser at the monitor URL and user taken
 * from the pool properties, and registers three service catalogs whose managers share the same db
 * and erp DB handles. The servlet also passes itself to ModuleManager as its ServiceLog, so
 * logServiceWillCommited supplies the log insert for user changes.
 */
package com.ralvolor.wms.server;

import java.io.PrintWriter;

import javax.servlet.ServletException;

import com.ralvolor.wms.cpgl.server.CprkglManager;
import com.ralvolor.wms.stock.server.CkczManager;
import com.ralvolor.wms.util.ServerUtil;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.dbpool.PoolManager;
import com.solrinix.dbvisit.DB;
import com.solrinix.log.LogWriter;
import com.solrinix.purview.data.Constant;
import com.solrinix.purview.data.YHXX;
import com.solrinix.purview.server.ModuleManager;
import com.solrinix.servlet.ZCSecureServlet;
import com.zaldeza.frame.server.ServiceLog;

/**
 * WMS 服务的启动：打开连接池（数据库为空时建立表结构），指向监控系统，注册各服务。
 */
public class WmsServlet extends ZCSecureServlet implements ServiceLog {

	/** 服务目录：权限管理、产品入库管理、库存操作 */
	public static final int CATALOG_PURVIEW = 1, CATALOG_CPRKGL = 2, CATALOG_CKCZ = 3;

	public void init() throws ServletException {
		PoolManager pm = PoolManager.getInstance();
		DB db = new DB("db1");
		// UPPER makes the table-name match case-insensitive, and getInt turns a null or empty
		// count into 0, so an empty database gets the script.
		if (ServerUtil.getInt(db.getSingleField(
				"SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME)='ZC_YHXX'", null)) == 0) {
			db.updateDataWithException("RUNSCRIPT FROM 'classpath:/schema/wms.sql' CHARSET 'UTF-8'", false);
		}
		RemoteAccesser.setRootServlet(pm.getProperty("monitor.url"));
		RemoteAccesser.setUser(pm.getProperty("monitor.user"));
		DB erpdb = new DB("erp");
		LogWriter logWriter = new LogWriter("wms", LogWriter.getLogLevel(pm.getProperty("log.level")),
				new PrintWriter(System.out, true));
		// userManager is inherited from ZCSecureServlet; passing this hands ModuleManager the
		// ServiceLog callback below.
		userManager = new ModuleManager(db, "ModuleManager", this);
		registerService(CATALOG_PURVIEW, userManager);
		registerService(CATALOG_CPRKGL, new CprkglManager(db, erpdb));
		// Only the stock manager gets the two extra connections, f5 and f6, and the logger that
		// writes to standard output.
		registerService(CATALOG_CKCZ, new CkczManager(db, erpdb, new DB("f5"), new DB("f6"), logWriter));
	}

	/** 用户的增、改、删在同一事务中写操作日志 */
	public void logServiceWillCommited(String serviceName, int operation, Object data, String origin,
			Object[] sqlAndParams) {
		// Operation codes other than the three user constants are recorded as their decimal
		// number, e.g. 42 becomes "42".
		String name = operation == Constant.SYS_ADDYH ? "新增用户" : operation == Constant.SYS_MODIFYYH ? "修改用户"
				: operation == Constant.SYS_DELETEYH ? "删除用户"
				: String.valueOf(operation);
		// A YHXX payload is logged by its user name; any other payload is passed through unchanged
		// as the key value.
		Object yhm = data instanceof YHXX ? ((YHXX) data).getYhm() : data;
		// Fills the caller's array in place, so it must have at least two slots: slot 0 takes the
		// SQL and slot 1 its parameters.
		sqlAndParams[0] = ServerUtil.LOG_SQL;
		// The order follows LOG_SQL's bm, cz, gjz, xq, yhm: table, operation name, key, service
		// name as detail, and origin as the user column.
		sqlAndParams[1] = new Object[] { "ZC_YHXX", name, yhm, serviceName, origin };
	}
}
