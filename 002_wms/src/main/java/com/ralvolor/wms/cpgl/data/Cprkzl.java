/*
 * Serializable data holder for one inbound job instruction row: public string fields for voucher,
 * slot, pallet, quantity and product details, plus a getter and setter for the private instruction
 * number.
 */
package com.ralvolor.wms.cpgl.data;

import java.io.Serializable;

/**
 * 产品入库作业指令（cprkzl 的一条记录）
 */
public class Cprkzl implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 凭证编号（入库单号）、记录号、库位、托盘、入库数量、明细编号 */
	public String pzbh, jlh, kwbh, tpbh, rksl, mxbh;

	/** 库存备注、供应商批次、生产日期、数量、颜色 */
	public String kcbz, gyslpxx, scrq, sl, color;

	/** 指令编号 */
	private String zlbh;

	public String getZlbh() {
		return zlbh;
	}

	public void setZlbh(String zlbh) {
		this.zlbh = zlbh;
	}
}
