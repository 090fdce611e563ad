package stubs.hosts;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import com.solrinix.client.ObjectFromServlet;
import com.solrinix.stock.Instruction;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the monitoring system (it commands the stacker cranes and conveyors), answering
 * RemoteAccesser's protocol: catalog -1 login; catalog 99 op 5 takes an instruction and prints it,
 * op 39 cancels an instruction number, op 32 (where is this pallet) answers that it is on no device.
 */
final class MonitorStandIn implements HttpHandler {

	public void handle(HttpExchange exchange) throws IOException {
		int catalog = Integer.parseInt(exchange.getRequestHeaders().getFirst("USUN_AS_CATALOG"), 36);
		int opr = Integer.parseInt(exchange.getRequestHeaders().getFirst("USUN_AS_OPR"), 36);
		ObjectFromServlet result = new ObjectFromServlet();
		try {
			Object arg = new ObjectInputStream(exchange.getRequestBody()).readObject();
			if (catalog == -1) {
				result.setSuccess(true);
			} else if (catalog == 99 && opr == 5) {
				Object[] pair = arg instanceof Object[] ? (Object[]) arg : new Object[] { arg, null };
				Instruction inst = (Instruction) pair[0];
				System.out.println("monitor: instruction " + inst + (pair[1] != null ? ", action " + pair[1] : ""));
				result.setSuccess(true);
			} else if (catalog == 99 && opr == 39) {
				System.out.println("monitor: cancel instruction " + arg);
				result.setSuccess(true);
			} else if (catalog == 99 && opr == 32) {
				result.setSuccess(true);
			} else {
				result.setReturnedValue("monitoring system stand-in: no operation " + catalog + "/" + opr);
			}
		} catch (Exception ex) {
			result.setReturnedValue(ex.toString());
		}
		exchange.getResponseHeaders().set("Content-Type", "application/x-java-object");
		exchange.sendResponseHeaders(200, 0);
		try (ObjectOutputStream out = new ObjectOutputStream(exchange.getResponseBody())) {
			out.writeObject(result);
		}
	}
}
