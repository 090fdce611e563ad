/*
 * Serves object calls over HTTP. doPost reads catalog and operation numbers from headers, takes
 * the body either as one serialized object or as its raw stream, passes them to service, and
 * answers with one serialized ObjectFromServlet that holds either the result or an error text.
 * While the call runs, the request sits in a thread-local so service code can reach it through
 * getCachedRequest. Subclasses override service to add checks before the catalog lookup.
 */
package com.solrinix.servlet;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.solrinix.client.ObjectFromServlet;

/**
 * 应用服务 Servlet：RemoteAccesser 协议的服务端。按请求头 USUN_AS_CATALOG 找到注册的服务，
 * 以 USUN_AS_OPR 为操作号调用，以一个 ObjectFromServlet 应答。
 */
public class ASService extends HttpServlet {

	public static final String JAVA_OBJECT = "application/x-java-object";

	private static final ThreadLocal<HttpServletRequest> cachedRequest = new ThreadLocal<HttpServletRequest>();

	private final Map<Integer, OperationInterface> services = new HashMap<Integer, OperationInterface>();

	/** 本线程正在处理的请求 */
	public static HttpServletRequest getCachedRequest() {
		return cachedRequest.get();
	}

	public void registerService(int catalog, OperationInterface service) {
		services.put(catalog, service);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		ObjectFromServlet result = new ObjectFromServlet();
		cachedRequest.set(req);
		try {
			// Headers are base-36 text, so "z" is 35 and "-1" is -1; a missing or malformed header
			// throws and becomes a failed result.
			int catalog = Integer.parseInt(req.getHeader("USUN_AS_CATALOG"), 36);
			int opr = Integer.parseInt(req.getHeader("USUN_AS_OPR"), 36);
			String user = req.getHeader("us");
			Object arg = JAVA_OBJECT.equals(req.getContentType())
					? new ObjectInputStream(req.getInputStream()).readObject() : req.getInputStream();
			result.setReturnedValue(service(req, catalog, opr, arg,
					user == null ? null : URLDecoder.decode(user, "UTF-8")));
			result.setSuccess(true);
		} catch (Throwable ex) {
			log("服务出错", ex);
			// On failure success stays false and the returned value is the message, or toString
			// when the message is null.
			result.setReturnedValue(ex.getMessage() != null ? ex.getMessage() : ex.toString());
		} finally {
			// Cleared in finally so a reused thread does not keep the previous request.
			cachedRequest.remove();
		}
		// With this header present the response body stays empty, whether or not the call
		// succeeded.
		if (req.getHeader("USUN_AS_NO_RETURN") != null) {
			return;
		}
		resp.setContentType(JAVA_OBJECT);
		ObjectOutputStream out = new ObjectOutputStream(resp.getOutputStream());
		out.writeObject(result);
		out.flush();
	}

	/** 调用为服务目录注册的服务 */
	protected Object service(HttpServletRequest req, int catalog, int opr, Object arg, String user)
			throws Exception {
		OperationInterface service = services.get(catalog);
		if (service == null) {
			throw new IllegalArgumentException("没有注册的服务目录：" + catalog);
		}
		return service.manageOperation(opr, arg, user);
	}
}
