/*
 * Stand-in for the update server's version check, http://version.update.example/api/Check_ProductVer.asp, which can't
 * be had here. It serves on 127.0.0.1 and answers from the one release it is given, in the reply CheckUpdate reads:
 * one line of JSON {"RESULT":{"CODE","MESSAGE"},"RELEASE_INFO":{"VERSION_CODE","VERSION_NAME","RELEASE_NOTE",
 * "DOWNLOAD_URL"}}. CODE "1" when the release's version code is above the caller's Ver_Code, "0" when it is not, "-1"
 * when the request names no product or no numeric Ver_Code. The app keeps its URL: point the JVM's http.proxyHost and
 * http.proxyPort at this server and the request reaches it.
 */
package com.cylazo.standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class UpdateServer {
	private final HttpServer server;
	private final int versionCode;
	private final String versionName, note, downloadUrl;

	/** Starts the server with the latest release: its version code and name, release note and download address. */
	public UpdateServer(int versionCode, String versionName, String note, String downloadUrl) throws IOException {
		this.versionCode = versionCode;
		this.versionName = versionName;
		this.note = note;
		this.downloadUrl = downloadUrl;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/api/Check_ProductVer.asp", this::check);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void check(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		String reply;
		try {
			reply = answer(query.get("PName"), query.get("Ver_Code")).toString();
		} catch (JSONException e) {
			throw new IOException(e);
		}
		byte[] body = (reply + "\r\n").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private JSONObject answer(String product, String callerVersion) throws JSONException {
		JSONObject result = new JSONObject();
		JSONObject reply = new JSONObject().put("RESULT", result);
		int caller;
		try {
			caller = Integer.parseInt(callerVersion);
		} catch (NumberFormatException e) {
			caller = -1;
		}
		if (product == null || product.isEmpty() || caller < 0) {
			result.put("CODE", "-1").put("MESSAGE", "The request names no product or version.");
			return reply;
		}
		if (versionCode <= caller) {
			result.put("CODE", "0").put("MESSAGE", "This version is up to date.");
			return reply;
		}
		result.put("CODE", "1").put("MESSAGE", "Version " + versionName + " is available.");
		return reply.put("RELEASE_INFO", new JSONObject().put("VERSION_CODE", String.valueOf(versionCode))
				.put("VERSION_NAME", versionName).put("RELEASE_NOTE", note).put("DOWNLOAD_URL", downloadUrl));
	}
}
