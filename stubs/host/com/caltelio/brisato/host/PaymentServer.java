package com.caltelio.brisato.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the payment server that the SDK's offline hub (ListenerHub) talks to: a small HTTP
 * server on this machine (127.0.0.1, a free port) that keeps everything in memory and answers each
 * form POST from its input with JSON whose "code" is 0 on success. Orders it creates stay unpaid
 * (state 104) until a test calls markPaid; nothing else pays them.
 */
public final class PaymentServer {

	private static HttpServer server;
	private static String baseUrl;

	private static Map<String, String> devices = new HashMap<String, String>();
	private static Map<String, User> users = new HashMap<String, User>();
	private static Map<String, Order> orders = new LinkedHashMap<String, Order>();

	private static final class User {
		int id;
		String name;
		String password;
		String token;
	}

	private static final class Order {
		String id;
		String productId;
		String productName;
		String packageName;
		double price;
		// 100 paid, 104 unpaid
		int state = 104;
		boolean vrMode;
		int externalTransId;
		String extras;
		double coins;
		List<String> events = new ArrayList<String>();
	}

	/**
	 * Starts the server once, points the setting "brisato.payment.server" at it and returns its base URL.
	 */
	public static synchronized String start() {
		if (server == null) {
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			server.createContext("/", new HttpHandler() {
				@Override
				public void handle(HttpExchange exchange) throws IOException {
					String reply;
					try {
						reply = answer(exchange.getRequestURI().getPath(), readForm(exchange));
					} catch (JSONException e) {
						reply = null;
					}
					byte[] body = (reply != null ? reply : "").getBytes("UTF-8");
					exchange.sendResponseHeaders(reply != null ? 200 : 404, body.length > 0 ? body.length : -1);
					OutputStream out = exchange.getResponseBody();
					out.write(body);
					out.close();
				}
			});
			server.start();
			baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		}
		System.setProperty("brisato.payment.server", baseUrl);
		return baseUrl;
	}

	/**
	 * The only way an order becomes paid.
	 */
	public static synchronized void markPaid(String orderId) {
		Order order = orders.get(orderId);
		if (order != null)
			order.state = 100;
	}

	/**
	 * The id of the order created last, or null before any; for a test that can't know the id.
	 */
	public static synchronized String lastOrderId() {
		String last = null;
		for (String id : orders.keySet())
			last = id;
		return last;
	}

	/**
	 * The extras submitted for the order, as JSON; null before any.
	 */
	public static synchronized String extrasOf(String orderId) {
		Order order = orders.get(orderId);
		return order != null ? order.extras : null;
	}

	private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String text = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
		for (String pair : text.split("&")) {
			int split = pair.indexOf('=');
			if (split > 0)
				form.put(decode(pair.substring(0, split)), decode(pair.substring(split + 1)));
		}
		return form;
	}

	private static String decode(String text) throws UnsupportedEncodingException {
		return URLDecoder.decode(text, "UTF-8");
	}

	private static double number(String text) {
		try {
			return Double.parseDouble(text);
		} catch (RuntimeException e) {
			return -1;
		}
	}

	/**
	 * The reply to a request on the given path, or null for an unknown path.
	 */
	private static synchronized String answer(String path, Map<String, String> in) throws JSONException {
		JSONObject out = new JSONObject();
		Order order = orders.get(in.get("orderId"));
		if (path.equals("/check")) {
			// Read by CheckThread: resCode 1 switches the first address to this server.
			return out.put("resCode", 1).put("serviceAddr", "127.0.0.1")
					.put("servicePort", server.getAddress().getPort()).toString();
		} else if (path.equals("/device/register")) {
			String deviceId = in.get("deviceId");
			if (deviceId == null)
				return out.put("code", 1).toString();
			devices.put(deviceId, in.get("model"));
			out.put("code", 0).put("state", 0).put("deviceId", deviceId);
		} else if (path.equals("/user/register")) {
			String name = in.get("username");
			String password = in.get("password");
			if (name == null || password == null || users.containsKey(name))
				return out.put("code", 11).toString();
			User user = new User();
			user.id = users.size() + 1;
			user.name = name;
			user.password = password;
			users.put(name, user);
			putAccount(out, user, true);
		} else if (path.equals("/user/login")) {
			User user = users.get(in.get("username"));
			if (user == null || !user.password.equals(in.get("password")))
				return out.put("code", 3).toString();
			putAccount(out, user, true);
		} else if (path.equals("/user/bind")) {
			User user = null;
			for (User each : users.values()) {
				if (String.valueOf(each.id).equals(in.get("userId")) && each.token != null
						&& each.token.equals(in.get("token")))
					user = each;
			}
			String name = in.get("username");
			if (user == null)
				return out.put("code", 3).toString();
			if (name != null && !name.equals(user.name)) {
				if (users.containsKey(name))
					return out.put("code", 11).toString();
				users.remove(user.name);
				user.name = name;
				users.put(name, user);
			}
			if (in.get("password") != null)
				user.password = in.get("password");
			putAccount(out, user, false);
		} else if (path.equals("/order/create")) {
			String orderId = in.get("orderId");
			if (orderId == null || order != null || number(in.get("price")) < 0)
				return out.put("code", 1).toString();
			order = new Order();
			order.id = orderId;
			order.productId = in.get("productId");
			order.productName = in.get("productName");
			order.packageName = in.get("packageName");
			order.price = number(in.get("price"));
			order.vrMode = "true".equals(in.get("isVRMode"));
			orders.put(orderId, order);
			putOrder(out.put("code", 0), order).put("isVRMode", order.vrMode);
		} else if (path.equals("/order/list")) {
			JSONArray list = new JSONArray();
			for (Order each : orders.values()) {
				if (each.packageName != null && each.packageName.equals(in.get("packageName")))
					list.put(putOrder(new JSONObject(), each));
			}
			out.put("code", 0).put("orders", list);
		} else if (order == null) {
			// Every other path is about a known order.
			return path.startsWith("/order/") ? out.put("code", 1).toString() : null;
		} else if (path.equals("/order/state")) {
			putOrder(out.put("code", 0), order);
		} else if (path.equals("/order/balance")) {
			out.put("code", 0).put("orderId", order.id).put("balance", order.coins);
		} else if (path.equals("/order/event")) {
			order.events.add(in.get("groupId") + ":" + in.get("eventId"));
			out.put("code", 0);
		} else if (path.equals("/order/extras")) {
			double coins = number(in.get("extCoins"));
			if (coins < 0)
				return out.put("code", 1).toString();
			order.externalTransId = (int) number(in.get("externalTransId"));
			order.coins += coins;
			order.extras = in.get("extras");
			out.put("code", 0);
		} else {
			return null;
		}
		return out.toString();
	}

	private static void putAccount(JSONObject out, User user, boolean newToken) throws JSONException {
		if (newToken)
			user.token = UUID.randomUUID().toString();
		out.put("code", 0).put("userId", user.id).put("username", user.name).put("token", user.token);
	}

	private static JSONObject putOrder(JSONObject out, Order order) throws JSONException {
		return out.put("orderId", order.id).put("productId", order.productId)
				.put("productName", order.productName).put("price", order.price).put("state", order.state);
	}
}
