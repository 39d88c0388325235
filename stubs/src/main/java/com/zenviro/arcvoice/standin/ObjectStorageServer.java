package com.zenviro.arcvoice.standin;

import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the cloud object storage behind the signed URLs (HTTP on 127.0.0.1): PUT stores the
 * body under the path, GET gives it back; both answer 200, an unknown object 404.
 */
public class ObjectStorageServer {
	private static final String TAG = "ObjectStorageServer";
	private final HttpServer http;
	private final Map<String, byte[]> objects = new ConcurrentHashMap<String, byte[]>();

	public ObjectStorageServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	/** A new object URL, for both the PUT and the GET. */
	public String newObjectUrl() {
		return "http://127.0.0.1:" + getPort() + "/obj/" + UUID.randomUUID();
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		try {
			if ("PUT".equals(method)) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				InputStream in = exchange.getRequestBody();
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0) {
					body.write(buf, 0, n);
				}
				objects.put(path, body.toByteArray());
				Log.d(TAG, "PUT " + path + " " + body.size() + " bytes");
				exchange.sendResponseHeaders(200, -1);
			} else if ("GET".equals(method) && objects.containsKey(path)) {
				byte[] data = objects.get(path);
				exchange.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
				OutputStream out = exchange.getResponseBody();
				out.write(data);
				out.close();
			} else {
				exchange.sendResponseHeaders("GET".equals(method) ? 404 : 405, -1);
			}
		} finally {
			exchange.close();
		}
	}

	public void stop() {
		http.stop(0);
	}
}
