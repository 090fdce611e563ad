/*
 * Serializable count-sheet line. The five status and quantity values are strings given to the
 * constructor and read only through getters, while the descriptive fields are public and assigned
 * directly by callers.
 */
package com.ralvolor.wms.stock.data;

import java.io.Serializable;

/**
 * 盘点单明细：一个托盘上的一种产品
 */
public class PddMx implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * These public fields start null; getKwbh, getWzdm and getWzbh read three of them.
	 */
	public String jlh, tpbh, cpmc, cpgg1, cpgg2, cpgg3, jldw, jzl, gydw, txm, cfwzxx, yk, kwbh, wzdm, wzbh;

	/** 质量状态、账面数量、实盘数量、毛重、皮重 */
	private String zlzt, sl, sjsl, maoz, piz;

	/**
	 * Quantities and weights are kept as strings without parsing, so any numeric check happens
	 * where they are used.
	 */
	public PddMx(String zlzt, String sl, String sjsl, String maoz, String piz) {
		this.zlzt = zlzt;
		this.sl = sl;
		this.sjsl = sjsl;
		this.maoz = maoz;
		this.piz = piz;
	}

	public String getKwbh() {
		return kwbh;
	}

	/** 物资代码（产品编号） */
	public String getWzdm() {
		return wzdm;
	}

	/** 物资批号（批次） */
	public String getWzbh() {
		return wzbh;
	}

	public String getZlzt() {
		return zlzt;
	}

	public String getSl() {
		return sl;
	}

	public String getSjsl() {
		return sjsl;
	}

	public String getMaoz() {
		return maoz;
	}

	public String getPiz() {
		return piz;
	}
}
