/*
 * Serializable holder for one item of generated inbound work; every field is public, and the
 * warehouse code is the only one typed Object.
 */
package com.ralvolor.wms.cpgl.data;

import java.io.Serializable;

/**
 * 生成入库作业的一项：仓库、库位、产品、批次等
 */
public class WlRkzlItem implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 仓库代码 */
	public Object ckdm;

	public String kwbh, cpbh, pzbh, mxbh, sl, jcbh, tpbh, ykcs;

	public String txm, cfwzxx, kcbz, color, lpxx, BoxNo, yhm, gongchang;

	public WlRkzlItem() {
	}
}
