/*
 * Shows a stock list loaded from a JSON request, lets the user sort it by tapping column headers,
 * and opens a stock detail screen when a row is tapped. onCreate sizes the headers, attaches a
 * MarketAdapter to the list and then calls refresh(), whose handler passes the response text to
 * the adapter. Header taps go through sort(), which records the direction in the header colours
 * and has the adapter reorder its rows. A row tap writes the chosen stock's id and name into
 * static App fields before starting StockActivity.
 */
package com.syvovex.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syvovex.android.App;
import com.syvovex.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketActivity extends Activity {
	
	String url;
	/**
	 * refresh() dereferences it, so it must only run after onCreate has assigned it.
	 */
	private MarketAdapter adapter;
	private TextView tvCode, tvStatus, tvTitle, tvPrice, tvRate;
	private ListView listviewStock;
	
	@Override
	@SuppressLint("HandlerLeak")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_market);
		
		tvCode = (TextView) findViewById(R.id.tvCode);
		tvStatus = (TextView) findViewById(R.id.tvStatus);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvPrice = (TextView) findViewById(R.id.tvPrice);
		tvRate = (TextView) findViewById(R.id.tvRate);
		// The five fractions add up to 1.00 (0.21+0.08+0.22+0.21+0.28), so the headers span the
		// full width; getView applies the same fractions so each row lines up under its header.
		tvCode.setWidth((int)(App.get_width() * 0.21));
		tvStatus.setWidth((int)(App.get_width() * 0.08));
		tvTitle.setWidth((int)(App.get_width() * 0.22));
		tvPrice.setWidth((int)(App.get_width() * 0.21));
		tvRate.setWidth((int)(App.get_width() * 0.28));

		listviewStock = (ListView) findViewById(R.id.listviewStock);
		adapter = new MarketAdapter(this);
		listviewStock.setAdapter(adapter);
		listviewStock.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The id comes from the row's tvID text, which getView fills with
				// String.valueOf(Stock.id), so Integer.valueOf parses back the same number.
				TextView tv1 = (TextView) view.findViewById(R.id.tvID);
				TextView tv2 = (TextView) view.findViewById(R.id.tvTitle);
				App.stockid = Integer.valueOf(tv1.getText().toString());
				App.stock = tv2.getText().toString();
				// The selection travels in static App fields rather than intent extras, so they
				// are all set before startActivityForResult.
				App.activity_stock_tab = 0;
				Intent intent = new Intent(MarketActivity.this, StockActivity.class);
				startActivityForResult(intent, 0);
				// The transition is applied two parents up, so this assumes the activity is nested
				// inside two parent activities.
				getParent().getParent().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			}
		});
		// refresh() runs only after the adapter exists, because its handler calls adapter.setData.
		refresh();

		tvCode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sort(tvCode, "code");
			}
		});
		tvTitle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sort(tvTitle, "title");
			}
		});
		tvPrice.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sort(tvPrice, "price");
			}
		});
		tvRate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sort(tvRate, "rate");
			}
		});
	}

	@SuppressLint("HandlerLeak")
	public void refresh() {
		String url = App.url + "&33689&&1&&0&&5&&16777217&33953433&16777516&33953437&33953438&";
		// Handler() binds to the looper of the thread that creates it; called from onCreate, that
		// is the main thread, so setData and notifyDataSetChanged run on the UI thread. A null or
		// empty response is ignored and the current rows stay.
		App.getJson(url, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				String html = msg.getData().getString("html");
				if (html != null && html.length() > 0)
					adapter.setData(html);
			}
		});
	}

	// The header's text colour doubles as the sort direction flag: white sorts descending next
	public void sort(TextView tv, String column) {
		// Tracing taps: a cyan header gives order false (ascending) and turns white; a second tap
		// gives order true (descending) and sets 0xfffffffe, which is not Color.WHITE; a third tap
		// is ascending again. Tapping another header resets every other header to cyan, so the new
		// column always starts ascending.
		boolean order = (tv.getCurrentTextColor() == Color.WHITE);
		tvCode.setTextColor(Color.CYAN);
		tvTitle.setTextColor(Color.CYAN);
		tvPrice.setTextColor(Color.CYAN);
		tvRate.setTextColor(Color.CYAN);
		tv.setTextColor(order ? 0xfffffffe : Color.WHITE);
		adapter.sort(column, order);
	}

	public class MarketAdapter extends BaseAdapter {
		private Context context;
		private ArrayList<Stock> list;

		public MarketAdapter(Context context) {
			this.context = context;
			list = new ArrayList<Stock>();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Stock getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void setData(String html) {
			try {
				// A JSONException from malformed text or a missing array is thrown before
				// list.clear(), so the previous rows stay.
				JSONArray array = new JSONObject(html).getJSONArray("Stockdata");
				// The list is cleared only after the array has been parsed.
				list.clear();
				for (int i = 0; i < array.length(); i++) {
					JSONObject json = array.optJSONObject(i);
					Stock temp = new Stock();
					temp.id = json.optInt("StockId");
					temp.code = json.optString("CCode").trim();
					temp.title = json.optString("CName").trim();
					// An empty or missing number reads as 0.
					temp.price = (float) json.optDouble("NewPrice", 0);
					temp.rate = (float) json.optDouble("LastClose", 0);
					temp.status = json.optInt("BStype");
					// rate first holds LastClose and is then replaced by the percent change; price
					// 10500 and last close 10000 give (1.05 - 1) * 100 = 5.0. A zero or missing
					// close leaves rate at 0 and skips the division.
					if (temp.rate > 0)
						temp.rate = (temp.price / temp.rate - 1) * 100;
					// Scaling happens after the ratio, so the percent change uses the raw values;
					// 10500 becomes 10.5.
					temp.price /= 1000;
					list.add(temp);
				}
			} catch (JSONException e) {
			}
			// Runs even when parsing failed, so the list redraws its unchanged rows.
			notifyDataSetChanged();
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Stock temp = getItem(position);
			// The new holder is replaced by the tagged one when a view is recycled, so
			// findViewById runs once per inflated row.
			Item item = new Item();
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.listview_market, null);
				item.tvID = (TextView) convertView.findViewById(R.id.tvID);
				item.tvCode = (TextView) convertView.findViewById(R.id.tvCode);
				item.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
				item.tvPrice = (TextView) convertView.findViewById(R.id.tvPrice);
				item.tvRate = (TextView) convertView.findViewById(R.id.tvRate);
				item.tvStatus = (TextView) convertView.findViewById(R.id.tvStatus);
				convertView.setTag(item);
			} else {
				item = (Item) convertView.getTag();
			}
			// Colours are reset to gray first because a recycled row keeps its previous colours; a
			// positive rate turns price and rate red, a negative one green, and exactly zero stays
			// gray.
			item.tvPrice.setTextColor(App.Color.gray);
			item.tvRate.setTextColor(App.Color.gray);
			item.tvStatus.setTextColor(App.Color.gray);
			item.tvID.setText(String.valueOf(temp.id));
			item.tvCode.setText(temp.code);
			item.tvTitle.setText(temp.title);
			item.tvPrice.setText(App.num2str(temp.price));
			// A rate of exactly 0 also gets a plus sign.
			item.tvRate.setText((temp.rate >= 0 ? "+" : "") + App.num2str(temp.rate) + "%");
			// The status column is written only when App.vip is true; statuses 1 and 4 share one
			// red label and statuses 2 and 3 share one green label.
			if (App.vip)
				switch (temp.status) {
					case 0 :
						item.tvStatus.setText("-");
						break;
					case 1 :
					case 4 :
						item.tvStatus.setText("多");
						item.tvStatus.setTextColor(Color.RED);
						break;
					case 2 :
					case 3 :
						item.tvStatus.setText("空");
						item.tvStatus.setTextColor(App.Color.green);
						break;
				}
			item.tvCode.setWidth((int)(App.get_width() * 0.21));
			item.tvStatus.setWidth((int)(App.get_width() * 0.08));
			item.tvTitle.setWidth((int)(App.get_width() * 0.22));
			item.tvPrice.setWidth((int)(App.get_width() * 0.21));
			item.tvRate.setWidth((int)(App.get_width() * 0.28));
			if (temp.rate > 0) {
				item.tvPrice.setTextColor(Color.RED);
				item.tvRate.setTextColor(Color.RED);
			}
			if (temp.rate < 0) {
				item.tvPrice.setTextColor(App.Color.green);
				item.tvRate.setTextColor(App.Color.green);
			}
			return convertView;
		}

		private class Stock {
			int id;
			String code;
			String title;
			float price, rate;
			int status;
		}

		private class Item {
			TextView tvID;
			TextView tvCode;
			TextView tvStatus;
			TextView tvTitle;
			TextView tvPrice;
			TextView tvRate;
		}

		public void sort(final String column, final boolean order) {
			// An empty list returns without notifying the adapter.
			if (list.isEmpty())
				return;
			Collections.sort(list, new Comparator<Stock>() {
				@Override
				public int compare(Stock left, Stock right) {
					// order true swaps the arguments to sort descending. Names compare by
					// String.compareTo, which is case-sensitive, and numbers compare by
					// Float.compare. An unmatched column returns 0, and because Collections.sort
					// is stable, that leaves the row order unchanged.
					return column == "code" ? (order ? right.code.compareTo(left.code) : left.code.compareTo(right.code)) : column == "title"
							? (order ? right.title.compareTo(left.title) : left.title.compareTo(right.title)) : column == "price"
									? (order ? Float.compare(right.price, left.price) : Float.compare(left.price, right.price)) : column == "rate"
											? (order ? Float.compare(right.rate, left.rate) : Float.compare(left.rate, right.rate)) : 0;
				}
			});
			notifyDataSetChanged();
		}
	}

}
