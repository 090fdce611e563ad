package stubs.hosts;

import java.io.IOException;
import java.io.OutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the management platform that JkglManager and HandService POST JSON to.
 */
final class PlatformStandIn implements HttpHandler {

	public void handle(HttpExchange exchange) throws IOException {
		byte[] body = "{\"c\":1,\"m\":\"not served yet\"}".getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
