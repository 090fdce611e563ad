/*
 * Serializable holder whose fields are all public and left null by the empty constructor, so
 * callers set them one by one.
 */
package com.ralvolor.wms.stock.data;

import java.io.Serializable;

/**
 * 其它指令（空托盘出入库）：类型 1 入库、0 出库
 */
public class Qtzl implements Serializable {

	private static final long serialVersionUID = 1L;

	public String lx;

	/** 仓库代码 */
	public Object ckdm;

	public String kwbh, tpbh, sl, ykcs, czr;

	public Qtzl() {
	}
}
