/*
 * Sends order and stocktake checks to a management platform as JSON over HTTP POST, and deletes
 * vouchers in the ERP table. Each check method builds a relative path with URL-encoded query
 * values and hands it to post. post prefixes the configured platform.url, writes the body as UTF-8
 * and returns the reply text only for HTTP 200. Connection failures and any other status surface
 * as IllegalStateException.
 */
package com.ralvolor.wms.jkgl.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import com.solrinix.dbpool.PoolManager;
import com.solrinix.dbvisit.DB;

/**
 * 接口管理：向管理平台提交单据校验（JSON），删除 WMS 写入 ERP 的凭证。
 * 平台地址为配置文件中的 platform.url。
 */
public final class JkglManager {

	private JkglManager() {
	}

	/** 系统订单入库校验 */
	public static String getCheckSysOrder(String type, String json, String flag) {
		// Example: type "A B" and flag null give "checkSysOrder?type=A+B&flag=", because encode
		// maps null to an empty string.
		return post("checkSysOrder?type=" + encode(type) + "&flag=" + encode(flag), json);
	}

	/** 手工单入库校验，平台返回新单号 */
	public static String getCheckManualOrder(String type, String json, String flag) {
		return post("checkManualOrder?type=" + encode(type) + "&flag=" + encode(flag), json);
	}

	/** 盘点单校验 */
	public static String getCheckPdd(String json, String flag) {
		return post("checkPdd?flag=" + encode(flag), json);
	}

	/** 删除 WMS 为 type 类单据 no 写入 ERP 的凭证 */
	public static void deleteErpVoucherWrittenByWMS(DB wms, DB erp, String type, String no) {
		// Runs on the erp connection and removes the rows for this document type and number.
		erp.preparedUpdate(" DELETE FROM t_i_wms凭证 WHERE djlx=? AND djh=?", new Object[] { type, no }, false);
	}

	/** 以 POST 向平台提交 JSON 文本，返回平台应答的 JSON 文本 */
	public static String post(String path, String json) {
		// root and path are joined without a separator, so the configured value must already end
		// where path begins, for example with a slash.
		String root = PoolManager.getInstance().getProperty("platform.url");
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(root + path).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(json.getBytes("UTF-8"));
			}
			int code = conn.getResponseCode();
			// Status codes of 400 and above are read from the error stream, which may be null;
			// lower codes are read from the normal stream.
			try (InputStream in = code < HttpURLConnection.HTTP_BAD_REQUEST ? conn.getInputStream() : conn.getErrorStream()) {
				String text = in == null ? "" : new String(in.readAllBytes(), "UTF-8");
				// Any code other than 200, including other 2xx and 3xx codes, becomes an exception
				// that carries the reply body.
				if (code != HttpURLConnection.HTTP_OK) {
					throw new IllegalStateException("管理平台应答 " + code + "：" + text);
				}
				return text;
			}
		} catch (IOException ex) {
			// I/O failures are rethrown unchecked, with the platform root in the message.
			throw new IllegalStateException("无法连接管理平台 " + root + "：" + ex.getMessage());
		}
	}

	/** URL 参数值编码 */
	public static String encode(String value) {
		try {
			// UTF-8 is always available in Java, so the catch only satisfies the checked
			// exception.
			return value == null ? "" : URLEncoder.encode(value, "UTF-8");
		} catch (java.io.UnsupportedEncodingException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
