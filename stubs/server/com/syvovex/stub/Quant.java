// Stand-in for the quant trading back office: App.api fund.html?ac=angent / ac=bind (reached through
// fund(), which the Market part's fund.html route hands on), App.api trader.html?ac=users / operates /
// assets, and App.out atget type=50000007 (holdings) and 50000005 (today's orders). It serves the
// traders in stubs/data/quant.json, with stock names and last prices from the Market part, and keeps
// each user's bindings and guest trial in memory. The daily asset values carry no dates: like the
// Market part's daily bars they fall on the weekdays before today, the last one nearest; a null is
// a weekday without a record.
package com.syvovex.stub;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Quant {

	private final StandInServer server;
	private final JSONArray traders;
	private final String trial;
	private final Map<String, List<String>> bindings = new HashMap<String, List<String>>();
	private final Map<String, Long> trials = new HashMap<String, Long>();

	Quant(StandInServer server) throws java.io.IOException {
		this.server = server;
		try {
			JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/quant.json")), StandardCharsets.UTF_8));
			traders = data.getJSONArray("traders");
			trial = data.getString("trial");
		} catch (org.json.JSONException e) {
			throw new java.io.IOException(e);
		}
		server.route("api/trader.html", this::trader);
		server.route("out/50000007", this::holdings);
		server.route("out/50000005", this::orders);
	}

	/** Binds the quant account autoid to username, as a successful fund.html?ac=bind does. */
	public void bind(String username, String autoid) {
		synchronized (server) {
			List<String> list = bindings.get(username);
			if (list == null)
				bindings.put(username, list = new ArrayList<String>());
			if (!list.contains(autoid))
				list.add(autoid);
		}
	}

	/** Gives username the guest trial of the data's trial account, due at duetime (seconds since the epoch). */
	public void setGuestTrial(String username, long duetime) {
		synchronized (server) {
			trials.put(username, duetime);
		}
	}

	/** fund.html calls: ac=angent (the user's accounts) and ac=bind; null (not found) for others. */
	public String fund(Map<String, String> q) throws Exception {
		String username = q.get("username");
		if ("angent".equals(q.get("ac"))) {
			long now = System.currentTimeMillis() / 1000;
			JSONArray result = new JSONArray();
			List<String> list = bindings.get(username);
			if (list != null)
				for (String autoid : list)
					result.put(new JSONObject().put("autoid", autoid).put("timenow", now));
			if (trials.containsKey(username))
				result.put(new JSONObject().put("autoid", trial).put("timenow", now).put("duetime_auto_guest", trials.get(username)));
			return new JSONObject().put("result", result).toString();
		}
		if ("bind".equals(q.get("ac"))) {
			if (!server.accounts.checkPassword(username, q.get("password")))
				return "{\"wrong_password\":1}";
			JSONObject t = null;
			for (int i = 0; i < traders.length(); i++)
				if (traders.getJSONObject(i).getString("autoname").equals(q.get("autoname")))
					t = traders.getJSONObject(i);
			if (t == null)
				return "{\"wrong_autoname\":1}";
			if (!t.getString("autopass").equals(q.get("autopass")))
				return "{\"wrong_autopass\":1}";
			bind(username, t.getString("userid"));
			return new JSONObject().put("result", 1).put("autoid", t.getString("userid")).toString();
		}
		return null;
	}

	private JSONObject find(String userid) throws Exception {
		for (int i = 0; i < traders.length(); i++)
			if (traders.getJSONObject(i).getString("userid").equals(userid))
				return traders.getJSONObject(i);
		return null;
	}

	private static int limit(Map<String, String> q) {
		return q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : Integer.MAX_VALUE;
	}

	/** trader.html: ac=users (by userid, by user=",a,b", or all), ac=operates and ac=assets (by userid). */
	private String trader(Map<String, String> q) throws Exception {
		String ac = q.get("ac");
		JSONArray result = new JSONArray();
		int limit = limit(q);
		if ("users".equals(ac)) {
			List<String> wanted = null;
			if (q.containsKey("userid")) {
				wanted = new ArrayList<String>();
				wanted.add(q.get("userid"));
			} else if (q.containsKey("user")) {
				wanted = new ArrayList<String>();
				for (String id : q.get("user").split(","))
					if (!id.isEmpty())
						wanted.add(id);
			}
			for (int i = 0; i < traders.length() && result.length() < limit; i++) {
				JSONObject t = traders.getJSONObject(i);
				if (wanted != null && !wanted.contains(t.getString("userid")))
					continue;
				JSONObject row = new JSONObject();
				for (String key : new String[] { "userid", "realname", "company", "asset", "turnover", "position", "value", "raise", "years" })
					row.put(key, t.get(key));
				row.put("holds", t.getJSONArray("holds").length());
				result.put(row);
			}
		} else if ("operates".equals(ac) || "assets".equals(ac)) {
			JSONObject t = find(q.get("userid"));
			if (t == null)
				return new JSONObject().put("result", result).toString();
			JSONArray rows = t.getJSONArray(ac);
			// Operates: newest first. Assets: the latest ones, oldest first, as the chart reads them.
			if ("operates".equals(ac)) {
				for (int i = rows.length() - 1; i >= 0 && result.length() < limit; i--)
					result.put(rows.getJSONObject(i));
			} else {
				// Values relative to the first one sent, which the chart takes as its start level 1.
				int first = Math.max(0, rows.length() - limit);
				LocalDate day = LocalDate.now();
				List<JSONObject> points = new ArrayList<JSONObject>();
				for (int i = rows.length() - 1; i >= first; i--) {
					day = Market.weekdayBefore(day);
					if (!rows.isNull(i))
						points.add(0, new JSONObject().put("date", Integer.parseInt(day.format(DateTimeFormatter.BASIC_ISO_DATE)))
								.put("value", Math.round(rows.getDouble(i) / rows.getDouble(first) * 10000) / 10000.0));
				}
				for (JSONObject point : points)
					result.put(point);
			}
		} else {
			return null;
		}
		return new JSONObject().put("result", result).toString();
	}

	/** Holdings of manid: prices ×10000, the name and last price from the Market part. */
	private String holdings(Map<String, String> q) throws Exception {
		JSONArray data = new JSONArray();
		JSONObject t = find(q.get("manid"));
		if (t != null) {
			JSONArray holds = t.getJSONArray("holds");
			for (int i = 0; i < holds.length(); i++) {
				JSONObject h = holds.getJSONObject(i);
				int stockid = h.getInt("stockid");
				data.put(new JSONObject().put("StockID", stockid).put("StockName", name(stockid))
						.put("StockNumber", h.getInt("number"))
						.put("BuyPrice", Math.round(h.getDouble("buyprice") * 10000))
						.put("LastPrice", Math.round(price(stockid) * 10000)));
			}
		}
		return new JSONObject().put("Data", data).toString();
	}

	/** Today's orders of manid: Time in seconds of today, prices ×10000, an unmatched order's matchedPrice 0. */
	private String orders(Map<String, String> q) throws Exception {
		JSONArray data = new JSONArray();
		JSONObject t = find(q.get("manid"));
		if (t != null) {
			JSONArray orders = t.getJSONArray("orders");
			for (int i = 0; i < orders.length(); i++) {
				JSONObject o = orders.getJSONObject(i);
				int stockid = o.getInt("stockid");
				String[] hms = o.getString("time").split(":");
				Calendar c = Calendar.getInstance();
				c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hms[0]));
				c.set(Calendar.MINUTE, Integer.parseInt(hms[1]));
				c.set(Calendar.SECOND, Integer.parseInt(hms[2]));
				data.put(new JSONObject().put("StockID", stockid).put("Time", c.getTimeInMillis() / 1000)
						.put("StockName", name(stockid)).put("OrderQty", o.getInt("qty"))
						.put("OrderPrice", Math.round(o.getDouble("price") * 10000))
						.put("matchedPrice", Math.round(o.getDouble("matched") * 10000)));
			}
		}
		return new JSONObject().put("Data", data).toString();
	}

	private String name(int stockid) {
		Market.Stock s = server.market.stock(stockid);
		return s == null ? "" : s.title;
	}

	private double price(int stockid) {
		Market.Stock s = server.market.stock(stockid);
		return s == null ? 0 : s.price;
	}
}
