// Stand-in for the app's account server (the /leAi user, ranking, honour, head image and goods
// endpoints), which cannot be had here. A JDK HTTP server on 127.0.0.1 at a free port; users live in
// memory, seeded from users.json (demo account 13800000000 / 123456) with their week and month Z and
// honours; the goods come from goods.json.
package com.dranoro.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class AccountServer {
	private static final String STATIC = "/leAi/static/";
	private static final int PAGE = 2, HONOUR_PAGE = 15;

	private final List<JSONObject> users = new ArrayList<>();
	private final Map<String, byte[]> heads = new HashMap<>();
	private JSONArray goods;
	private int nextId = 1;
	private HttpServer server;
	private String base;

	/** Starts the server and returns its base address, e.g. "http://127.0.0.1:PORT". */
	public String start() throws Exception {
		JSONArray seed = new JSONArray(new String(resource("users.json"), UTF_8));
		for (int i = 0; i < seed.length(); i++) {
			users.add(seed.getJSONObject(i));
			nextId = Math.max(nextId, seed.getJSONObject(i).getInt("id") + 1);
		}
		goods = new JSONArray(new String(resource("goods.json"), UTF_8));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		return base;
	}

	public void stop() {
		server.stop(0);
	}

	// One dispatcher thread serves every request, so the user list needs no locking
	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] body = readAll(ex.getRequestBody());
		if (path.matches("/leAi/(user|good|userHonor)/interface/.*")) {
			JSONObject out;
			try {
				out = api(path.substring(path.indexOf("/interface/") + 11), ex.getRequestURI().getQuery(),
						ex.getRequestHeaders().getFirst("Content-Type"), body);
			} catch (Exception e) {
				out = reply(1, "bad request: " + e.getMessage());
			}
			if (out == null) {
				send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
			} else {
				send(ex, 200, "application/json;charset=UTF-8", out.toString().getBytes(UTF_8));
			}
			return;
		}
		byte[] image = heads.get(path);
		if (image == null && path.startsWith(STATIC) && path.endsWith(".png") && path.indexOf('/', STATIC.length()) < 0) {
			image = resource(path.substring(STATIC.length()));
		}
		if (image == null) {
			send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
		} else {
			send(ex, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", image);
		}
	}

	private JSONObject api(String op, String query, String type, byte[] body) throws Exception {
		if (op.startsWith("goodList/")) {
			return goodList(Integer.parseInt(op.substring(9)));
		}
		if (op.equals("weekRanking/0") || op.equals("monthRanking/0")) {
			return ranking(op.startsWith("week") ? "weekZ" : "monthZ");
		}
		if (op.equals("getMyHonor")) {
			return honours(query);
		}
		if (op.equals("uploadHeadImg")) {
			return upload(type, body);
		}
		JSONObject in = new JSONObject(new String(body, UTF_8));
		String phone = in.optString("phone").trim();
		String password = in.optString("password");
		JSONObject user = find("phone", phone);
		switch (op) {
			case "checkPhone":
				return user == null ? reply(1, "phone not registered") : reply(2, "phone already registered");
			case "login":
				if (user == null) {
					return reply(1, "phone not registered");
				}
				if (!user.getString("password").equals(password)) {
					return reply(2, "wrong password");
				}
				return reply(0, "login ok").put("record", record(user));
			case "add":
				if (phone.isEmpty() || password.isEmpty()) {
					return reply(1, "phone and password are required");
				}
				if (user != null) {
					return reply(2, "phone already registered");
				}
				users.add(new JSONObject().put("id", nextId++).put("phone", phone).put("password", password)
						.put("nickName", in.optString("nickName")).put("age", in.optString("age"))
						.put("address", in.optString("address")).put("email", "").put("image", "")
						.put("level", "1").put("score", 0));
				return reply(0, "register ok");
			case "resetPwd":
				if (user == null) {
					return reply(1, "phone not registered");
				}
				if (password.isEmpty()) {
					return reply(1, "password is required");
				}
				user.put("password", password);
				return reply(0, "password reset");
			case "bindPhone":
				JSONObject me = find("id", in.optString("userId"));
				if (me == null) {
					return reply(1, "no such user");
				}
				if (phone.isEmpty()) {
					return reply(1, "phone is required");
				}
				if (user != null && user != me) {
					return reply(2, "phone already registered");
				}
				me.put("phone", phone);
				return reply(0, "phone bound");
			default:
				return null;
		}
	}

	// Multipart form: text part userId and file part headImg
	private JSONObject upload(String type, byte[] body) throws JSONException {
		String boundary = type == null ? null : attr(type, "boundary");
		if (boundary == null) {
			return reply(1, "multipart/form-data expected");
		}
		String userId = null, fileName = null;
		byte[] file = null;
		for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + boundary))) {
			int split = part.indexOf("\r\n\r\n");
			if (split < 0) {
				continue;
			}
			String head = part.substring(0, split);
			String data = part.substring(split + 4);
			if (data.endsWith("\r\n")) {
				data = data.substring(0, data.length() - 2);
			}
			if ("userId".equals(attr(head, "name"))) {
				userId = data.trim();
			} else if ("headImg".equals(attr(head, "name"))) {
				fileName = attr(head, "filename");
				file = data.getBytes(ISO_8859_1);
			}
		}
		JSONObject me = find("id", userId);
		if (me == null || file == null || file.length == 0) {
			return reply(1, "upload failed");
		}
		String ext = fileName != null && fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.')) : ".jpg";
		String path = "/leAi/upload/head/" + userId + "_" + System.currentTimeMillis() + ext;
		heads.put(path, file);
		me.put("image", path);
		return reply(0, "upload ok");
	}

	private JSONObject goodList(int page) throws JSONException {
		JSONArray records = new JSONArray();
		for (JSONObject good : page(goods, page, PAGE)) {
			records.put(new JSONObject().put("image", base + good.getString("image")).put("link", base + good.getString("link")));
		}
		return records.length() == 0 ? reply(1, "no more") : reply(0, "ok").put("records", records);
	}

	// Every user, highest Z of the week or month first
	private JSONObject ranking(String key) throws JSONException {
		List<JSONObject> sorted = new ArrayList<>(users);
		sorted.sort((a, b) -> b.optInt(key) - a.optInt(key));
		JSONArray records = new JSONArray();
		for (JSONObject user : sorted) {
			String image = user.optString("image");
			records.put(new JSONObject().put("nickName", user.optString("nickName"))
					.put("image", image.isEmpty() ? "" : base + image).put("zvalue", user.optInt(key)));
		}
		return reply(0, "ok").put("records", records);
	}

	// Query userId=…&pageNo=…: one page of that user's honours, no records past the last page
	private JSONObject honours(String query) throws JSONException {
		Map<String, String> params = new HashMap<>();
		for (String pair : (query == null ? "" : query).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		JSONObject user = find("id", params.get("userId"));
		if (user == null) {
			return reply(1, "no such user");
		}
		JSONArray all = user.optJSONArray("honours"), records = new JSONArray();
		int page = Integer.parseInt(params.getOrDefault("pageNo", "0"));
		for (JSONObject honour : page(all, page, HONOUR_PAGE)) {
			records.put(new JSONObject().put("name", honour.getString("name")).put("image", base + honour.getString("image")));
		}
		return reply(0, "ok").put("records", records);
	}

	// The entries of page number page (from 0), none past the end
	private static List<JSONObject> page(JSONArray all, int page, int size) throws JSONException {
		List<JSONObject> entries = new ArrayList<>();
		for (int i = page * size; all != null && i >= 0 && i < all.length() && i < (page + 1) * size; i++) {
			entries.add(all.getJSONObject(i));
		}
		return entries;
	}

	// The login record: the stored user plus the key aliases the app's User may read
	private static JSONObject record(JSONObject user) throws JSONException {
		return new JSONObject(user.toString()).put("userId", user.getInt("id")).put("name", user.optString("nickName"))
				.put("Email", user.optString("email")).put("headImg", user.optString("image"))
				.put("headUrl", user.optString("image")).put("zvalue", 0);
	}

	private JSONObject find(String key, String value) {
		for (JSONObject user : users) {
			if (user.optString(key).equals(value)) {
				return user;
			}
		}
		return null;
	}

	private static JSONObject reply(int code, String msg) {
		try {
			return new JSONObject().put("code", code).put("msg", msg);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	// Value of key=value or key="value" in a header
	private static String attr(String header, String key) {
		Matcher m = Pattern.compile("(?:^|[;\\s])" + key + "=(?:\"([^\"]*)\"|([^;\\s]*))").matcher(header);
		return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : null;
	}

	private static byte[] resource(String name) throws IOException {
		InputStream in = AccountServer.class.getResourceAsStream(name);
		return in == null ? null : readAll(in);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try (InputStream s = in) {
			return s.readAllBytes();
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
