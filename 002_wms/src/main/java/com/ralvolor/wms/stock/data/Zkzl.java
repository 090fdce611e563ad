/*
 * Serializable transfer instruction. The instruction number, source ckdm and kwbh, target zrck and
 * zrkw, both pallets and the detail list are fixed by the constructor. zckwkc, czr, bz and
 * zlztBgfx are public and are filled in afterwards.
 */
package com.ralvolor.wms.stock.data;

import java.io.Serializable;
import java.util.List;

/**
 * 转库指令：从仓库 ckdm 库位 kwbh 转到仓库 zrck 库位 zrkw
 */
public class Zkzl implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 转出库位库存、操作人、备注、质量状态变更方向 */
	public String zckwkc, czr, bz, zlztBgfx;

	private Object zlbh, ckdm, zrck;

	private String kwbh, zrkw, tpbh, zrtp;

	/** 明细：第 0 项为逗号分隔的列名，其后每项为一行值的 Vector */
	private List mx;

	public Zkzl(Object zlbh, Object ckdm, String kwbh, Object zrck, String zrkw, String tpbh, String zrtp, List mx) {
		this.zlbh = zlbh;
		this.ckdm = ckdm;
		this.kwbh = kwbh;
		this.zrck = zrck;
		this.zrkw = zrkw;
		this.tpbh = tpbh;
		this.zrtp = zrtp;
		this.mx = mx;
	}

	public Object getZlbh() {
		return zlbh;
	}

	public Object getCkdm() {
		return ckdm;
	}

	public String getKwbh() {
		return kwbh;
	}

	public Object getZrck() {
		return zrck;
	}

	public String getZrkw() {
		return zrkw;
	}

	public String getTpbh() {
		return tpbh;
	}

	public String getZrtp() {
		return zrtp;
	}

	/**
	 * The list is raw, so readers must cast: the first element is the String header and every
	 * later element is a Vector row.
	 */
	public List getMx() {
		return mx;
	}
}
