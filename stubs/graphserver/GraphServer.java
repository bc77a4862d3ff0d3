// Stand-in for the Graph API server (graph.facebook.com), which can't be reached here: a small loopback HTTP server that computes every answer from a data file.
//
// Data file: {"user": {"id", "name"}, "token", "photos": [{"id", "day", "time", "width", "height",
// "color", "likers"}], "statuses": [{"id", "day", "time", "likers"}]}, where "day" counts days back
// from the day the data is loaded (0 = today) and "time" is the local time of day ("HH:mm:ss").
package graphserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphServer {
	private static final String BAD_TOKEN = "{\"error\":{\"message\":\"Invalid OAuth access token.\",\"type\":\"OAuthException\",\"code\":190}}";
	private static final String NOT_FOUND = "{\"error\":{\"message\":\"Unsupported get request.\",\"type\":\"GraphMethodException\",\"code\":100}}";
	private static final String JSON = "application/json";
	private static final int[] SIZES = {720, 480, 320, 130};
	private static final Pattern IMAGE_NAME = Pattern.compile("(\\d{1,4})x(\\d{1,4})\\.png");

	// A photo or a status; instants are computed when the data is loaded.
	private static class Item {
		String id;
		long time;
		boolean photo;
		int width, height, rgb;
		List<String> likers = new ArrayList<>();
	}

	private static class Data {
		String userId, userName, token;
		List<Item> photos = new ArrayList<>(), statuses = new ArrayList<>();
		Map<String, Item> byId = new HashMap<>();
	}

	private final HttpServer server;
	private volatile Data data;

	private GraphServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "graph-server");
			t.setDaemon(true);
			return t;
		}));
	}

	public static GraphServer start(File dataFile) throws IOException {
		return start(dataFile, 0);
	}

	/** Starts on the given loopback port, or on a free one for 0. */
	public static GraphServer start(File dataFile, int port) throws IOException {
		GraphServer s = new GraphServer(port);
		s.load(dataFile);
		s.server.start();
		return s;
	}

	public void load(File dataFile) throws IOException {
		load(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
	}

	public void load(String json) {
		try {
			JSONObject root = new JSONObject(json);
			JSONObject user = root.getJSONObject("user");
			Data d = new Data();
			d.userId = user.getString("id");
			d.userName = user.getString("name");
			d.token = root.getString("token");
			LocalDate today = LocalDate.now();
			readItems(root.optJSONArray("photos"), true, today, d.photos, d.byId);
			readItems(root.optJSONArray("statuses"), false, today, d.statuses, d.byId);
			data = d;
		} catch (Exception e) {
			throw new IllegalArgumentException("bad Graph data: " + e.getMessage(), e);
		}
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private static void readItems(JSONArray array, boolean photo, LocalDate today, List<Item> into, Map<String, Item> byId) throws Exception {
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject o = (JSONObject) array.get(i);
			Item item = new Item();
			item.id = o.getString("id");
			item.time = today.minusDays(o.getInt("day")).atTime(LocalTime.parse(o.getString("time")))
				.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
			item.photo = photo;
			if (photo) {
				item.width = o.getInt("width");
				item.height = o.getInt("height");
				item.rgb = Integer.parseInt(o.optString("color", "#808080").substring(1), 16);
			}
			JSONArray likers = o.optJSONArray("likers");
			for (int j = 0; likers != null && j < likers.length(); j++)
				item.likers.add(String.valueOf(likers.get(j)));
			into.add(item);
			byId.put(item.id, item);
		}
		into.sort((a, b) -> Long.compare(b.time, a.time));
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			Data d = data;
			Map<String, String> query = query(ex.getRequestURI().getRawQuery());
			String path = ex.getRequestURI().getPath().replaceFirst("^/v\\d+\\.\\d+(?=/|$)", "");
			String[] s = path.replaceAll("^/+|/+$", "").split("/");
			// Only GET is answered; the Graph API also takes POST, which this stub gives 404.
			if (!ex.getRequestMethod().equals("GET")) {
				send(ex, 404, JSON, NOT_FOUND);
			} else if (s.length == 3 && s[0].equals("image")) {
				image(ex, d.byId.get(s[1]), s[2]);
			} else if (!d.token.equals(query.get("access_token"))) {
				send(ex, 400, JSON, BAD_TOKEN);
			} else {
				// The fields parameter is ignored, so every object comes back whole, unlike the
				// Graph API, which returns only the fields asked for.
				JSONObject answer = answer(ex, d, s, query);
				send(ex, answer == null ? 404 : 200, JSON, answer == null ? NOT_FOUND : answer.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, JSON, "{\"error\":{\"message\":\"Internal error.\",\"type\":\"GraphServerError\",\"code\":1}}");
		} finally {
			ex.close();
		}
	}

	// The JSON answer for an authorized request, or null for an unknown object or path.
	private JSONObject answer(HttpExchange ex, Data d, String[] s, Map<String, String> query) throws Exception {
		boolean me = s[0].equals("me") || s[0].equals(d.userId);
		Item item = d.byId.get(s[0]);
		if (s.length == 1 && me)
			return new JSONObject().put("id", d.userId).put("name", d.userName);
		if (s.length == 3 && me && s[1].equals("photos") && s[2].equals("uploaded"))
			return page(ex, query, entries(d.photos, "created_time"));
		if (s.length == 2 && me && s[1].equals("statuses"))
			return page(ex, query, entries(d.statuses, "updated_time"));
		if (s.length == 2 && item != null && s[1].equals("likes")) {
			List<JSONObject> likers = new ArrayList<>();
			for (String name : item.likers)
				likers.add(new JSONObject().put("id", likerId(name)).put("name", name));
			return page(ex, query, likers);
		}
		if (s.length == 1 && item != null && item.photo) {
			JSONArray images = new JSONArray().put(rendition(item, item.width, item.height));
			int longer = Math.max(item.width, item.height);
			for (int size : SIZES)
				if (size < longer)
					images.put(rendition(item, (int) Math.round((double) item.width * size / longer),
						(int) Math.round((double) item.height * size / longer)));
			return new JSONObject().put("id", item.id).put("images", images);
		}
		return null;
	}

	private static List<JSONObject> entries(List<Item> items, String timeField) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss+0000");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		List<JSONObject> entries = new ArrayList<>();
		for (Item item : items) {
			JSONArray first = new JSONArray();
			if (!item.likers.isEmpty())
				first.put(new JSONObject().put("id", likerId(item.likers.get(0))));
			// Likes always carry summary.total_count and list only the first liker, whereas the
			// Graph API adds the summary only when asked for and pages through every liker.
			JSONObject likes = new JSONObject().put("data", first)
				.put("summary", new JSONObject().put("total_count", item.likers.size()));
			entries.add(new JSONObject().put("id", item.id).put(timeField, format.format(new Date(item.time))).put("likes", likes));
		}
		return entries;
	}

	/**
	 * Liker ids are made from a hash of the name with a "u" prefix, unlike the Graph API's numeric
	 * ids.
	 */
	private static String likerId(String name) {
		return "u" + Math.abs(name.hashCode());
	}

	private JSONObject rendition(Item item, int w, int h) throws Exception {
		return new JSONObject().put("width", w).put("height", h)
			.put("source", url() + "/image/" + item.id + "/" + w + "x" + h + ".png");
	}

	// One page of entries (limit, after = offset), with paging.next when more remain.
	private JSONObject page(HttpExchange ex, Map<String, String> query, List<JSONObject> all) throws Exception {
		int limit = Math.max(1, number(query.get("limit"), 25));
		// after is a plain numeric offset here, unlike the Graph API, whose after is an opaque
		// cursor string.
		int after = Math.max(0, number(query.get("after"), 0));
		int end = (int) Math.min(all.size(), (long) after + limit);
		JSONArray page = new JSONArray();
		for (int i = after; i < end; i++)
			page.put(all.get(i));
		JSONObject answer = new JSONObject().put("data", page);
		if (end < all.size())
			answer.put("paging", new JSONObject().put("next", next(ex, end)));
		return answer;
	}

	// The request's own url with the "after" parameter set to the given offset.
	private String next(HttpExchange ex, int offset) {
		String raw = ex.getRequestURI().getRawQuery();
		StringBuilder q = new StringBuilder();
		boolean replaced = false;
		for (String part : raw == null ? new String[0] : raw.split("&")) {
			if (part.isEmpty())
				continue;
			if (decode(part.split("=", 2)[0]).equals("after")) {
				if (replaced)
					continue;
				part = "after=" + offset;
				replaced = true;
			}
			q.append(q.length() == 0 ? "" : "&").append(part);
		}
		if (!replaced)
			q.append(q.length() == 0 ? "" : "&").append("after=").append(offset);
		return url() + ex.getRequestURI().getRawPath() + "?" + q;
	}

	private void image(HttpExchange ex, Item item, String name) throws IOException {
		Matcher m = IMAGE_NAME.matcher(name);
		int w = m.matches() ? Integer.parseInt(m.group(1)) : 0, h = m.matches() ? Integer.parseInt(m.group(2)) : 0;
		if (item == null || !item.photo || w == 0 || h == 0) {
			send(ex, 404, JSON, NOT_FOUND);
			return;
		}
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int[] pixels = new int[w * h];
		Arrays.fill(pixels, item.rgb);
		img.setRGB(0, 0, w, h, pixels, 0, w);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		send(ex, 200, "image/png", png.toByteArray());
	}

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		List<String> accepted = ex.getRequestHeaders().get("Accept-Encoding");
		if (accepted != null && String.join(",", accepted).contains("gzip")) {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
				gzip.write(body);
			}
			body = zipped.toByteArray();
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> query = new HashMap<>();
		for (String part : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = part.split("=", 2);
			query.putIfAbsent(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
		}
		return query;
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private static int number(String s, int fallback) {
		try {
			return s == null ? fallback : Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return fallback;
		}
	}
}
