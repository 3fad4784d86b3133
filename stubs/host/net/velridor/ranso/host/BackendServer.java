/*
 * Stand-in for the app's backend at http://app-server.example/: the API (user/..., program/getList), the movies
 * (movie/<file>) and the notice images (images/<file>). A JDK HttpServer handler, all in memory; HostServers hands
 * it every request for HOST. Each reply is computed from what the app sent and what was stored here; the program
 * catalog, the notices and the placeholder files come from stubs/host/data. Today is the machine's date.
 *
 * The cycle rule (this stand-in's own): period records have date_from and date_to. Cycle C = the mean gap in days
 * between consecutive record starts (rounded to whole days, at least 1), 28 with fewer than two records; period
 * length P = the mean record length (date_from to date_to counted inclusive, rounded), 5 with none. For a day D,
 * its anchor L = the latest record start on or before D, else the registration day; its day of cycle
 * k = (D - L) mod C + 1 (floor mod, so days before L count too); ovulation day O = C - 14. Phase type: 1 (reset)
 * for k <= P, else 2 (active) for k < O - 1, else 3 (delicate) for k <= O + 1, else 4 (unbalance). A day is
 * "in period" inside a record, or when its saved condition set the period flag.
 */
package net.velridor.ranso.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import static java.time.temporal.ChronoUnit.DAYS;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer implements HttpHandler {
	public static final String HOST = "app-server.example";
	private static final Path DATA = Paths.get("stubs/host/data").toAbsolutePath();

	private final JSONObject catalog;
	private final JSONArray notices;
	// sku → パックの Program
	private final Map<String, JSONObject> packs = new HashMap<String, JSONObject>();
	private final Map<String, User> users = new HashMap<String, User>();

	// ユーザーごとの記録
	private static class User {
		final LocalDate registered = LocalDate.now();
		int lastId = 0;
		// 生理の記録: id → {date_from, date_to}
		final TreeMap<Integer, LocalDate[]> records = new TreeMap<Integer, LocalDate[]>();
		// エクササイズ日 (true) と休息日 (false)
		final TreeMap<LocalDate, Boolean> marks = new TreeMap<LocalDate, Boolean>();
		final Map<LocalDate, JSONObject> conditions = new HashMap<LocalDate, JSONObject>();
		// コンディションで生理にした日
		final Set<LocalDate> flags = new HashSet<LocalDate>();

		int cycle() {
			List<LocalDate> starts = new ArrayList<LocalDate>();
			for (LocalDate[] r : records.values()) {
				starts.add(r[0]);
			}
			starts.sort(null);
			int n = starts.size();
			return n < 2 ? 28 : (int) Math.max(1, Math.round((double) DAYS.between(starts.get(0), starts.get(n - 1)) / (n - 1)));
		}

		int length() {
			double sum = 0;
			for (LocalDate[] r : records.values()) {
				sum += DAYS.between(r[0], r[1]) + 1;
			}
			return records.isEmpty() ? 5 : (int) Math.round(sum / records.size());
		}

		LocalDate anchor(LocalDate d) {
			LocalDate l = null;
			for (LocalDate[] r : records.values()) {
				if (!r[0].isAfter(d) && (l == null || r[0].isAfter(l))) {
					l = r[0];
				}
			}
			return l == null ? registered : l;
		}

		int dayOfCycle(LocalDate d) {
			return Math.floorMod(DAYS.between(anchor(d), d), cycle()) + 1;
		}

		int phase(int k) {
			int o = cycle() - 14;
			return k <= length() ? 1 : k < o - 1 ? 2 : k <= o + 1 ? 3 : 4;
		}

		int type(LocalDate d) {
			return phase(dayOfCycle(d));
		}

		boolean inRecord(LocalDate d) {
			for (LocalDate[] r : records.values()) {
				if (!d.isBefore(r[0]) && !d.isAfter(r[1])) {
					return true;
				}
			}
			return false;
		}

		boolean inPeriod(LocalDate d) {
			return flags.contains(d) || inRecord(d);
		}
	}

	public BackendServer() {
		try {
			catalog = new JSONObject(new String(Files.readAllBytes(DATA.resolve("catalog.json")), StandardCharsets.UTF_8));
			notices = new JSONArray(new String(Files.readAllBytes(DATA.resolve("notices.json")), StandardCharsets.UTF_8));
			for (String key : new String[] {"program", "onayami"}) {
				JSONArray list = catalog.getJSONArray(key);
				for (int i = 0; i < list.length(); i++) {
					JSONObject program = list.getJSONObject(i).getJSONObject("Program");
					packs.put(program.getString("sku_android"), program);
				}
			}
		} catch (IOException | JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.startsWith("/movie/") || path.startsWith("/images/")) {
			// データフォルダのファイル (無ければ 404)
			String folder = path.startsWith("/movie/") ? "movie" : "images";
			Path file = DATA.resolve(path.substring(1)).normalize();
			boolean found = file.getParent().equals(DATA.resolve(folder)) && Files.isRegularFile(file);
			send(exchange, found ? 200 : 404, folder.equals("movie") ? "video/mp4" : "image/png", found ? Files.readAllBytes(file) : new byte[0]);
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				params.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		JSONObject reply;
		try {
			try {
				reply = api(path, params);
			} catch (DateTimeParseException e) {
				reply = error("日付を正しく入力してください。");
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		if (reply == null) {
			send(exchange, 404, "text/plain", new byte[0]);
		} else {
			send(exchange, 200, "application/json; charset=UTF-8", reply.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private JSONObject api(String path, Map<String, String> params) throws JSONException {
		JSONObject reply = new JSONObject().put("status", 0);
		LocalDate today = LocalDate.now();
		User user = users.get(params.get("user_id"));
		if (path.startsWith("/user/") && !path.equals("/user/regist") && user == null) {
			return error("ユーザーが登録されていません。");
		}
		switch (path) {
		case "/user/regist": {
			String id = String.valueOf(users.size() + 1);
			users.put(id, new User());
			return reply.put("user_id", id);
		}
		case "/program/getList":
			return reply.put("program", catalog.getJSONArray("program")).put("onayami", catalog.getJSONArray("onayami"));
		case "/user/getUserInfo": {
			LocalDate anchor = user.anchor(today);
			int cycle = user.cycle();
			int k = user.dayOfCycle(today);
			int type = user.phase(k);
			int step = 0;
			int dayCount = 0;
			for (int j = 1; j <= cycle; j++) {
				if (user.phase(j) == type) {
					step++;
					dayCount += j <= k ? 1 : 0;
				}
			}
			JSONArray balls = new JSONArray();
			for (Map.Entry<LocalDate, Boolean> mark : user.marks.subMap(anchor, true, today, true).entrySet()) {
				balls.put(new JSONObject().put("type", user.type(mark.getKey())).put("is_menstruation", user.inPeriod(mark.getKey()) ? 1 : 0).put("is_off_day", mark.getValue() ? 0 : 1));
			}
			return reply.put("is_menstruation", user.inPeriod(today) ? 1 : 0)
					.put("types", new JSONObject().put("type", type).put("step", step).put("day_count", dayCount)
							.put("interval", DAYS.between(today, anchor.plusDays(cycle))).put("cycle", cycle))
					.put("balls", balls).put("today_year", today.getYear()).put("today_month", today.getMonthValue())
					.put("information", notices);
		}
		case "/user/setOffDay":
			if (user.marks.containsKey(today)) {
				return reply.put("add_ball", 0);
			}
			user.marks.put(today, false);
			return reply.put("add_ball", 1);
		case "/user/finishExercise":
			user.marks.put(today, true);
			return reply;
		case "/user/getPattern": {
			int type = Integer.parseInt(params.get("type"));
			if (type == 0) {
				type = user.type(today);
			}
			JSONArray program = new JSONArray();
			JSONArray onayami = new JSONArray();
			JSONArray items = catalog.getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				if (items.getJSONObject(i).getInt("type") == type) {
					program.put(patternItem(items.getJSONObject(i)));
				}
			}
			items = catalog.getJSONArray("onayami_items");
			for (int i = 0; i < items.length(); i++) {
				onayami.put(patternItem(items.getJSONObject(i)));
			}
			return reply.put("type", type).put("program", program).put("onayami", onayami);
		}
		case "/user/getMenstruation": {
			List<Map.Entry<Integer, LocalDate[]>> records = new ArrayList<Map.Entry<Integer, LocalDate[]>>(user.records.entrySet());
			// 新しい順
			records.sort((a, b) -> b.getValue()[0].compareTo(a.getValue()[0]));
			JSONArray list = new JSONArray();
			LocalDate newer = null;
			for (Map.Entry<Integer, LocalDate[]> r : records) {
				LocalDate from = r.getValue()[0];
				list.put(new JSONObject().put("id", r.getKey()).put("date_from", from.toString()).put("date_to", r.getValue()[1].toString())
						.put("cycle", newer == null ? 0 : DAYS.between(from, newer)));
				newer = from;
			}
			return reply.put("days", user.length()).put("dateFrom", records.isEmpty() ? "" : records.get(0).getValue()[0].toString())
					.put("nextDate", user.anchor(today).plusDays(user.cycle()).toString()).put("menstruation", list);
		}
		case "/user/setMenstruation": {
			LocalDate from = LocalDate.parse(params.getOrDefault("date_from", ""));
			LocalDate to = LocalDate.parse(params.getOrDefault("date_to", ""));
			if (to.isBefore(from)) {
				return error("終了日は開始日以降の日付を入力してください。");
			}
			int id = Integer.parseInt(params.getOrDefault("id", "0"));
			if (id == 0) {
				id = ++user.lastId;
			} else if (!user.records.containsKey(id)) {
				return error("指定された生理日の記録がありません。");
			}
			user.records.put(id, new LocalDate[] {from, to});
			return reply;
		}
		case "/user/getCondition": {
			LocalDate date = LocalDate.parse(params.getOrDefault("condition_date", ""));
			return reply.putOpt("userCondition", user.conditions.get(date)).put("is_menstruation", flag(user.inPeriod(date)));
		}
		case "/user/setCondition": {
			LocalDate date = LocalDate.parse(params.getOrDefault("condition_date", ""));
			if (date.isAfter(today)) {
				return error("未来の日付のコンディションは登録できません。");
			}
			// 空の値 (数値の未入力など) は保存しない
			JSONObject condition = new JSONObject();
			for (String key : "feeling memo01 memo02 memo03 memo04 memo05 memo06 memo07 memo08 memo09 memo10 temperature weight fat".split(" ")) {
				String value = params.getOrDefault(key, "");
				if (!value.isEmpty()) {
					condition.put(key, value);
				}
			}
			user.conditions.put(date, condition);
			if ("1".equals(params.get("menstruation"))) {
				if (!user.inRecord(date)) {
					user.records.put(++user.lastId, new LocalDate[] {date, date.plusDays(user.length() - 1)});
				}
				user.flags.add(date);
			}
			return reply;
		}
		case "/user/getCalendar": {
			LocalDate first = LocalDate.of(Integer.parseInt(params.get("year")), Integer.parseInt(params.get("month")), 1);
			LocalDate last = first.plusMonths(1).minusDays(1);
			// 日曜始まりの週で月を囲む
			LocalDate end = last.plusDays(6 - last.getDayOfWeek().getValue() % 7);
			JSONArray calendar = new JSONArray();
			for (LocalDate d = first.minusDays(first.getDayOfWeek().getValue() % 7); !d.isAfter(end); d = d.plusDays(1)) {
				calendar.put(new JSONObject().put("date", d.toString()).put("day", String.valueOf(d.getDayOfMonth()))
						.put("is_fill", flag(d.getMonth() != first.getMonth())).put("is_today", flag(d.equals(today)))
						.put("exercise_flg", flag(Boolean.TRUE.equals(user.marks.get(d)))).put("type", String.valueOf(user.type(d)))
						.put("menstruation", flag(user.inPeriod(d))).put("has_condition", flag(user.conditions.containsKey(d))));
			}
			return reply.put("calendar", calendar);
		}
		case "/user/getGraph": {
			JSONArray graph = new JSONArray();
			for (LocalDate d = today.minusDays(60); !d.isAfter(today.plusDays(14)); d = d.plusDays(1)) {
				JSONObject condition = user.conditions.get(d);
				JSONObject day = new JSONObject().put("date", d.toString()).put("type", String.valueOf(user.type(d)))
						.put("is_today", flag(d.equals(today))).put("can_select", flag(!d.isAfter(today)));
				for (String key : "temperature weight fat memo01 memo02 memo03 memo09 memo10".split(" ")) {
					String none = key.startsWith("memo") ? "0" : "";
					day.put(key, condition == null ? none : condition.optString(key, none));
				}
				graph.put(day);
			}
			range(reply, graph, "weight");
			range(reply, graph, "fat");
			return reply.put("graph", graph);
		}
		default:
			return null;
		}
	}

	// 一覧の項目: {id, ProgramItem, Movie, sku_android, Program}
	private JSONObject patternItem(JSONObject item) throws JSONException {
		String sku = item.getJSONArray("sku_android").getString(0);
		JSONObject program = packs.containsKey(sku) ? packs.get(sku) : new JSONObject().put("sku_android", "").put("name", "無料プログラム");
		return new JSONObject().put("id", item.getInt("id"))
				.put("ProgramItem", new JSONObject().put("name", item.getString("name")).put("description", item.getString("description")))
				.put("Movie", new JSONObject().put("filename_converted", catalog.getString("movie")))
				.put("sku_android", item.getJSONArray("sku_android")).put("Program", program);
	}

	// 保存値を囲む整数の最大・最小 (最大は常に最小より上)
	private static void range(JSONObject reply, JSONArray graph, String key) throws JSONException {
		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;
		for (int i = 0; i < graph.length(); i++) {
			String value = graph.getJSONObject(i).getString(key);
			if (!value.isEmpty()) {
				min = Math.min(min, Double.parseDouble(value));
				max = Math.max(max, Double.parseDouble(value));
			}
		}
		boolean none = min > max;
		reply.put("max_" + key, none ? 100 : (int) Math.ceil(max) + 1).put("min_" + key, none ? 0 : (int) Math.floor(min) - 1);
	}

	private static String flag(boolean value) {
		return value ? "1" : "0";
	}

	private static JSONObject error(String message) throws JSONException {
		return new JSONObject().put("status", 1).put("message", message);
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
