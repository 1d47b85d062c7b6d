// Stand-in for VK's API server and VK's sign-in screen, neither of which can be had here. It serves on
// 127.0.0.1 (a free port), and start() points the SDK's fixed https host at it. It takes only tokens
// that signIn issued and answers just the calls VKGameSdk makes; friends.json beside this file holds
// each user's friends ("has_game": whether they play the game already).
package vk.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.vk.sdk.VKAccessToken;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VKServer implements HttpHandler {
	private static VKServer instance;

	public static synchronized VKServer start() throws IOException {
		if (instance == null) {
			instance = new VKServer();
			URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
				@Override
				protected URLConnection openConnection(URL url) throws IOException {
					return new URL("http", "127.0.0.1", instance.port, url.getFile()).openConnection();
				}
			});
		}
		return instance;
	}

	// apps.sendRequest calls, wall posts and uploaded files, as they reached the server
	public final List<JSONObject> requests = new CopyOnWriteArrayList<>();
	public final List<JSONObject> posts = new CopyOnWriteArrayList<>();
	public final List<byte[]> uploads = new CopyOnWriteArrayList<>();
	private final Map<String, String> tokens = new ConcurrentHashMap<>(); // token -> user id
	private final JSONObject friends;
	private final int port;

	private VKServer() throws IOException {
		try (InputStream in = VKServer.class.getResourceAsStream("friends.json")) {
			friends = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException(e);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
		port = server.getAddress().getPort();
	}

	// What VK's sign-in screen does: it issues a token for the user and saves it where the SDK reads it.
	public String signIn(int userId) {
		String token = UUID.randomUUID().toString();
		tokens.put(token, String.valueOf(userId));
		Map<String, String> params = new HashMap<>();
		params.put(VKAccessToken.ACCESS_TOKEN, token);
		params.put(VKAccessToken.USER_ID, String.valueOf(userId));
		params.put(VKAccessToken.EXPIRES_IN, "0");
		VKAccessToken.tokenFromParameters(params).save();
		return token;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		String path = exchange.getRequestURI().getPath();
		JSONObject answer;
		try {
			try {
				answer = path.equals("/upload") ? upload(exchange.getRequestHeaders().getFirst("Content-Type"), body)
						: method(path.substring(path.lastIndexOf('/') + 1), new String(body, StandardCharsets.UTF_8));
			} catch (RuntimeException e) {
				answer = error(100, "One of the parameters specified was missing or invalid");
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, out.length);
		exchange.getResponseBody().write(out);
		exchange.close();
	}

	private JSONObject method(String name, String form) throws IOException, JSONException {
		Map<String, String> params = new HashMap<>();
		for (String pair : form.split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		// Only tokens that signIn issued count; any other token, or none, gets error 5, as VK
		// answers a bad token.
		String user = tokens.get(String.valueOf(params.get("access_token")));
		if (user == null) {
			return error(5, "User authorization failed");
		}
		Object response;
		switch (name) {
		case "apps.sendRequest":
			requests.add(new JSONObject().put("from_id", user).put("user_id", params.get("user_id"))
					.put("type", params.get("type")));
			response = requests.size();
			break;
		case "apps.getFriendsList":
			boolean players = "request".equals(params.get("type"));
			JSONArray all = friends.optJSONArray(user);
			JSONArray items = new JSONArray();
			for (int i = 0; all != null && i < all.length(); i++) {
				JSONObject friend = new JSONObject(all.getJSONObject(i).toString());
				if (friend.remove("has_game").equals(players)) {
					items.put(friend);
				}
			}
			response = new JSONObject().put("count", items.length()).put("items", items);
			break;
		case "wall.post":
			posts.add(new JSONObject().put("owner_id", user).put("message", params.get("message"))
					.put("attachments", params.get("attachments")));
			response = new JSONObject().put("post_id", posts.size());
			break;
		case "photos.getWallUploadServer":
			response = new JSONObject().put("upload_url", "http://127.0.0.1:" + port + "/upload").put("user_id", user);
			break;
		case "photos.saveWallPhoto":
			int photo = Integer.parseInt(params.get("photo"));
			if (!hash(uploads.get(photo)).equals(params.get("hash"))) {
				return error(121, "Invalid hash");
			}
			response = new JSONArray().put(new JSONObject().put("id", photo + 1).put("owner_id", Integer.parseInt(user)));
			break;
		default:
			return error(3, "Unknown method passed");
		}
		return new JSONObject().put("response", response);
	}

	// A multipart form with one file, as the SDK sends it; the server keeps the file.
	private JSONObject upload(String contentType, byte[] body) throws JSONException {
		String end = "\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9) + "--\r\n";
		int start = new String(body, StandardCharsets.ISO_8859_1).indexOf("\r\n\r\n") + 4;
		byte[] file = Arrays.copyOfRange(body, start, body.length - end.length());
		uploads.add(file);
		return new JSONObject().put("server", 1).put("photo", String.valueOf(uploads.size() - 1)).put("hash", hash(file));
	}

	private static String hash(byte[] file) {
		// The upload hash is the file's Java array hash in hex, so saveWallPhoto can recompute and
		// compare it.
		return Integer.toHexString(Arrays.hashCode(file));
	}

	private static JSONObject error(int code, String message) throws JSONException {
		return new JSONObject().put("error", new JSONObject().put("error_code", code).put("error_msg", message)
				.put("request_params", new JSONArray()));
	}
}
