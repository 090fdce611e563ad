/*
 * Serializable count sheet: rq, ckdm, bz and the PddMx lines are fixed by the constructor, while
 * dh starts null until setDh is called. 托盘即时回库 is public and set directly. getMx returns the
 * stored list itself, so changes made through it show up in the sheet.
 */
package com.ralvolor.wms.stock.data;

import java.io.Serializable;
import java.util.List;

/**
 * 盘点单
 */
public class Pdd implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 盘点后托盘即时回库 */
	public boolean 托盘即时回库;

	private String dh, rq, ckdm, bz;

	private List<PddMx> mx;

	public Pdd(String rq, String ckdm, String bz, List<PddMx> mx) {
		this.rq = rq;
		this.ckdm = ckdm;
		this.bz = bz;
		this.mx = mx;
	}

	public String getDh() {
		return dh;
	}

	public void setDh(String dh) {
		this.dh = dh;
	}

	public String getRq() {
		return rq;
	}

	public String getCkdm() {
		return ckdm;
	}

	public String getBz() {
		return bz;
	}

	public List<PddMx> getMx() {
		return mx;
	}
}
