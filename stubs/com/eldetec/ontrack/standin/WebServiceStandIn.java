/*
 * Stand-in for the app's web service (e-mail enrolment and opt-out, Services) and for the
 * CanOne usage-log server (ServiceFacade), which cannot be had. A small HTTP server on 127.0.0.1
 * (JDK com.sun.net.httpserver) that computes each answer from the request and keeps what it got
 * in memory.
 */
package com.eldetec.ontrack.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.torvifen.lib.io.IO;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Paths:
 * - POST /js-api/enrolment.json, form fields enrolment={"email",...} and clientInfo={...}: enrols
 *   the address; 200 {"response":"enrolled"} or {"response":"already_enrolled"}.
 * - POST /js-api/optout.json, same form: 200 {"response":"opted_out"} and forgets the address;
 *   404 {"response":"not_enrolled"} for an address not enrolled.
 * - POST /canone/push.json, body {"idDevice","appToken","logs":[{"id",...},...]}: keeps the ids it
 *   takes; 200 {"ack":"ok"}, or {"ack":"ko","id":[...]} listing the ids it refuses (see refuse).
 * A malformed request gets 400, another method 405, another path 404.
 * start() also sets the system properties ontrack.services.url and canone.server.url to its URL,
 * and binds the port those already name when it is free, since Services keeps the URL it first
 * read.
 */
public class WebServiceStandIn {
	private static final String SERVICES_URL_PROPERTY = "ontrack.services.url";
	private static final String CANONE_URL_PROPERTY = "canone.server.url";

	private final HttpServer mServer;
	private final Set<String> mEnrolled = new LinkedHashSet<String>();
	private final List<String> mReceivedLogIds = new ArrayList<String>();
	private final Set<String> mRefused = new HashSet<String>();
	private int mRequestCount = 0;

	private WebServiceStandIn(HttpServer server) {
		mServer = server;
		mServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
		mServer.start();
	}

	public static WebServiceStandIn start() throws IOException {
		HttpServer server = null;
		String previous = System.getProperty(SERVICES_URL_PROPERTY, "");
		if (previous.startsWith("http://127.0.0.1:")) {
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(previous.substring(17))), 0);
			} catch (IOException e) {
				server = null;
			}
		}
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		}
		WebServiceStandIn standIn = new WebServiceStandIn(server);
		System.setProperty(SERVICES_URL_PROPERTY, standIn.getUrl());
		System.setProperty(CANONE_URL_PROPERTY, standIn.getUrl());
		return standIn;
	}

	public String getUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	/** Makes later pushes refuse the log with this id. */
	public synchronized void refuse(String id) {
		mRefused.add(id);
	}

	public synchronized Set<String> getEnrolled() {
		return new HashSet<String>(mEnrolled);
	}

	public synchronized List<String> getReceivedLogIds() {
		return new ArrayList<String>(mReceivedLogIds);
	}

	public synchronized int getRequestCount() {
		return mRequestCount;
	}

	private synchronized void answer(HttpExchange exchange) throws IOException {
		mRequestCount++;
		int code;
		JSONObject body = new JSONObject();
		try {
			String path = exchange.getRequestURI().getPath();
			if (!"POST".equals(exchange.getRequestMethod())) {
				code = 405;
			} else if (path.equals("/js-api/enrolment.json") || path.equals("/js-api/optout.json")) {
				String email = readForm(exchange).getJSONObject("enrolment").getString("email");
				if (path.endsWith("enrolment.json")) {
					code = 200;
					body.put("response", mEnrolled.add(email) ? "enrolled" : "already_enrolled");
				} else {
					code = mEnrolled.remove(email) ? 200 : 404;
					body.put("response", code == 200 ? "opted_out" : "not_enrolled");
				}
			} else if (path.equals("/canone/push.json")) {
				JSONArray logs = new JSONObject(read(exchange)).getJSONArray("logs");
				JSONArray refused = new JSONArray();
				for (int i = 0; i < logs.length(); i++) {
					String id = logs.getJSONObject(i).getString("id");
					if (mRefused.contains(id)) {
						refused.put(id);
					} else {
						mReceivedLogIds.add(id);
					}
				}
				code = 200;
				body.put("ack", refused.length() == 0 ? "ok" : "ko");
				if (refused.length() > 0) {
					body.put("id", refused);
				}
			} else {
				code = 404;
			}
		} catch (Exception e) {
			code = 400;
		}
		byte[] bytes = body.toString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(code, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static String read(HttpExchange exchange) throws IOException {
		return IO.convertStreamToString(exchange.getRequestBody());
	}

	/** The url-encoded form fields, each a JSON object. */
	private static JSONObject readForm(HttpExchange exchange) throws Exception {
		JSONObject form = new JSONObject();
		for (String pair : read(exchange).split("&")) {
			int eq = pair.indexOf('=');
			form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), new JSONObject(URLDecoder.decode(pair.substring(eq + 1), "UTF-8")));
		}
		return form;
	}
}
