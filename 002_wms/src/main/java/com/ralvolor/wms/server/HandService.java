package com.ralvolor.wms.server;

import java.net.URLEncoder;

import com.eclipsesource.json.Json;
import com.ralvolor.wms.jkgl.server.JkglManager;

/**
 * 向管理平台查询单据与物料条码。
 */
public class HandService {

	public HandService() {
	}

	/** 出入库单据信息，应答 JSON 含 message */
	public String getInOutOrderHand(String type, String djbh) throws java.io.UnsupportedEncodingException {
		return JkglManager.post("inOutOrder?type=" + URLEncoder.encode(type, "UTF-8"), Json.object().add("djbh", djbh).toString());
	}

	/** 标签条码对应的物料，应答 JSON 含 success、cpxx（cpbh）、message */
	public String getMaterialHand(String barcode) throws java.io.UnsupportedEncodingException {
		return JkglManager.post("material", Json.object().add("barcode", barcode).toString());
	}
}
