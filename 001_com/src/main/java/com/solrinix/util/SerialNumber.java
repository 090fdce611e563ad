/*
 * Hands out formatted serial numbers from a database sequence table, reserving a whole batch with
 * one SELECT and one UPDATE. The static entry points lazily build a default instance on pool "db1"
 * and table "zc_sequence" and lock on the interned sequence name. They then call
 * getMultiSerialNumber2, which reads the row, optionally rebuilds the prefix from a date pattern,
 * checks the range, writes the advanced counter and formats the reserved block. releaseResource
 * drops the default instance, so the next call creates a fresh one.
 */
package com.solrinix.util;

import com.solrinix.dbvisit.DB;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

/**
 * 序列号管理类<br>
 * 获取多个序列号时仅用一次查询和一次更新语句
 */
public final class SerialNumber {
	private DB db;
	/* 查询配置、更新序列号 */
	private final String QUERY_SQL, UPDATE_SQL;

	private SerialNumber() {
		this("db1", "zc_sequence");
	}
	/** 指定数据库连接池名 */
	public SerialNumber(String db) {
		this(db, "zc_sequence");
	}
	/** 指定数据库连接池名及序列表名 */
	public SerialNumber(String db, String table) {
		// setDBPoolName releases any previous DB first; during construction db is still null, so
		// nothing is released.
		this.setDBPoolName(db);
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT currentvalue,minvalue,maxvalue,digit,appendix1,updatedMark FROM ").append(table).append(" WHERE sequencename=?");
		QUERY_SQL = sb.toString();
		UPDATE_SQL = DB.prepareUpdateStmt(table, new String[] { "currentvalue",
				"updatedMark" }, "sequencename");
	}

	
	/**
	 * 默认实例
	 */
	private static SerialNumber instance = null;

	private static synchronized SerialNumber getInstance() {
		if (instance == null) {
			instance = new SerialNumber();
		}
		return instance;
	}
	
	/**
	 * 释放默认实例的数据库资源
	 */
	public static synchronized void releaseResource(){
		if(instance!=null){
			instance.db.release();
			instance = null;
		}
	}
	/**
	 * digit=4,prefix=x,value=100转换为"x0100"
	 * 
	 * @param value 递增序列的初始值
	 * @param number 序列个数
	 * @param digit 序列位数,不足时前补0
	 * @param prefix 前缀字符串
	 * @return 序列号数组
	 */
	private static String[] formulas(long value, int number, int digit,
			String prefix) {
		String[] strs = new String[number];
		char[] buffer = null;
		// Numbers already at least digit long are kept whole, so digit 2 with value 100 gives
		// "100". The shared buffer is safe to reuse because each pass zero-fills the front and
		// overwrites the rest.
		for (int j = 0; j < number; j++) {
			strs[j] = Long.toString(value + j);
			int len = strs[j].length();
			if (len < digit) {
				if (buffer == null) {
					buffer = new char[digit];
				}
				Arrays.fill(buffer, 0, digit - len, '0');

				strs[j].getChars(0, len, buffer, digit - len);
				strs[j] = new String(buffer);
			}
			/* 补充前缀 */
			if (prefix != null && prefix.length() > 0) {
				strs[j] = new StringBuffer().append(prefix).append(strs[j])
						.toString();
			}
		}
		return strs;
	}

	/**
	 * 获取一定数量的唯一序列号串，同步锁定sequenceName对象
	 * 
	 * @param sequenceName 序列名称
	 * @param number 序列个数
	 * @return 序列号数组
	 * @throws IllegalStateException 一般因为SQL异常
	 */
	public static String[] getMultiSerialNumber(String sequenceName, int number) {
		// Callers in this JVM asking for the same sequence name are serialized, while different
		// names run concurrently.
		synchronized (sequenceName.intern()) {
			return SerialNumber.getInstance()
					.getMultiSerialNumber2(sequenceName, number);
		}
		
	}

