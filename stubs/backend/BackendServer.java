/*
 * A stand-in for the app's backend server, which can't be had: it keeps users and orders in
 * memory and answers the requests that UserUtils sends through Webservice. Payment is a billing
 * stand-in: it never marks an order paid.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {
	private static HttpServer server;
	private static final List<JSONObject> users = new ArrayList<JSONObject>();
	private static final List<JSONObject> orders = new ArrayList<JSONObject>();

	/** Listens on 127.0.0.1 (port 0 takes a free one) and returns the port. */
	public static synchronized int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", BackendServer::handle);
		server.start();
		return server.getAddress().getPort();
	}

	/** The address to set as Webservice.serviceUrl. */
	public static String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public static synchronized void stop() {
		server.stop(0);
		users.clear();
		orders.clear();
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestURI().getPath().substring(1);
		String answer;
		try {
			JSONObject json = new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
					StandardCharsets.UTF_8));
			answer = answer(method, json);
		} catch (JSONException e) {
			answer = null;
		}
		byte[] body = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(answer == null ? 400 : 200, body.length == 0 ? -1 : body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}

	private static synchronized String answer(String method, JSONObject json) throws JSONException {
		String operation = json.optString("soapAction", json.optString("action"));
		if ("commonService".equals(method) && "register".equals(operation)) {
			if (userByOpenId(json.getString("openId")) != null) {
				return new JSONObject().put("errorCode", 1).put("msg", "hasUser").toString();
			}
			JSONObject user = new JSONObject().put("userId", (long) users.size() + 1)
					.put("openId", json.getString("openId")).put("nickName", json.optString("nickName"))
					.put("headIcon", json.optString("userIcon")).put("deposit", 0).put("wallet", 0)
					.put("isFranchisee", "0").put("phone", "").put("password", "")
					.put("address", new JSONObject()).put("accessToken", "");
			users.add(user);
			return new JSONObject().put("errorCode", 0).toString();
		}
		if ("commonService".equals(method) && "login".equals(operation)) {
			JSONObject user = userByOpenId(json.getString("openId"));
			if (user == null) {
				return new JSONObject().put("errorCode", 1).put("msg", "noUser").toString();
			}
			user.put("accessToken", UUID.randomUUID().toString().replace("-", ""));
			JSONObject data = new JSONObject().put("accessToken", user.getString("accessToken"))
					.put("userId", user.getLong("userId")).put("userNickName", user.getString("nickName"))
					.put("headIcon", user.getString("headIcon")).put("deposit", user.getDouble("deposit"))
					.put("wallet", user.getDouble("wallet")).put("isFranchisee", user.getString("isFranchisee"));
			return new JSONObject().put("errorCode", 0).put("data", data).toString();
		}
		JSONObject user = authorized(json.optLong(json.has("userId") ? "userId" : "userName"),
				json.optString(json.has("token") ? "token" : "accessToken"));
		if (user == null) {
			return "auth_fail";
		}
		if ("uploadIcon".equals(method)) {
			user.put("headIcon", json.getString("userIcon"));
			return "success";
		}
		if ("editUserPhone".equals(method)) {
			for (JSONObject other : users) {
				if (other != user && other.getString("phone").equals(json.getString("phone"))) {
					return "hasUser";
				}
			}
			user.put("phone", json.getString("phone")).put("password", json.getString("password"));
			return "success";
		}
		if (!"commonService".equals(method)) {
			return null;
		}
		if ("editAddress".equals(operation)) {
			user.put("address", new JSONObject().put("name", json.getString("name"))
					.put("phone", json.getString("phone")).put("code", json.getString("code"))
					.put("addressStr", json.getString("addressStr")));
			return "success";
		}
		if ("ceateYKWOrder".equals(operation)) {
			if (json.optString("type").isEmpty() || json.optInt("times") < 1) {
				return "";
			}
			JSONObject order = new JSONObject().put("orderId", String.valueOf(orders.size() + 1))
					.put("userId", user.getLong("userId")).put("type", json.getString("type"))
					.put("times", json.getInt("times")).put("couponCode", "").put("paid", false);
			orders.add(order);
			return order.getString("orderId");
		}
		JSONObject order = null;
		for (JSONObject each : orders) {
			if (each.getString("orderId").equals(json.optString("orderId"))
					&& each.getLong("userId") == user.getLong("userId")) {
				order = each;
			}
		}
		if ("updateYKWOrder".equals(operation)) {
			if (order == null) {
				return "no_order";
			}
			order.put("couponCode", json.optString("couponCode"));
			return "success";
		}
		if ("payYKWByWeixin".equals(operation)) {
			return order == null ? "no_order" : order.toString();
		}
		return null;
	}

	private static JSONObject userByOpenId(String openId) throws JSONException {
		for (JSONObject user : users) {
			if (user.getString("openId").equals(openId)) {
				return user;
			}
		}
		return null;
	}

	private static JSONObject authorized(long userId, String token) throws JSONException {
		for (JSONObject user : users) {
			if (user.getLong("userId") == userId && !token.isEmpty()
					&& user.getString("accessToken").equals(token)) {
				return user;
			}
		}
		return null;
	}
}
