// Stand-in for the app's own servers (App.www, App.api, App.url, App.out, App.ver), which cannot be
// had here. One small HTTP server on 127.0.0.1 (ephemeral port), built on the JDK's
// com.sun.net.httpserver. It keeps state in memory; each part (Accounts, Market, Quant) registers the
// calls it answers and computes each reply from what it holds and what the request asks.
package com.syvovex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.syvovex.android.App;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandInServer {

	/** Answers one call: q holds the decoded query (and a POST's form body), and for url/ calls "getdata" the raw text after "getdata=". */
	public interface Route {
		String answer(Map<String, String> q) throws Exception;
	}

	private final HttpServer http;
	private final Map<String, Route> routes = new HashMap<String, Route>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	public final String base;
	public final Accounts accounts;
	public final Market market;
	public final Quant quant;
	/** Each request's path and query as it arrived (a POST's body is not in it). */
	public final List<String> requested = Collections.synchronizedList(new ArrayList<String>());

	public StandInServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this::handle);
		base = "http://127.0.0.1:" + http.getAddress().getPort();
		accounts = new Accounts(this);
		market = new Market(this);
		quant = new Quant(this);
		http.start();
	}

	/** Starts a server and points App's five server fields at it. */
	public static StandInServer start() throws IOException {
		StandInServer server = new StandInServer();
		server.pointApp();
		return server;
	}

	public void pointApp() {
		App.www = base + "/www/";
		App.api = base + "/api/";
		App.url = base + "/url/getdata=";
		App.out = base + "/out/atget=?";
		App.ver = base + "/ver/version.html";
	}

	public void stop() {
		http.stop(0);
	}

	/**
	 * Registers a call by key: "www/login.html", "api/fund.html", "url/33689" (the CMD after
	 * getdata=&), "out/50000007" (the type of atget=?), "ver/version.html".
	 */
	public void route(String key, Route route) {
		routes.put(key, route);
	}

	/** Serves bytes at base + "/files/" + name; returns that address. */
	public String file(String name, byte[] data) {
		files.put(name, data);
		return base + "/files/" + name;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getRawPath().substring(1);
		Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
		requested.add(exchange.getRequestURI().toString());
		if ("POST".equals(exchange.getRequestMethod()))
			q.putAll(query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		byte[] body = null;
		try {
			if (path.startsWith("files/")) {
				body = files.get(path.substring(6));
			} else {
				String key = path;
				if (path.startsWith("url/getdata=")) {
					String getdata = path.substring("url/getdata=".length());
					q.put("getdata", getdata);
					String[] parts = getdata.split("&");
					key = "url/" + (parts.length > 1 ? parts[1] : "");
				} else if (path.startsWith("out/")) {
					key = "out/" + q.get("type");
				}
				Route route = routes.get(key);
				String answer;
				synchronized (this) {
					answer = route == null ? null : route.answer(q);
				}
				if (answer != null)
					body = answer.getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			e.printStackTrace();
			body = null;
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new LinkedHashMap<String, String>();
		if (raw == null)
			return q;
		for (String pair : raw.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			q.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return q;
	}
}