	/**
	 * @param sequenceName 序列名称
	 * @param number 序列个数
	 * @return 序列号数组
	 * @throws IllegalStateException 未定义序列、超出序列范围或数据库错误,原因参阅message
	 */
	public String[] getMultiSerialNumber2(String sequenceName, int number) {
		long currentvalue = -1, minvalue = -1, maxvalue = -1;
		int digit = -1;
		String appendix1 = ""; 
		try {
			Vector v = db.getVDataWithPrepareStatement(QUERY_SQL, sequenceName);
			// A missing row throws IllegalArgumentException here, which the catch below rewraps as
			// IllegalStateException with the same message.
			if (v.isEmpty())
				throw new IllegalArgumentException("\u672a\u5b9a\u4e49\u5e8f\u5217" + sequenceName);
			Vector data = (Vector) v.elementAt(0);
			currentvalue = Long.parseLong(data.elementAt(0).toString());
			minvalue = Long.parseLong(data.elementAt(1).toString());
			maxvalue = Long.parseLong(data.elementAt(2).toString());
			digit = Integer.parseInt(data.elementAt(3).toString());
			appendix1 = (String) data.elementAt(4);
			/* 默认以当前时间作为更新标志 */
			Object updatedMark = new Long(System.currentTimeMillis());
			// appendix1 is read as text, then a flag char, then {pattern}, then text. For
			// "SNm{yyyyMMdd}": j=3, flag 'm', prefix "SN"; the pattern is formatted to 8 chars and
			// updatedMark keeps the first 6. If '{' is first, or the flag is not d/m/y, appendix1
			// is used literally and updatedMark stays the current millis.
			if (appendix1 != null) {
				int j = appendix1.indexOf('{');
				if (j >= 1) {
					int jj = appendix1.indexOf('}', j + 1);
					if (jj > j) {
						String storedMark = (String) data.elementAt(5);
						char flag = appendix1.charAt(j - 1);	/* {前1个字符为标志符 */
						if (flag == 'd' || flag == 'm' || flag == 'y') {
							String newAppendix = "";
							if (j > 1)
								newAppendix = appendix1.substring(0, j - 1);
							String datePattern = appendix1.substring(j + 1, jj);
							String formattedDate = new SimpleDateFormat(datePattern).format(new Date());
							newAppendix = newAppendix + formattedDate;
							updatedMark = formattedDate;
							switch (flag) {
							// If the pattern consists only of y and M characters, the loop never
							// breaks and updatedMark keeps the whole formatted date; flag 'd'
							// always keeps it whole.
							case 'm':	/* 月标志：更新标志只取格式串开头的年月部分 */
								for (int k = 0; k < datePattern.length(); k++) {
									char tmp = datePattern.charAt(k);
									if (tmp != 'y' && tmp != 'M') {
										updatedMark = formattedDate.substring(0, k);
										break;
									}
								}
								break;
							case 'y':	/* 年标志：更新标志只取格式串开头的年部分 */
								for (int k = 0; k < datePattern.length(); k++) {
									if (datePattern.charAt(k) != 'y') {
										updatedMark = formattedDate.substring(0, k);
										break;
									}
								}
								break;
							}
							if (jj < appendix1.length() - 1) {
								newAppendix = newAppendix + appendix1.substring(jj + 1);
							}
							/* 日期标志变化时重置当前值 */
							if (!updatedMark.equals(storedMark))
								currentvalue = minvalue;
							appendix1 = newAppendix; 
						}
					}
				}
			}
			// The stored currentvalue is the next value to issue. With stored 5 and number 3, the
			// code writes 8 and returns 5, 6, 7.
			currentvalue += number;
			// The check applies to the advanced value. With maxvalue 10, current 8 and number 2,
			// it writes 10 and returns 8 and 9.
			if (currentvalue > maxvalue || currentvalue < minvalue)
				throw new IllegalArgumentException("\u8d85\u51fa\u5e8f\u5217" + sequenceName + "\u7684\u6700\u5c0f\u6700\u5927\u503c\u9650\u5b9a");

			db.preparedUpdate(UPDATE_SQL, new Object[] {
					new Long(currentvalue), updatedMark, sequenceName }, false);
			currentvalue -= number;
			return formulas(currentvalue, number, digit, appendix1);
		} catch (Exception sqle) {
			// Every failure becomes IllegalStateException, including parse errors, a missing row
			// and the range check; failures before the update leave the row unwritten.
			throw new IllegalStateException(sqle.getMessage() != null ? sqle.getMessage() : sqle.toString());
		}
	}

	/**
	 * 返回一个唯一的序列号，同步锁定sequenceName对象
	 * 
	 * @param sequenceName 序列名称
	 * @throws IllegalStateException 一般因为SQL异常
	 */
	public static String getSerialNumber(String sequenceName) {
		synchronized (sequenceName.intern()) {
			return SerialNumber.getInstance().getMultiSerialNumber2(
					sequenceName, 1)[0];
		}
	}

	/**
	 * Switching pools releases the old DB before opening the new one.
	 */
	public void setDBPoolName(String db) {
		if (this.db != null) {
			this.db.release();
		}
		this.db = new DB(db);
	}
}
