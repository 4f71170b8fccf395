/*
 * Stand-in for the network devices the app talks to (Light Manager Pro/Air, an ESP8266 and its
 * setup access point, a plain URL device): a small HTTP server on 127.0.0.1. It logs every request
 * (method, path, query), serves the config.xml file it is given, and answers the ESP8266 setup:
 * getip gives 0.0.0.0 until setting has received an SSID and a password, then the address the
 * stand-in listens on; reset answers OK. Any other request is answered OK.
 *
 *     java stubs/standin/DeviceStandIn.java PORT [config.xml]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeviceStandIn {
	private final HttpServer server;
	private final File configXml;
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private volatile boolean loggedIn = false;

	/**
	 * Listens on 127.0.0.1:port (0 picks a free port); configXml may be null.
	 */
	public DeviceStandIn(int port, File configXml) throws IOException {
		this.configXml = configXml;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/**
	 * The requests so far, each as "METHOD /path?query".
	 */
	public List<String> requests() {
		synchronized (requests) {
			return new ArrayList<String>(requests);
		}
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath() + (query == null ? "" : "?" + query);
		requests.add(request);
		System.out.println(request);
		exchange.getRequestBody().readAllBytes();
		byte[] body = "OK".getBytes(StandardCharsets.UTF_8);
		int status = 200;
		if (path.equals("/config.xml")) {
			if (configXml != null && configXml.isFile()) body = Files.readAllBytes(configXml.toPath());
			else status = 404;
		} else if (path.equals("/getip")) {
			body = (loggedIn ? server.getAddress().getAddress().getHostAddress() : "0.0.0.0").getBytes(StandardCharsets.UTF_8);
		} else if (path.equals("/setting")) {
			String params = "&" + (query == null ? "" : query);
			loggedIn = params.matches(".*&ssid=[^&]+.*") && params.contains("&pass=");
		}
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		DeviceStandIn standIn = new DeviceStandIn(Integer.parseInt(args[0]), args.length > 1 ? new File(args[1]) : null);
		System.out.println("Device stand-in on 127.0.0.1:" + standIn.getPort());
	}
}
