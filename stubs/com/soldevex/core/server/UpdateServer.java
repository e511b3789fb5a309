// Stands in for the app's update server (VersionUtils asks it for the newest version and
// downloads the APK from it): serves the files of a folder over HTTP on 127.0.0.1.
package com.soldevex.core.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * GET or HEAD of /path answers the file folder/path (the query is ignored) with its length and a
 * type by extension; a missing file or a path outside the folder is 404, other methods 405.
 * Port 0 takes a free port (see getPort()).
 */
public class UpdateServer {

	private final File folder;
	private final HttpServer server;
	/** Each request's method and URI ("GET /version.json?version=1.0"), in order. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	public UpdateServer(File folder, int port) throws IOException {
		this.folder = folder.getCanonicalFile();
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		this.server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		this.server.setExecutor(Executors.newCachedThreadPool());
	}

	public UpdateServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
		((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private void serve(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		requests.add(method + " " + exchange.getRequestURI());
		try {
			if (!method.equals("GET") && !method.equals("HEAD")) {
				exchange.sendResponseHeaders(405, -1);
				return;
			}
			File file = new File(folder, exchange.getRequestURI().getPath()).getCanonicalFile();
			if (!file.isFile() || !file.getPath().startsWith(folder.getPath() + File.separator)) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", type(file.getName()));
			if (method.equals("HEAD")) {
				exchange.getResponseHeaders().set("Content-Length", String.valueOf(file.length()));
				exchange.sendResponseHeaders(200, -1);
				return;
			}
			exchange.sendResponseHeaders(200, file.length());
			InputStream in = new FileInputStream(file);
			OutputStream out = exchange.getResponseBody();
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
			} finally {
				in.close();
				out.close();
			}
		} finally {
			exchange.close();
		}
	}

	private static String type(String name) {
		String n = name.toLowerCase();
		if (n.endsWith(".json")) return "application/json; charset=utf-8";
		if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
		if (n.endsWith(".txt")) return "text/plain; charset=utf-8";
		if (n.endsWith(".html")) return "text/html; charset=utf-8";
		return "application/octet-stream";
	}

	/** Usage: UpdateServer folder port */
	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: UpdateServer <folder> <port>");
			System.exit(2);
		}
		UpdateServer s = new UpdateServer(new File(args[0]), Integer.parseInt(args[1])).start();
		System.out.println("UpdateServer serving " + s.folder + " on http://127.0.0.1:" + s.getPort() + "/");
	}
}
