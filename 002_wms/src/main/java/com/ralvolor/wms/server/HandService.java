/*
 * Looks up order and barcode information on the management platform by posting small JSON objects
 * through JkglManager.post and returning the raw reply text.
 */
package com.ralvolor.wms.server;

import com.eclipsesource.json.Json;
import com.ralvolor.wms.jkgl.server.JkglManager;

/**
 * 向管理平台查询单据与物料条码。
 */
public class HandService {

	public HandService() {
	}

	/** 出入库单据信息，应答 JSON 含 message */
	public String getInOutOrderHand(String type, String djbh) {
		// type goes in the query string and the document number in the body, for example
		// {"djbh":"R001"}.
		return JkglManager.post("inOutOrder?type=" + JkglManager.encode(type), Json.object().add("djbh", djbh).toString());
	}

	/** 标签条码对应的物料，应答 JSON 含 success、cpxx（cpbh）、message */
	public String getMaterialHand(String barcode) {
		return JkglManager.post("material", Json.object().add("barcode", barcode).toString());
	}
}
