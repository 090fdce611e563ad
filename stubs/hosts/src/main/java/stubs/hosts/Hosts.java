package stubs.hosts;

import java.io.IOException;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the outside hosts that the WMS server calls, on this machine:
 * the monitoring system (MonitorStandIn) and the management platform (PlatformStandIn).
 * Usage: Hosts [monitorPort [platformPort]], by default 8090 and 8091 as in the WMS settings.
 */
public final class Hosts {

	private final HttpServer monitor, platform;

	private Hosts(HttpServer monitor, HttpServer platform) {
		this.monitor = monitor;
		this.platform = platform;
	}

	/** Starts both parts on localhost; port 0 takes a free port. */
	public static Hosts start(int monitorPort, int platformPort) throws IOException {
		HttpServer monitor = HttpServer.create(new InetSocketAddress("localhost", monitorPort), 0);
		monitor.createContext("/", new MonitorStandIn());
		monitor.start();
		HttpServer platform = HttpServer.create(new InetSocketAddress("localhost", platformPort), 0);
		platform.createContext("/platform/", new PlatformStandIn());
		platform.start();
		return new Hosts(monitor, platform);
	}

	public String monitorURL() {
		return "http://localhost:" + monitor.getAddress().getPort() + "/";
	}

	public String platformURL() {
		return "http://localhost:" + platform.getAddress().getPort() + "/platform/";
	}

	public void stop() {
		monitor.stop(0);
		platform.stop(0);
	}

	public static void main(String[] args) throws IOException {
		Hosts hosts = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090,
				args.length > 1 ? Integer.parseInt(args[1]) : 8091);
		System.out.println("monitoring system stand-in at " + hosts.monitorURL());
		System.out.println("management platform stand-in at " + hosts.platformURL());
	}
}
