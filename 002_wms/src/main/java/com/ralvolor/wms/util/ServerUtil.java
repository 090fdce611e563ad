/*
 * Static helpers for server code: null and number coercion, lookups in zc_config and zc_statement,
 * reserving instruction numbers, turning client input into parameterised SQL fragments, and
 * writing zc_czrz log rows stamped with the user of the cached request. The fragment builders
 * append values to the caller's list in the same order as the ? marks they return, so that list
 * can be passed directly as statement parameters.
 */
package com.ralvolor.wms.util;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import com.solrinix.dbvisit.DB;
import com.solrinix.frame.MaintainType;
import com.solrinix.purview.data.UserInfoData;
import com.solrinix.servlet.ASService;
import com.solrinix.servlet.ZCSecureServlet;
import com.solrinix.util.SerialNumber;

/**
 * 服务端工具：空值与数值转换、数据库中的配置值与预存语句、指令编号、操作日志。
 */
public final class ServerUtil {

	/** 操作日志的插入语句：表名、操作、关键值、详情、操作员 */
	public static final String LOG_SQL = "INSERT INTO zc_czrz(bm,cz,gjz,xq,yhm,czsj)VALUES(?,?,?,?,?,getdate())";

	/** 指令编号在 zc_sequence 中的序列名 */
	public static final String INST_SEQUENCE = "zlbh";

	private ServerUtil() {
	}

	public static boolean isNull(Object value) {
		// An empty Collection counts as null, but a blank string such as " " does not, so
		// doubleValue then trims it and parseDouble("") throws NumberFormatException.
		return value == null || "".equals(value) || (value instanceof Collection && ((Collection) value).isEmpty());
	}

	public static int getInt(Object value) {
		// The cast truncates toward zero, so "3.9" gives 3 and "-2.5" gives -2; values beyond the
		// int range clamp to Integer.MAX_VALUE or MIN_VALUE.
		return (int) doubleValue(value);
	}

	public static double doubleValue(Object value) {
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		// null, "" and empty collections give 0; any other text that is not a number, such as
		// "abc", throws NumberFormatException.
		return isNull(value) ? 0 : Double.parseDouble(value.toString().trim());
	}

	/** 取数据库中保存的配置值，没有时返回 null */
	public static String getConfig(DB db, String key) {
		Object value = db.getSingleField("SELECT pzz FROM zc_config WHERE pzmc=?", key);
		// DB.EMPTY is compared by identity as the no-row marker; any stored value is cast to
		// String.
		return value == DB.EMPTY ? null : (String) value;
	}

	/**
	 * 取数据库中按名称保存的语句；param 不为 null 时替换语句中的占位符 {0}
	 */
	public static String getSpecifiedStatement(DB db, String name, String param) {
		Object value = db.getSingleField("SELECT yjnr FROM zc_statement WHERE yjmc=?", name);
		if (value == DB.EMPTY) {
			return null;
		}
		String sql = (String) value;
		// The parameter passes through DB.regulateInput before substitution, and replace fills
		// every "{0}" in the statement, not only the first.
		return param == null ? sql : sql.replace("{0}", DB.regulateInput(param));
	}

	/**
	 * 预留 count 个连续的指令编号（序列 zlbh），返回第一个
	 */
	public static Integer nextInstNo(DB db, int count) {
		// Only the first element of the returned array is used, and it is parsed as a decimal
		// Integer.
		return Integer.valueOf(SerialNumber.getMultiSerialNumber(INST_SEQUENCE, count)[0]);
	}

	/**
	 * 在 rows（每行为语句参数 Object[]）中找第 keyIndex 个值等于 key 的行，将其第 valueIndex 个值加 1
	 *
	 * @return 是否找到
	 */
	public static boolean combine(List rows, int keyIndex, int valueIndex, String key) {
		for (int i = 0; i < rows.size(); i++) {
			Object[] row = (Object[]) rows.get(i);
			// A null key never matches, and only the first matching row changes; a null counter
			// becomes 1, so {"A", null} with key "A" becomes {"A", 1}.
			if (key != null && key.equals(row[keyIndex])) {
				row[valueIndex] = Integer.valueOf(getInt(row[valueIndex]) + 1);
				return true;
			}
		}
		return false;
	}

	/**
	 * 客户端给的逗号分隔列表（各项可带单引号）改为语句参数：各项依次加入 values，返回 IN(...) 中的占位符
	 */
	public static String toParameters(String list, List<Object> values) {
		StringBuilder marks = new StringBuilder();
		for (String item : list.split(",")) {
			item = item.trim();
			// Only a matching pair of quotes is removed, so "'a', b" yields values a and b with
			// marks "?,?"; a lone "'" is kept. An empty list still yields one "" value and one
			// "?".
			if (item.length() > 1 && item.startsWith("'") && item.endsWith("'")) {
				item = item.substring(1, item.length() - 1);
			}
			values.add(item);
			marks.append(marks.length() > 0 ? ",?" : "?");
		}
		return marks.toString();
	}

	/**
	 * 客户端给的条件（键为列名，值为列值）写成 "列=? AND 列=?"，列名前加 prefix，值依次加入 values
	 */
	public static String conditions(Map<String, Object> cond, String prefix, List<Object> values) {
		StringBuilder where = new StringBuilder();
		for (Map.Entry<String, Object> e : cond.entrySet()) {
			where.append(where.length() > 0 ? " AND " : "").append(prefix).append(DB.checkName(e.getKey())).append("=?");
			values.add(e.getValue());
		}
		return where.toString();
	}

	public static void log(DB db, String table, String operation, String key) {
		log(db, table, operation, key, null);
	}

	public static void log(DB db, String table, String operation, String key, String detail) {
		// The user column is null when logging happens outside a request with a logged-in session.
		db.preparedUpdate(LOG_SQL, new Object[] { table, operation, key, detail, currentUser() }, false);
	}

	/**
	 * 按维护类型（1 新增、2 修改、3 删除、5 审核、-5 取消审核）记录日志，关键值取自 record.get(keyField)
	 */
	public static void log(DB db, String table, int operation, String keyField, Map record, String operName) {
		String name;
		switch (operation) {
		case MaintainType.INSERT: name = "新增"; break;
		case MaintainType.UPDATE: name = "修改"; break;
		case MaintainType.DELETE: name = "删除"; break;
		case MaintainType.FINISH: name = "审核"; break;
		// Cancelled audit is the negated FINISH code; the operName argument is stored in the
		// detail column.
		case -MaintainType.FINISH: name = "取消审核"; break;
		default: name = String.valueOf(operation);
		}
		Object key = record != null ? record.get(keyField) : null;
		log(db, table, name, key != null ? key.toString() : null, operName);
	}

	/** 当前请求的登录用户 */
	public static String currentUser() {
		// getSession(false) creates no session, so the result is null when there is no cached
		// request, no session, or no user attribute.
		HttpServletRequest req = ASService.getCachedRequest();
		HttpSession session = req != null ? req.getSession(false) : null;
		UserInfoData user = session != null ? (UserInfoData) session.getAttribute(ZCSecureServlet.USER_INFO) : null;
		return user != null ? user.getYhm() : null;
	}
}
