package stubs.hosts;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the management platform that JkglManager and HandService POST JSON to (paths under /platform/):
 * checkSysOrder and checkManualOrder check the StorageUnits lines of an inbound order (checkManualOrder hands
 * out a new document number "d"), checkPdd checks the Detail lines of a stocktake, material looks a label
 * barcode up in barcodes.properties beside this class, inOutOrder describes an in/out order.
 * Answers {"c":0,...} or an error code with "m" (and "message").
 */
final class PlatformStandIn implements HttpHandler {

	private final Properties barcodes = new Properties();

	private final AtomicInteger documents = new AtomicInteger();

	PlatformStandIn() {
		try (InputStream in = PlatformStandIn.class.getResourceAsStream("/barcodes.properties")) {
			barcodes.load(new InputStreamReader(in, "UTF-8"));
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String op = path.substring(path.lastIndexOf('/') + 1);
		String type = parameter(exchange.getRequestURI().getRawQuery(), "type");
		JsonObject answer;
		try {
			JsonObject request = Json.parse(read(exchange.getRequestBody())).asObject();
			if (op.equals("checkSysOrder") || op.equals("checkManualOrder")) {
				answer = checkOrder(request, op.equals("checkManualOrder"), type);
			} else if (op.equals("checkPdd")) {
				answer = checkPdd(request);
			} else if (op.equals("material")) {
				answer = material(text(request, "barcode"));
			} else if (op.equals("inOutOrder")) {
				String djbh = text(request, "djbh");
				answer = Json.object().add("message", djbh.isEmpty() ? "单据号为空"
						: "单据 " + djbh + "（类型 " + type + "）已在管理平台登记");
			} else {
				answer = error(9, "management platform stand-in: no operation " + op);
			}
		} catch (RuntimeException ex) {
			answer = error(8, "请求无效：" + ex);
		}
		byte[] body = answer.toString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Each StorageUnits line: a known barcode (manual order) or a product code with an amount > 0 (system order) */
	private JsonObject checkOrder(JsonObject request, boolean manual, String type) {
		JsonValue units = request.get("StorageUnits");
		if (units == null || !units.isArray() || units.asArray().isEmpty()) {
			return error(1, "没有入库明细（StorageUnits）");
		}
		int line = 0;
		for (JsonValue unit : units.asArray()) {
			line++;
			JsonObject u = unit.asObject();
			if (manual) {
				String barcode = text(u, "Barcode");
				if (barcode.isEmpty() || barcodes.getProperty(barcode) == null) {
					return error(3, "第" + line + "行条码 " + barcode + " 在管理平台不存在");
				}
			} else {
				if (text(u, "Code").isEmpty()) {
					return error(2, "第" + line + "行没有物料编码");
				}
				JsonValue amount = u.get("InAmount");
				if (amount == null || !amount.isNumber() || amount.asDouble() <= 0) {
					return error(2, "第" + line + "行物料 " + text(u, "Code") + " 的入库数量必须大于 0");
				}
			}
		}
		JsonObject ok = Json.object().add("c", 0).add("m", line + " 行已校验");
		return manual ? ok.add("d", "MO" + type + "-" + documents.incrementAndGet()) : ok;
	}

	/** Each Detail line: an IdentifyCode, book Quantity and counted Amount not negative */
	private JsonObject checkPdd(JsonObject request) {
		JsonValue detail = request.get("Detail");
		if (detail == null || !detail.isArray() || detail.asArray().isEmpty()) {
			return error(1, "没有盘点明细（Detail）");
		}
		int line = 0;
		for (JsonValue value : detail.asArray()) {
			line++;
			JsonObject d = value.asObject();
			JsonValue quantity = d.get("Quantity"), amount = d.get("Amount");
			if (text(d, "IdentifyCode").isEmpty() || quantity == null || amount == null
					|| quantity.asDouble() < 0 || amount.asDouble() < 0) {
				return error(4, "第" + line + "行盘点明细不完整或数量为负");
			}
		}
		return Json.object().add("c", 0).add("m", line + " 行盘点明细已接收");
	}

	private JsonObject material(String barcode) {
		String cpbh = barcodes.getProperty(barcode);
		if (cpbh == null) {
			return Json.object().add("success", false).add("message", "条码 " + barcode + " 在管理平台不存在");
		}
		return Json.object().add("success", true)
				.add("cpxx", Json.array().add(Json.object().add("cpbh", cpbh).add("bjtxm", barcode)));
	}

	private static JsonObject error(int code, String message) {
		return Json.object().add("c", code).add("m", message).add("message", message);
	}

	private static String text(JsonObject o, String name) {
		JsonValue v = o.get(name);
		return v == null || v.isNull() ? "" : v.isString() ? v.asString().trim() : v.toString();
	}

	private static String parameter(String query, String name) {
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith(name + "=")) {
					try {
						return java.net.URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
					} catch (java.io.UnsupportedEncodingException ex) {
						throw new IllegalStateException(ex);
					}
				}
			}
		}
		return "";
	}

	private static String read(InputStream in) throws IOException {
		return new String(in.readAllBytes(), "UTF-8");
	}
}
