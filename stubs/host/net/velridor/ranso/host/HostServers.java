/*
 * Stand-in for the network between the app and its servers: one loopback HTTP server that Java's proxy settings
 * (http.proxyHost, http.proxyPort) send every http:// request of the app to. It hands each request to the server
 * stand-in named by its Host header, so no URL in the app changes.
 */
package net.velridor.ranso.host;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public final class HostServers {
	public static BackendServer backend;
	public static PushServer push;
	private static HttpServer server;

	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		backend = new BackendServer();
		push = new PushServer();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String host = exchange.getRequestURI().getHost();
			HttpHandler handler = BackendServer.HOST.equals(host) ? backend : PushServer.HOST.equals(host) ? push : null;
			if (handler == null) {
				exchange.sendResponseHeaders(502, -1);
				exchange.close();
			} else {
				handler.handle(exchange);
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}
}
