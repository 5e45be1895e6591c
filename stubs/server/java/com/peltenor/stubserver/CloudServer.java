/*
 * Stand-in for the app's cloud server (StoreConfig.API_URLS: <base>0/ and <base>0/appcurl/) and for
 * Google's reverse geocoding (<base>maps/api/geocode/json), which can't be had here. Written for this
 * project from the app's own requests and readers; it is not the real server's code.
 *
 * What it does: listens on 127.0.0.1 with the JDK's HTTP server and answers every operation the app
 * sends from real state in memory, seeded at start from stubserver/data.json and then changed only
 * by requests (Api, Catalog, Storage). "Authorization: token <t>" proves a login made by POST auth.
 * Icon, avatar and screenshot URLs point back here (img/<name>.png) and are served as small
 * placeholder PNGs. Statuses are those the app reads: 200/204, 400/401, 404, 409; never 403.
 * What it doesn't do: send mail (a password recovery code is printed and kept), push over GCM
 * (messages wait in a per-device queue that the app polls), check Google or Facebook tokens, or
 * keep anything after stop().
 *
 * Standalone: java -cp <classes>:<android-all jar>:<resources> com.peltenor.stubserver.CloudServer [port]
 */
package com.peltenor.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class CloudServer {

	private final HttpServer server;
	private final ExecutorService executor;
	private final Api api;
	/** Standalone runs print one line per request. */
	private boolean verbose;

	private CloudServer(HttpServer server, ExecutorService executor, Api api) {
		this.server = server;
		this.executor = executor;
		this.api = api;
	}

	/**
	 * Starts a server on 127.0.0.1; port 0 takes a free one.
	 */
	public static CloudServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		ExecutorService executor = Executors.newFixedThreadPool(12);
		final CloudServer cloud = new CloudServer(server, executor, new Api(State.load()));
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				cloud.handle(exchange);
			}
		});
		server.setExecutor(executor);
		server.start();
		return cloud;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort() + "/";
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/**
	 * The code a password recovery for this e-mail sent, as the mail would carry it; null if none.
	 */
	public String recoveryCode(String email) {
		return api.recoveryCode(email);
	}

	public static void main(String[] args) throws IOException {
		CloudServer cloud = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		cloud.verbose = true;
		System.out.println("Cloud server stand-in at " + cloud.getBaseUrl()
				+ " (API " + cloud.getBaseUrl() + "0/, geocoding " + cloud.getBaseUrl() + "maps/api/geocode/json)");
	}

	private void handle(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			Call call = new Call(exchange, getBaseUrl());
			reply = api.serve(call);
			if (verbose) System.out.println(call.method + " " + exchange.getRequestURI() + " -> " + reply.status);
		} catch (Exception e) {
			e.printStackTrace();
			reply = Reply.error(500, String.valueOf(e));
		}
		try {
			for (Map.Entry<String, String> header : reply.headers.entrySet()) {
				exchange.getResponseHeaders().add(header.getKey(), header.getValue());
			}
			if (reply.contentType != null) {
				exchange.getResponseHeaders().add("Content-Type", reply.contentType);
			}
			// -1 sends no body; a length > 0 sends an exact Content-Length (0 would mean chunked)
			boolean noBody = reply.status == 204 || reply.body == null || reply.body.length == 0;
			exchange.sendResponseHeaders(reply.status, noBody ? -1 : reply.body.length);
			if (!noBody) {
				OutputStream out = exchange.getResponseBody();
				out.write(reply.body);
				out.flush();
			}
		} finally {
			exchange.close();
		}
	}

	/**
	 * One request: method, decoded path segments, query parameters, body, token and the base URL
	 * the client used (from its Host header), which the answer's image URLs start with.
	 */
	static final class Call {
		final String method;
		final List<String> path = new ArrayList<String>();
		final Map<String, String> query = new LinkedHashMap<String, String>();
		final String token;
		final String contentType;
		final String base;
		byte[] body;
		/** True when the body ended before its Content-Length. */
		boolean bodyCut;
		private JSONObject json;

		Call(HttpExchange exchange, String ownBase) throws IOException {
			method = exchange.getRequestMethod().toUpperCase();
			for (String segment : exchange.getRequestURI().getRawPath().split("/")) {
				if (!segment.isEmpty()) {
					path.add(decode(segment));
				}
			}
			String rawQuery = exchange.getRequestURI().getRawQuery();
			if (rawQuery != null) {
				pairs(rawQuery, query);
			}
			String authorization = exchange.getRequestHeaders().getFirst("Authorization");
			token = authorization != null && authorization.toLowerCase().startsWith("token ")
					? authorization.substring(6).trim() : null;
			contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			String host = exchange.getRequestHeaders().getFirst("Host");
			base = host != null && !host.isEmpty() ? "http://" + host + "/" : ownBase;
			readBody(exchange);
		}

		private void readBody(HttpExchange exchange) {
			String length = exchange.getRequestHeaders().getFirst("Content-Length");
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				InputStream in = exchange.getRequestBody();
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, read);
				}
			} catch (IOException e) {
				bodyCut = true;
			}
			body = bytes.toByteArray();
			if (length != null && Long.parseLong(length.trim()) > body.length) {
				bodyCut = true;
			}
		}

		/**
		 * The body as JSON, read as UTF-8 (its "Content-Encoding: UTF-8" header says nothing); a form
		 * body (application/x-www-form-urlencoded) gives its pairs as strings. Empty gives {}.
		 */
		JSONObject json() throws Exception {
			if (json == null) {
				String text = new String(body, StandardCharsets.UTF_8);
				if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
					Map<String, String> form = new LinkedHashMap<String, String>();
					pairs(text, form);
					json = new JSONObject(form);
				} else {
					json = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
				}
			}
			return json;
		}

		/** Puts the decoded name=value pairs of a query or form into the map; a bare name gets "". */
		private static void pairs(String raw, Map<String, String> into) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					into.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
				} else if (!pair.isEmpty()) {
					into.put(decode(pair), "");
				}
			}
		}

		String param(String name) {
			return query.get(name);
		}

		int intParam(String name, int fallback) {
			try {
				return Integer.parseInt(query.get(name).trim());
			} catch (Exception e) {
				return fallback;
			}
		}

		/** Path segment i, or "" past the end. */
		String seg(int i) {
			return i < path.size() ? path.get(i) : "";
		}

		private static String decode(String s) {
			try {
				return URLDecoder.decode(s, "UTF-8");
			} catch (Exception e) {
				return s;
			}
		}
	}

	/**
	 * One answer: status, body and headers.
	 */
	static final class Reply {
		final int status;
		final byte[] body;
		final String contentType;
		final Map<String, String> headers = new LinkedHashMap<String, String>();

		Reply(int status, byte[] body, String contentType) {
			this.status = status;
			this.body = body;
			this.contentType = contentType;
		}

		static Reply json(Object json) {
			return new Reply(200, json.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
		}

		static Reply ok() {
			return json(new JSONObject());
		}

		/** An error status with {"error":{"code":..,"message":..}}; the app reads the body of a 404 only. */
		static Reply error(int status, String message) {
			try {
				JSONObject error = new JSONObject().put("code", status).put("message", message);
				return new Reply(status, new JSONObject().put("error", error).toString().getBytes(StandardCharsets.UTF_8),
						"application/json; charset=utf-8");
			} catch (Exception e) {
				return new Reply(status, null, null);
			}
		}
	}
}
