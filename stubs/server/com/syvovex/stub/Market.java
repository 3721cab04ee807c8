// Stand-in for the quote feed (App.url getdata= calls 33689 quotes, 33793 ticks, 35104 daily bars,
// 33555 finance scores, 34305/34306 sectors, 34144/34566 buy and sell pools), the fund data (App.api
// fund.html ac=NDQ/search/view, fund-NDQ.html, fund-search.html), the stock search (App.api
// stock.html?ac=search) and the watchlist (App.www istock.html). Part of StandInServer. It serves what
// stubs/data/market.json (or a test's load()) gives it, prices in yuan scaled on the way out as the app
// parses them. The daily bars carry no dates: they are dated on the weekdays before the day they are
// loaded, the last one nearest, so the app's "since some days ago" requests find them. So are each
// fund's recent daily values, which then follow its monthly history. Watchlists are kept per user
// in memory.
package com.syvovex.stub;

import com.syvovex.android.App;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Market {

	/**
	 * A stock or index as held. In the data file: "quote" [last close, open, high, low, price, volume,
	 * amount, buy/sell status], "finance" the four scores then the industry's, "bars" (oldest first)
	 * [open, high, low, close, volume, amount, buy/sell point], "ticks" price and volume of each minute.
	 */
	public static class Stock {
		public int id, bs;
		public String code, title;
		public double last, open, high, low, price;
		public long volume, amount;
		JSONArray finance, ticks;
		List<JSONArray> bars = new ArrayList<JSONArray>();
		List<Long> dates = new ArrayList<Long>();

		/** Today's rise in percent of the last close (0 when there is none). */
		public double rise() {
			return last == 0 ? 0 : (price / last - 1) * 100;
		}
	}

	private final StandInServer server;
	private final Map<Integer, Stock> stocks = new LinkedHashMap<Integer, Stock>();
	private final Map<String, List<Integer>> watchlists = new HashMap<String, List<Integer>>();
	private JSONObject data;

	Market(StandInServer server) throws java.io.IOException {
		this.server = server;
		try {
			load(new String(Files.readAllBytes(Paths.get("stubs/data/market.json")), StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new java.io.IOException(e);
		}
		server.route("www/istock.html", this::istock);
		server.route("url/33689", q -> {
			JSONArray rows = new JSONArray();
			for (long id : ids(q)) {
				Stock s = stocks.get((int) id);
				if (s != null)
					rows.put(new JSONObject().put("StockId", s.id).put("CCode", s.code).put("CName", s.title)
							.put("LastClose", k(s.last)).put("Open", k(s.open)).put("Max", k(s.high)).put("Min", k(s.low))
							.put("NewPrice", k(s.price)).put("Volume", s.volume).put("Amount", s.amount).put("BStype", s.bs));
			}
			return new JSONObject().put("Stockdata", rows).toString();
		});
		server.route("url/33793", q -> {
			Stock s = stock(q);
			if (s == null)
				return null;
			JSONArray rows = new JSONArray();
			long volume = 0;
			for (int i = 0; i + 1 < s.ticks.length(); i += 2) {
				volume += s.ticks.getLong(i + 1); // held per minute, sent running
				rows.put(new JSONObject().put("lNewPrice", k(s.ticks.getDouble(i))).put("lVolume", volume));
			}
			return new JSONObject().put("TickData", rows).toString();
		});
		server.route("url/35104", q -> {
			Stock s = stock(q);
			if (s == null)
				return null;
			long[] ids = ids(q);
			long from = ids.length > 1 ? ids[1] : 0;
			JSONArray rows = new JSONArray();
			for (int i = 0; i < s.bars.size() && rows.length() < limit(q); i++) {
				JSONArray b = s.bars.get(i);
				if (s.dates.get(i) >= from)
					rows.put(new JSONObject().put("lDate", s.dates.get(i)).put("lOpenPrice", k(b.getDouble(0)))
							.put("lMaxPrice", k(b.getDouble(1))).put("lMinPrice", k(b.getDouble(2))).put("lClosePrice", k(b.getDouble(3)))
							.put("lVolume", b.getLong(4)).put("lAmount", b.getLong(5)).put("lBuySellPoint", b.getInt(6)));
			}
			return new JSONObject().put("Data", rows).toString();
		});
		server.route("url/33555", q -> {
			Stock s = stock(q);
			if (s == null)
				return null;
			JSONObject item = new JSONObject();
			String[] keys = { "lPayoff", "lRepay", "lPullulation", "lInvest", "lGenrePayoff", "lGenreRepay", "lGenrePullulation", "lGenreInvest" };
			for (int i = 0; i < keys.length; i++)
				item.put(keys[i], k(s.finance.getDouble(i)));
			return new JSONObject().put("DataItem", item).toString();
		});
		server.route("url/34305", q -> {
			JSONArray sectors = data.getJSONArray("sectors"), rows = new JSONArray();
			for (int i = 0; i < sectors.length() && rows.length() < limit(q); i++) {
				JSONObject g = sectors.getJSONObject(i);
				JSONArray members = g.getJSONArray("stocks");
				long amount = 0;
				double rise = 0;
				for (int j = 0; j < members.length(); j++) {
					Stock s = stocks.get(members.getInt(j));
					amount += s.amount;
					rise += s.rise() / members.length();
				}
				rows.put(new JSONObject().put("GenreID", g.getInt("id")).put("GenreCode", g.getString("code"))
						.put("GenreName", g.getString("title")).put("Amount", amount).put("Rise", Math.round(rise * 100))
						.put("BSType", g.getInt("bs")));
			}
			return new JSONObject().put("genreItems", rows).toString();
		});
		server.route("url/34306", q -> {
			JSONArray sectors = data.getJSONArray("sectors"), rows = new JSONArray();
			long[] ids = ids(q);
			for (int i = 0; i < sectors.length(); i++) {
				JSONObject g = sectors.getJSONObject(i);
				if (ids.length == 0 || g.getInt("id") != ids[0])
					continue;
				JSONArray members = g.getJSONArray("stocks");
				for (int j = 0; j < members.length() && rows.length() < limit(q); j++) {
					Stock s = stocks.get(members.getInt(j));
					rows.put(new JSONObject().put("stockID", s.id).put("stockCode", s.code).put("stockName", s.title)
							.put("NewPrice", k(s.price)).put("rise", k(s.rise())));
				}
			}
			return new JSONObject().put("stockItem", rows).toString();
		});
		server.route("url/34144", q -> pool("buy", q));
		server.route("url/34566", q -> pool("sell", q));
		server.route("api/fund.html", this::fund);
		server.route("api/fund-NDQ.html", this::ndq);
		server.route("api/fund-search.html", q -> {
			JSONArray money = data.getJSONArray("money"), dates = new JSONArray(), rates = new JSONArray();
			for (int i = 0; i < money.length(); i++) {
				JSONObject m = money.getJSONObject(i);
				if (!m.getString("sn").equals(q.get("sn")))
					continue;
				// the yearly rate as of the date asked, newest first
				for (int j = m.getJSONArray("dateline").length() - 1; j >= 0; j--)
					if (m.getJSONArray("dateline").getInt(j) <= number(q.get("from"))) {
						dates.put(m.getJSONArray("dateline").getInt(j));
						rates.put(m.getJSONArray("yearate").getDouble(j));
					}
			}
			return new JSONObject().put("sn", q.get("sn")).put("dateline", dates).put("yearate", rates).toString();
		});
		server.route("api/stock.html", q -> {
			if (!"search".equals(q.get("ac")))
				return null;
			String keyword = q.containsKey("keyword") ? q.get("keyword") : "";
			JSONArray rows = new JSONArray();
			for (Stock s : stocks.values())
				if (s.code.contains(keyword) || s.title.contains(keyword))
					rows.put(new JSONObject().put("stockid", s.id).put("code", s.code).put("title", s.title));
			return new JSONObject().put("result", rows).toString();
		});
	}

	// ---- calls for tests and the other parts (never reachable over HTTP) ----

	/** Replaces the market data with this JSON text (the form of stubs/data/market.json); watchlists stay. */
	public void load(String json) throws JSONException {
		synchronized (server) {
			data = new JSONObject(json);
			stocks.clear();
			JSONArray list = data.getJSONArray("stocks");
			for (int i = 0; i < list.length(); i++) {
				JSONObject o = list.getJSONObject(i);
				JSONArray quote = o.getJSONArray("quote");
				Stock s = new Stock();
				s.id = o.getInt("id");
				s.code = App.stockid2sn(s.id);
				s.title = o.getString("title");
				s.last = quote.getDouble(0);
				s.open = quote.getDouble(1);
				s.high = quote.getDouble(2);
				s.low = quote.getDouble(3);
				s.price = quote.getDouble(4);
				s.volume = quote.getLong(5);
				s.amount = quote.getLong(6);
				s.bs = quote.getInt(7);
				s.finance = o.getJSONArray("finance");
				s.ticks = o.getJSONArray("ticks");
				JSONArray bars = o.getJSONArray("bars");
				LocalDate day = LocalDate.now();
				for (int j = bars.length() - 1; j >= 0; j--) {
					day = weekdayBefore(day);
					s.bars.add(0, bars.getJSONArray(j));
					s.dates.add(0, day.atStartOfDay(ZoneId.systemDefault()).toEpochSecond());
				}
				stocks.put(s.id, s);
			}
			JSONArray funds = data.getJSONArray("funds");
			for (int i = 0; i < funds.length(); i++) {
				JSONObject f = funds.getJSONObject(i);
				JSONArray daily = f.getJSONArray("daily");
				int[] dates = new int[daily.length()];
				LocalDate day = LocalDate.now();
				for (int j = dates.length - 1; j >= 0; j--) {
					day = weekdayBefore(day);
					dates[j] = Integer.parseInt(day.format(DateTimeFormatter.BASIC_ISO_DATE));
				}
				for (int j = 0; j < dates.length; j++) {
					f.getJSONArray("dateline").put(dates[j]);
					f.getJSONArray("rate").put(daily.getDouble(j));
				}
			}
		}
	}

	/** The stock or index with this id, or null. */
	public Stock stock(int stockid) {
		synchronized (server) {
			return stocks.get(stockid);
		}
	}

	/** The user's watchlist (stock ids in the order added), created empty when first asked for. */
	public List<Integer> watchlist(String username) {
		synchronized (server) {
			List<Integer> list = watchlists.get(username);
			if (list == null)
				watchlists.put(username, list = new ArrayList<Integer>());
			return list;
		}
	}

	// ---- the calls ----

	/** istock.html: ac=select (with a stockid: is it listed; without: the list), create, delete. */
	private String istock(Map<String, String> q) throws Exception {
		List<Integer> list = watchlist(q.get("username"));
		String ac = q.get("ac");
		Integer id = q.containsKey("stockid") ? Integer.valueOf(q.get("stockid")) : null;
		if ("select".equals(ac) && id != null)
			return new JSONObject().put("rows", list.contains(id) ? "1" : "0").toString();
		if ("select".equals(ac)) {
			JSONArray rows = new JSONArray();
			for (int i = 0; i < list.size() && rows.length() < limit(q); i++) {
				Stock s = stocks.get(list.get(i));
				if (s != null)
					rows.put(new JSONObject().put("stockid", s.id).put("code", s.code).put("title", s.title));
			}
			return new JSONObject().put("result", rows).toString();
		}
		if ("create".equals(ac) && id != null) {
			boolean add = stocks.containsKey(id) && !list.contains(id);
			if (add)
				list.add(id);
			return new JSONObject().put("result", add ? 1 : 0).toString();
		}
		if ("delete".equals(ac) && id != null)
			return new JSONObject().put("result", list.remove(id) ? 1 : 0).toString();
		return null;
	}

	/** fund.html: ac=NDQ, search (keyword in code or title) and view (a fund from a date); others go to the quant part. */
	private String fund(Map<String, String> q) throws Exception {
		String ac = q.get("ac");
		if ("NDQ".equals(ac))
			return ndq(q);
		JSONArray funds = data.getJSONArray("funds");
		if ("search".equals(ac)) {
			String keyword = q.containsKey("keyword") ? q.get("keyword") : "";
			JSONArray rows = new JSONArray();
			for (int i = 0; i < funds.length(); i++) {
				JSONObject f = funds.getJSONObject(i);
				if (f.getString("code").contains(keyword) || f.getString("title").contains(keyword))
					rows.put(new JSONObject().put("code", f.getString("code")).put("title", f.getString("title")));
			}
			return new JSONObject().put("result", rows).toString();
		}
		if ("view".equals(ac)) {
			for (int i = 0; i < funds.length(); i++) {
				JSONObject f = funds.getJSONObject(i);
				if (f.getString("code").equals(q.get("code")))
					return since(f.getJSONArray("dateline"), number(q.get("from")), new JSONObject().put("code", f.getString("code")))
							.put("rate", pick(f.getJSONArray("rate"), f.getJSONArray("dateline"), number(q.get("from")))).toString();
			}
			return null;
		}
		return server.quant.fund(q);
	}

	/** The strategy ndq's monthly values against CSI 300 from sdate (fund.html?ac=NDQ and fund-NDQ.html). */
	private String ndq(Map<String, String> q) throws Exception {
		JSONObject ndq = data.getJSONObject("ndq");
		if (!ndq.has(q.get("ndq")))
			return null;
		JSONArray dates = ndq.getJSONArray("dateline");
		int sdate = number(q.get("sdate"));
		JSONArray result = new JSONArray()
				.put(new JSONObject().put("title", "沪深300").put("data", pick(ndq.getJSONArray("market"), dates, sdate)))
				.put(new JSONObject().put("title", "量化策略").put("data", pick(ndq.getJSONArray(q.get("ndq")), dates, sdate)));
		return since(dates, sdate, new JSONObject()).put("result", result).toString();
	}

	private String pool(String name, Map<String, String> q) throws Exception {
		JSONArray pool = data.getJSONObject("pools").getJSONArray(name), rows = new JSONArray();
		for (int i = 0; i < pool.length() && rows.length() < limit(q); i++) {
			Stock s = stocks.get(pool.getInt(i));
			rows.put(new JSONObject().put("StockId", s.id).put("CCode", s.code).put("CName", s.title)
					.put("NewPrice", k(s.price)).put("Rise", Math.round(s.rise() * 100)));
		}
		return new JSONObject().put("Shodata", rows).toString();
	}

	/** Puts the dates from "from" on into reply as its dateline. */
	private static JSONObject since(JSONArray dates, int from, JSONObject reply) throws JSONException {
		return reply.put("dateline", pick(dates, dates, from));
	}

	/** The values whose dates are from "from" on. */
	private static JSONArray pick(JSONArray values, JSONArray dates, int from) throws JSONException {
		JSONArray out = new JSONArray();
		for (int i = 0; i < dates.length(); i++)
			if (dates.getInt(i) >= from)
				out.put(values.get(i));
		return out;
	}

	private static int number(String text) {
		return text == null || text.isEmpty() ? 0 : Integer.parseInt(text);
	}

	private static long k(double value) {
		return Math.round(value * 1000);
	}

	/** The ids (and values) after the fourth "&&" of "&CMD&&a&&b&&n&&id&id&…&". */
	private static long[] ids(Map<String, String> q) {
		String[] parts = q.get("getdata").split("&&", 5);
		List<Long> ids = new ArrayList<Long>();
		if (parts.length == 5)
			for (String id : parts[4].split("&"))
				if (!id.isEmpty())
					ids.add(Long.valueOf(id));
		long[] out = new long[ids.size()];
		for (int i = 0; i < out.length; i++)
			out[i] = ids.get(i);
		return out;
	}

	/** The first listed id's stock, or null. */
	private Stock stock(Map<String, String> q) {
		long[] ids = ids(q);
		return ids.length == 0 ? null : stocks.get((int) ids[0]);
	}

	/** n of a getdata call, or limit of a www call: how many rows at most. */
	private static int limit(Map<String, String> q) {
		if (q.containsKey("getdata")) {
			String[] parts = q.get("getdata").split("&&", 5);
			return parts.length > 3 ? Integer.parseInt(parts[3]) : Integer.MAX_VALUE;
		}
		return q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : Integer.MAX_VALUE;
	}

	/** The weekday before day: the dates the daily bars, fund values and asset values fall on. */
	static LocalDate weekdayBefore(LocalDate day) {
		do
			day = day.minusDays(1);
		while (day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY);
		return day;
	}
}
