/*
 * Stand-in for the ad server, which cannot be had here. A small HTTP server on 127.0.0.1 for the
 * tests and the example: it answers the display SDK's ad requests (GET /display) and the video
 * SDK's signed ad requests (POST /video) from the data files in stubs/server/data, serves the ad
 * files under /files/ with Range support, and keeps every report hit under /report/.
 * In the data the token {base} becomes base(), and "{now}" the current time in milliseconds.
 */
package stub.adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AdServer {
	/** Relative to the working directory, the project root. */
	private static final File DATA = new File("stubs/server/data");
	private static final List<String> TEXT_TYPES = Arrays.asList("html", "htm", "css", "js", "json", "txt");

	private final HttpServer server;
	private final ExecutorService executor;
	private final List<String> hits = new CopyOnWriteArrayList<String>();
	private final AtomicInteger requestIds = new AtomicInteger();

	private AdServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "AdServer");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/", ex -> {
			try {
				handle(ex);
			} catch (Exception e) {
				e.printStackTrace();
				send(ex, 500, "text/plain", bytes(String.valueOf(e)));
			} finally {
				ex.close();
			}
		});
	}

	/** Starts a server on 127.0.0.1 on a free port. */
	public static AdServer start() {
		try {
			AdServer adServer = new AdServer();
			adServer.server.start();
			return adServer;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Path and query of every request under /report/, in the order they came. */
	public List<String> hits() {
		return new ArrayList<String>(hits);
	}

	public void clearHits() {
		hits.clear();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void handle(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath();
		if (path.startsWith("/report/")) {
			hits.add(ex.getRequestURI().getRawPath()
					+ (ex.getRequestURI().getRawQuery() != null ? "?" + ex.getRequestURI().getRawQuery() : ""));
			boolean error = path.startsWith("/report/error");
			send(ex, error ? 500 : 200, "text/plain", bytes(error ? "error" : "ok"));
		} else if (path.equals("/display")) {
			String bid = query(ex).get("bid");
			JSONObject answer = bid == null ? null : data("display.json").optJSONObject(bid);
			sendJson(ex, 200, answer != null ? answer : new JSONObject("{\"status\":1,\"ads\":[]}"));
		} else if (path.equals("/video") && "POST".equals(ex.getRequestMethod())) {
			video(ex);
		} else if (path.startsWith("/files/")) {
			file(ex, path.substring("/files/".length()));
		} else {
			send(ex, 404, "text/plain", bytes("not found"));
		}
	}

	/**
	 * Answers AdRequestTask's JSON post. The app is looked up by mobile.mobile_app.app_id, and the
	 * sign must be the MD5 of its publisher id, secret and the request's detected_time. The answer
	 * is the data's entry for the first adslot's ad_block_key, else result 201 with no ads.
	 */
	private void video(HttpExchange ex) throws Exception {
		JSONObject request;
		try {
			request = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		} catch (Exception e) {
			sendJson(ex, 400, error(400, "bad request"));
			return;
		}
		JSONObject data = data("video.json");
		JSONObject mobileApp = request.optJSONObject("mobile") == null ? null
				: request.optJSONObject("mobile").optJSONObject("mobile_app");
		JSONObject app = mobileApp == null ? null
				: data.getJSONObject("apps").optJSONObject(mobileApp.optString("app_id"));
		if (app == null) {
			sendJson(ex, 403, error(403, "unknown app id"));
			return;
		}
		String sign = md5(app.optString("publisher_id") + app.optString("secret") + request.optString("detected_time"));
		if (!sign.equalsIgnoreCase(mobileApp.optString("sign"))) {
			sendJson(ex, 403, error(403, "bad sign"));
			return;
		}
		JSONArray slots = request.optJSONArray("adslot");
		String slot = slots == null || slots.optJSONObject(0) == null ? "" : slots.optJSONObject(0).optString("ad_block_key");
		JSONObject answer = data.getJSONObject("slots").optJSONObject(slot);
		if (answer == null) {
			answer = new JSONObject().put("result", 201).put("ads", new JSONArray());
		}
		answer.put("id", "req" + requestIds.incrementAndGet());
		sendJson(ex, 200, answer);
	}

	private static JSONObject error(int code, String message) throws Exception {
		return new JSONObject().put("result", code).put("message", message).put("ads", new JSONArray());
	}

	/**
	 * Serves data/files/NAME; NAME.zip is made from the folder data/files/NAME when there is no
	 * such file. A single Range (bytes=a-b, a- or -n) gives 206 with Content-Range.
	 */
	private void file(HttpExchange ex, String name) throws IOException {
		File file = new File(DATA, "files/" + name);
		File folder = new File(DATA, "files/" + name.replaceAll("\\.zip$", ""));
		byte[] body;
		if (name.isEmpty() || name.contains("/") || name.contains("..")) {
			body = null;
		} else if (file.isFile()) {
			body = Files.readAllBytes(file.toPath());
			if (TEXT_TYPES.contains(extension(name))) {
				body = bytes(fill(new String(body, StandardCharsets.UTF_8)));
			}
		} else if (name.endsWith(".zip") && folder.isDirectory()) {
			body = zip(folder);
		} else {
			body = null;
		}
		if (body == null) {
			send(ex, 404, "text/plain", bytes("not found"));
			return;
		}
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range == null || !range.startsWith("bytes=")) {
			send(ex, 200, contentType(name), body);
			return;
		}
		String[] bounds = range.substring("bytes=".length()).trim().split("-", -1);
		int length = body.length;
		int from;
		int to = length - 1;
		try {
			if (bounds[0].isEmpty()) {
				from = Math.max(0, length - Integer.parseInt(bounds[1].trim()));
			} else {
				from = Integer.parseInt(bounds[0].trim());
				if (!bounds[1].trim().isEmpty()) {
					to = Math.min(to, Integer.parseInt(bounds[1].trim()));
				}
			}
		} catch (RuntimeException e) {
			from = length;
		}
		if (from > to) {
			ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
			send(ex, 416, "text/plain", new byte[0]);
			return;
		}
		ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
		send(ex, 206, contentType(name), Arrays.copyOfRange(body, from, to + 1));
	}

	/** Zips the folder's files at its root; text files get {base} filled in. Same bytes each time. */
	private byte[] zip(File folder) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			File[] files = folder.listFiles(File::isFile);
			Arrays.sort(files);
			for (File f : files) {
				ZipEntry entry = new ZipEntry(f.getName());
				entry.setTime(0);
				zip.putNextEntry(entry);
				byte[] content = Files.readAllBytes(f.toPath());
				zip.write(TEXT_TYPES.contains(extension(f.getName()))
						? bytes(fill(new String(content, StandardCharsets.UTF_8))) : content);
				zip.closeEntry();
			}
		}
		return out.toByteArray();
	}

	private JSONObject data(String name) throws Exception {
		return new JSONObject(fill(new String(Files.readAllBytes(new File(DATA, name).toPath()), StandardCharsets.UTF_8)));
	}

	private String fill(String text) {
		String now = String.valueOf(System.currentTimeMillis());
		return text.replace("{base}", base()).replace("\"{now}\"", now).replace("{now}", now);
	}

	private static Map<String, String> query(HttpExchange ex) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		String query = ex.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) {
					map.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
				}
			}
		}
		return map;
	}

	private static void sendJson(HttpExchange ex, int code, JSONObject json) throws IOException {
		send(ex, code, "application/json;charset=UTF-8", bytes(json.toString()));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equals(ex.getRequestMethod());
		if (head) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
		}
		ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
		if (!head && body.length > 0) {
			OutputStream os = ex.getResponseBody();
			os.write(body);
			os.close();
		}
	}

	private static String contentType(String name) {
		switch (extension(name)) {
			case "zip": return "application/zip";
			case "png": return "image/png";
			case "mp4": return "video/mp4";
			case "apk": return "application/vnd.android.package-archive";
			case "html": case "htm": return "text/html;charset=UTF-8";
			case "css": return "text/css";
			case "json": return "application/json";
			default: return "application/octet-stream";
		}
	}

	private static String extension(String name) {
		return name.substring(name.lastIndexOf('.') + 1).toLowerCase();
	}

	private static String md5(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(bytes(text))) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	private static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}
}
