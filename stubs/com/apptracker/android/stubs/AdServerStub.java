/*
 * A plain stand-in for the ad server, which can't be had here: an HTTP server on this machine (127.0.0.1)
 * that serves files from a data folder and records every request that it gets.
 * - /module?placement=P answers the file P.json, the placement's ads;
 * - any other path answers the file at that path (media, click answers);
 * - where it has no file, it answers 404.
 * In .json and .txt files, ${server} stands for this server's address.
 */
package com.apptracker.android.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdServerStub {
	private final HttpServer server;
	private final File dataFolder;
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	public AdServerStub(File dataFolder) throws IOException {
		this.dataFolder = dataFolder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	// each request's path and query, in the order received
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
		requests.add(query == null ? path : path + "?" + query);
		File file = new File(dataFolder, path);
		if (path.equals("/module")) {
			file = new File(dataFolder, parameter(query, "placement") + ".json");
		}
		byte[] body = null;
		if (file.isFile()) {
			body = Files.readAllBytes(file.toPath());
			if (file.getName().endsWith(".json") || file.getName().endsWith(".txt")) {
				body = new String(body, StandardCharsets.UTF_8).replace("${server}", url()).getBytes(StandardCharsets.UTF_8);
			}
		}
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		if (body != null) {
			out.write(body);
		}
		out.close();
	}

	private static String parameter(String query, String name) {
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] field = pair.split("=", 2);
			if (field[0].equals(name) && field.length == 2) {
				return URLDecoder.decode(field[1], StandardCharsets.UTF_8);
			}
		}
		return null;
	}
}
