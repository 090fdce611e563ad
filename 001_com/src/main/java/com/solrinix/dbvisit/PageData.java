/*
 * Carries one page of query results along with its paging counters, and controls its own
 * serialized form. writeObject writes six ints in a fixed order, then the query text, and includes
 * the row vector only when the query text is empty. readObject must read in exactly that order. A
 * page that has query text therefore arrives without its rows.
 */
package com.solrinix.dbvisit;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Vector;

/**
 * 分页数据
 *
 */
public final class PageData implements Serializable {

	private Vector value;
	private int pageCount = 0;//总页数
	/**
	 * The -2 default agrees with the rule in setPageRows for the default pageRows of -1.
	 */
	private int currentPage = -2;
	private int pageRows = -1;
	private String sqlQuery;
	private int nextPage;
	private int rowCount;
	private int maxRowCount;

	public void setValue(Vector value) {
		this.value = value;
	}

	public Vector getValue() {
		return value;
	}

	public void setPageCount(int size) {
		pageCount = size;
	}

	public int getPageCount() {
		return pageCount;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}


	public int getCurrentPage() {
		return currentPage;
	}


	/**
	 * 设置在每页显示的行数。
	 * 行数不大于0时，当前页设为-2，否则设为-1。
	 * @param pageRows 在每页显示的行数
	 */

	public void setPageRows(int pageRows) {
		this.pageRows = pageRows;
		currentPage = pageRows <= 0 ? -2 : -1;
	}


	/**
	 * 获取在每页显示的行数。
	 * @return 在每页显示的行数
	 */
	public int getPageRows() {
		return pageRows;
	}

	public void setSqlQuery(String sqlQuery) {
		this.sqlQuery = sqlQuery;
	}

	public String getSqlQuery() {
		return sqlQuery;
	}

	public void setNextPage(int nextPage) {
		this.nextPage = nextPage;
	}

	public int getNextPage() {
		return nextPage;
	}

	public int getRowCount() {
		return rowCount;
	}

	public void setRowCount(int rowCount) {
		this.rowCount = rowCount;
	}

	public int getMaxRowCount() {
		return maxRowCount;
	}

	public void setMaxRowCount(int maxRowCount) {
		this.maxRowCount = maxRowCount;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeInt(currentPage);
		out.writeInt(nextPage);
		out.writeInt(pageRows);
		out.writeInt(pageCount);
		out.writeInt(rowCount);
		out.writeInt(maxRowCount);
		// writeUTF cannot take null, so a null query is written as an empty string and comes back
		// as "" rather than null.
		out.writeUTF(sqlQuery == null ? "" : sqlQuery);
		// The rows are serialized only when there is no query text.
		if (sqlQuery == null || sqlQuery.length() == 0) {
			out.writeObject(value);
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		currentPage = in.readInt();
		nextPage = in.readInt();
		pageRows = in.readInt();
		pageCount = in.readInt();
		rowCount = in.readInt();
		maxRowCount = in.readInt();
		sqlQuery = in.readUTF();
		// This condition must match the one in writeObject, or the stream goes out of step.
		if (sqlQuery == null || sqlQuery.length() == 0) {
			value = (Vector) in.readObject();
		}
	}


}
