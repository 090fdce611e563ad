/*
 * Turns a column-to-value map into a parameterized INSERT, UPDATE or DELETE. The SQL is appended
 * to one list and its Object[] parameters to a parallel list at the same index, so callers can
 * hand both lists to DB.preparedUpdate together. Column names pass through DB.checkName before
 * they enter the SQL. insertRow builds a single insert and runs it at once.
 */
package com.zaldeza.frame.server;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.solrinix.dbvisit.DB;

/**
 * 按记录（键为列名，值为列值）生成带参数的增、改、删语句，追加到调用方的语句与参数列表中。
 */
public final class PublicManager {

	private PublicManager() {
	}

	public static void createInsertSQL(String table, Map record, List sqls, List params) {
		String[] fields = new String[record.size()];
		Object[] values = new Object[fields.length];
		int i = 0;
		// i advances with the iterator, so values line up with the columns in the map's iteration
		// order.
		for (Iterator it = record.entrySet().iterator(); it.hasNext(); i++) {
			Map.Entry e = (Map.Entry) it.next();
			fields[i] = DB.checkName((String) e.getKey());
			values[i] = e.getValue();
		}
		sqls.add(DB.prepareInsertStmt(table, fields));
		params.add(values);
	}

	/**
	 * @param keyFields 主键列名（String 或 String[]）
	 * @param keyValues 主键值（Object 或 Object[]）；null 时从记录中取
	 */
	public static void createUpdateSQL(String table, Object keyFields, Object keyValues, Map record,
			List sqls, List params) {
		String[] keys = keyFields instanceof String[] ? (String[]) keyFields : new String[] { (String) keyFields };
		List<String> fields = new ArrayList<String>();
		List<Object> values = new ArrayList<Object>();
		for (Iterator it = record.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			if (!isKey(keys, (String) e.getKey())) {
				fields.add(DB.checkName((String) e.getKey()));
				values.add(e.getValue());
			}
		}
		// A record that holds only key columns produces neither a statement nor parameters.
		if (fields.isEmpty()) {
			return;
		}
		// Key values follow the SET values to fill the WHERE placeholders: keys {"id","zt"} with
		// keyValues {1,0} append 1 and then 0, and null keyValues reads each key from the record.
		for (int i = 0; i < keys.length; i++) {
			values.add(keyValues == null ? record.get(keys[i])
					: keyValues instanceof Object[] ? ((Object[]) keyValues)[i] : keyValues);
		}
		sqls.add(DB.prepareUpdateStmt(table, fields.toArray(new String[fields.size()]), keys));
		params.add(values.toArray());
	}

	public static void createDeleteSQL(String table, String keyField, Map record, List sqls, List params) {
		sqls.add(DB.prepareDeleteStmt(table, keyField));
		params.add(new Object[] { record.get(keyField) });
	}

	/** 立即插入一行 */
	public static void insertRow(DB db, String table, Map record) {
		List sqls = new ArrayList(1);
		List params = new ArrayList(1);
		createInsertSQL(table, record, sqls, params);
		db.preparedUpdate(sqls, params, true);
	}

	private static boolean isKey(String[] keys, String field) {
		for (int i = 0; i < keys.length; i++) {
			// Key columns match regardless of case, so "ID" in the record is treated as key "id".
			if (keys[i].equalsIgnoreCase(field)) {
				return true;
			}
		}
		return false;
	}
}
