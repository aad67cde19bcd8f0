// Stand-in for the weather service that the dashboard asks (WXCurrentObXML/index.xml?query=<postal
// code>), which can't be had here. An HTTP server on 127.0.0.1 that answers that path from the
// observations it was started with, postal code to degrees C. The app reaches it as its HTTP proxy
// (http.proxyHost, http.proxyPort), so the URL in the app stays as it is. Built with the tests only.
package com.meltavik.carhome;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class WeatherServer implements AutoCloseable {
	private final HttpServer server;

	/** Starts on a free port of 127.0.0.1 with the given observations: postal code to degrees C. */
	public WeatherServer(Map<String, Double> observations) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/auto/wui/geo/WXCurrentObXML/index.xml", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			String code = query != null && query.startsWith("query=")
					? URLDecoder.decode(query.substring("query=".length()), StandardCharsets.UTF_8) : null;
			Double celsius = code == null ? null : observations.get(code);
			// Only temp_c is sent, and an unknown code gets an empty current_observation; the real
			// service's reply carries more fields.
			String body = "<?xml version=\"1.0\"?>\n<current_observation>"
					+ (celsius == null ? "" : "<temp_c>" + celsius + "</temp_c>")
					+ "</current_observation>\n";
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml");
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
