/*
 * Shows the stocks of one plate, chosen by the stockid and title intent extras, in a four-column
 * list that is fetched as JSON and sorted by tapping a column header. onCreate wires up the views
 * and calls refresh. The refresh handler passes the response to PlateStockAdapter.setData and then
 * sorts by rate. Sort direction is stored only in the header text colours: sort reads the tapped
 * header's colour, repaints every header, then has the adapter reorder its StockItem list. Tapping
 * a row copies its id and name into App's static fields before StockActivity is opened.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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

public class PlateStockActivity extends Activity {

	private TextView tvHeader;
	private TextView tvCode;
	private TextView tvTitle;
	private TextView tvPrice;
	private TextView tvRate;
	private ImageView ivBack;
	/**
	 * Plate id taken from the launching intent; refresh appends it as the last field of the
	 * request URL.
	 */
	private int stockid;
	
	private PlateStockAdapter adapter;
	private ListView listviewStock;

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plate_stock);
		
		tvHeader = (TextView) findViewById(R.id.tvHeader);
		tvCode = (TextView) findViewById(R.id.tvCode);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvPrice = (TextView) findViewById(R.id.tvPrice);
		tvRate = (TextView) findViewById(R.id.tvRate);
		
		// The four fractions add up to 1.00 of App.get_width(), and getView applies the same
		// fractions to every row, so the cells line up under these headers.
		tvCode.setWidth((int) (App.get_width() * 0.29));
		tvTitle.setWidth((int) (App.get_width() * 0.22));
		tvPrice.setWidth((int) (App.get_width() * 0.21));
		tvRate.setWidth((int) (App.get_width() * 0.28));
		
		Bundle bundle = this.getIntent().getExtras();
		// A missing stockid key reads as 0 and a missing title as null.
		stockid = bundle.getInt("stockid");
		String title = bundle.getString("title");
		tvHeader.setText(title);

		ivBack = (ImageView) findViewById(R.id.ivBack);
		ivBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.slide_right_in,
						R.anim.slide_right_out);
			}
		});

		adapter = new PlateStockAdapter(this);
		listviewStock = (ListView) findViewById(R.id.listviewStock);
		listviewStock.setAdapter(adapter);
		listviewStock.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// tvID holds String.valueOf(StockItem.id) as set in getView, so parsing it back
				// gives the stock id no matter how the list is sorted.
				TextView tv = (TextView) v.findViewById(R.id.tvID);
				TextView tv1 = (TextView) v.findViewById(R.id.tvTitle);
				// The selection is handed over through static App fields, not intent extras, so
				// these fields must be set before startActivityForResult.
				App.stockid = Integer.valueOf(tv.getText().toString());
				App.stock = tv1.getText().toString();
				App.activity_stock_tab = 0;

				Intent intent = new Intent(PlateStockActivity.this,
						StockActivity.class);
				startActivityForResult(intent, 0);
				overridePendingTransition(R.anim.slide_left_in,
						R.anim.slide_left_out);
			}
		});
		// The fetch is asynchronous, so the header listeners below are attached before any rows
		// arrive; a sort on the still-empty list only recolours the headers.
		refresh();
		
		tvCode.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				sort(tvCode, "code");
			}
		});
		tvTitle.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				sort(tvTitle, "title");
			}
		});
		tvPrice.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				sort(tvPrice, "price");
			}
		});
		tvRate.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				sort(tvRate, "rate");
			}
		});

	}	
	
	@SuppressLint("HandlerLeak")
	public void refresh() {
		// The query fields are positional and appended to App.url, with stockid as the last one.
		String url = App.url
				+ "&34306&&1&&0&&500&&"+stockid+"&";
		// The no-argument Handler binds to the UI thread's looper here, so handleMessage updates
		// the adapter on that thread.
		App.getJson(url, new Handler() {
			public void handleMessage(Message msg) {
				String html = msg.getData().getString("html");
				// A null or empty body leaves the current rows and their order as they were.
				if (html != null && html.length() > 0) {
					adapter.setData(html);
					// the second call toggles the rate order set by the first
					sort(tvRate, "rate");
					sort(tvRate, "rate");
				}
			}
		});
	}
	
	public void sort(TextView tv, String style){
		// Direction is kept in the header colour: WHITE means this column was last sorted
		// ascending, so this tap sorts it descending.
		boolean desc;
		if (tv.getCurrentTextColor()==Color.WHITE){
			desc=true;
		}else{
			desc=false;
		}
		
		// Every sortable header is reset to CYAN, so a different column reads as not WHITE and its
		// first tap sorts ascending.
		tvCode.setTextColor(Color.CYAN);
		tvTitle.setTextColor(Color.CYAN);
		tvPrice.setTextColor(Color.CYAN);
		tvRate.setTextColor(Color.CYAN);
		// 0xfffffffe looks white but is not equal to Color.WHITE, and it marks a descending sort.
		// For example, a tap on a WHITE header sorts descending and paints it 0xfffffffe. The next
		// tap sees non-white, sorts ascending and paints it WHITE.
		tv.setTextColor(desc?0xfffffffe:Color.WHITE);
		
		adapter.sort(style, desc);
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back leaves with the same slide as the back arrow.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			finish();
			overridePendingTransition(R.anim.slide_right_in,
					R.anim.slide_right_out);
		}
		// After finishing, the key event is still passed on to the superclass.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Holds the StockItem rows parsed from the plate response and binds them to
	 * listview_plate_stock rows; setData and a non-empty sort both notify the ListView after
	 * changing the list.
	 */
	public class PlateStockAdapter extends BaseAdapter {

		private ArrayList<StockItem> list;
		private Context context;

		private class StockItem {
			int id;
			String code;
			String title;
			float price;
			float rate;
		}

		private class ItemOptional {
			TextView tvID;
			TextView tvCode;
			TextView tvTitle;
			TextView tvPrice;
			TextView tvRate;
		}

		public PlateStockAdapter(Context context) {
			this.context = context;
			list = new ArrayList<StockItem>();
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		/**
		 * The id is just the position, so it changes after any sort; the stable stock id is
		 * carried in each row's tvID view instead.
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * position must be in 0..getCount()-1, otherwise ArrayList.remove throws.
		 */
		public void deleteItem(int position) {
			list.remove(position);
			this.notifyDataSetChanged();
		}

		/**
		 * Malformed JSON or a missing stockItem array throws JSONException before clear(), so the
		 * previous rows stay. An empty or missing number reads as 0. NewPrice and rise arrive
		 * scaled by 1000, so "12345" becomes 12.345.
		 */
		public void setData(String json) {
			try {
				JSONObject jo = new JSONObject(json);
				JSONArray ja = jo.getJSONArray("stockItem");
				list.clear();
				for (int i = 0; i < ja.length(); i++) {
					jo = ja.optJSONObject(i);
					StockItem si = new StockItem();
					si.id = jo.optInt("stockID");
					si.code = jo.optString("stockCode").trim();
					si.title = jo.optString("stockName").trim();
					si.price = (float) jo.optDouble("NewPrice", 0) / 1000;
					si.rate = (float) jo.optDouble("rise", 0) / 1000;
					list.add(si);
				}
			} catch (JSONException e) {
			}
			this.notifyDataSetChanged();
		}

		public View getView(int position, View view, ViewGroup parent) {
			StockItem si = (StockItem) this.getItem(position);
			// The tag caches the row's TextViews so a recycled view skips findViewById; in that
			// case the new ItemOptional is replaced by the cached one.
			ItemOptional op = new ItemOptional();
			if (view == null) {
				view = LayoutInflater.from(context).inflate(
						R.layout.listview_plate_stock, null);
				op.tvID = (TextView) view.findViewById(R.id.tvID);
				op.tvCode = (TextView) view.findViewById(R.id.tvCode);
				op.tvTitle = (TextView) view.findViewById(R.id.tvTitle);
				op.tvPrice = (TextView) view.findViewById(R.id.tvPrice);
				op.tvRate = (TextView) view.findViewById(R.id.tvRate);
				view.setTag(op);
			} else {
				op = (ItemOptional) view.getTag();
			}	
			
			// A recycled row keeps the colours of the stock it showed before, so they are reset to
			// gray first; a rate of exactly 0 then stays gray.
			op.tvPrice.setTextColor(App.Color.gray);
			op.tvRate.setTextColor(App.Color.gray);
			
			op.tvID.setText(String.valueOf(si.id));
			op.tvCode.setText(si.code);
			op.tvTitle.setText(si.title);
			op.tvPrice.setText(App.num2str(si.price));
			// Zero and positive rates get a leading plus; for example, rate 1.5 shows as "+"
			// followed by num2str(1.5) and "%".
			op.tvRate.setText((si.rate >= 0?"+":"") + App.num2str(si.rate) + "%");
			
			op.tvCode.setWidth((int) (App.get_width() * 0.29));
			op.tvTitle.setWidth((int) (App.get_width() * 0.22));
			op.tvPrice.setWidth((int) (App.get_width() * 0.21));
			op.tvRate.setWidth((int) (App.get_width() * 0.28));
			
			// Rising stocks colour both the price and rate cells red, falling ones green.
			if (si.rate>0.00){
				op.tvPrice.setTextColor(Color.RED);
				op.tvRate.setTextColor(Color.RED);
			}

			if (si.rate<0.00){
				op.tvPrice.setTextColor(App.Color.green);
				op.tvRate.setTextColor(App.Color.green);
			}
			
			return view;
		}
		
		/**
		 * Collections.sort is stable, so ties keep their previous relative order, and an unknown
		 * key returns 0 for every pair and leaves the list unchanged; desc flips the sign of each
		 * comparison.
		 */
		public void sort(final String s, final boolean desc){
			// An empty list skips both the sort and the notify.
			if (!this.list.isEmpty()) {
	            Collections.sort(this.list, new Comparator<StockItem>() {

	                @Override
	                public int compare(StockItem o1, StockItem o2) {
	                    if (s == "code") {
	                        return o1.code.compareTo(o2.code) * (desc ? -1 : 1);
	                    }
	                    if (s == "title") {
	                        return o1.title.compareTo(o2.title) * (desc ? -1 : 1);
	                    }
	                    if (s == "price") {
	                        // Float.compare gives a total order that includes NaN and -0.0, which
	                        // a plain < test would not.
	                        return Float.compare(o1.price, o2.price) * (desc ? -1 : 1);
	                    }
	                    if (s == "rate") {
	                        return Float.compare(o1.rate, o2.rate) * (desc ? -1 : 1);
	                    }
	                    
	                    return 0;
	                }
	            });
	            this.notifyDataSetChanged();
	        }
		}
	}
}
