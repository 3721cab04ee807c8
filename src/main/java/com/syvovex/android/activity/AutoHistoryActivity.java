/*
 * Shows up to fifty of the auto-trader's recent operations in a sortable list, or only an overdue
 * panel when App.auto_guest_overdue is set. onCreate binds the header and list views into static
 * fields, then calls the static refresh, which fetches JSON through App.getJson and hands it to
 * TradeAdapter.setData before attaching the adapter to the list. Tapping a header cell calls sort,
 * which recolours the headers to record the direction and reorders the adapter's list in place.
 * Tapping a row copies its stock id and title into App fields and opens StockActivity.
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
import android.widget.LinearLayout;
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

/**
 * The views, adapter and context are static so the static refresh can reach them; they hold
 * whatever the most recent onCreate assigned.
 */
public class AutoHistoryActivity extends Activity{
	static Context context;
	static LinearLayout llOverdue, llHeader, llTrade;
	static TextView tvDate, tvDirect, tvName, tvNumber, tvPrice;
	static ListView listviewHistory;
	static TradeAdapter adapter;
	static ImageView ivBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auto_history);
		
		llOverdue = (LinearLayout)findViewById(R.id.llOverdue);
		llHeader = (LinearLayout)findViewById(R.id.llHeader);
		llTrade = (LinearLayout)findViewById(R.id.llTrade);
		tvDate = (TextView)findViewById(R.id.tvDate);
		tvDirect = (TextView)findViewById(R.id.tvDirect);
		tvName = (TextView)findViewById(R.id.tvName);
		tvNumber = (TextView)findViewById(R.id.tvNumber);
		tvPrice = (TextView)findViewById(R.id.tvPrice);
		// Header cells take fractions of App.get_width() that sum to 1.00, and getView applies the
		// same fractions so row cells line up under them; at 1080 px the date column gets
		// (int)259.2 = 259.
		tvDate.setWidth((int)(App.get_width()*0.24));
		tvDirect.setWidth((int)(App.get_width()*0.18));
		tvName.setWidth((int)(App.get_width()*0.19));
		tvNumber.setWidth((int)(App.get_width()*0.19));
		tvPrice.setWidth((int)(App.get_width()*0.20));
		// The adapter must exist before refresh runs, because refresh's reply handler fills it.
		adapter = new TradeAdapter(this);
		listviewHistory = (ListView)findViewById(R.id.listviewHistory);
		listviewHistory.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				// The id and title are read back from the tapped row's views, which getView
				// filled; Integer.valueOf succeeds because tvID holds String.valueOf(trade.id).
				TextView itemID = (TextView)view.findViewById(R.id.tvID);
				TextView itemTitle = (TextView)view.findViewById(R.id.tvTitle);
				App.stockid = Integer.valueOf(itemID.getText().toString());
				App.stock = itemTitle.getText().toString();
				App.activity_stock_tab = 0;
				Intent toStock = new Intent(AutoHistoryActivity.this,StockActivity.class);
				startActivityForResult(toStock,0);
				overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			}
		});
		
		// Stored before refresh, which passes it to App.getJson.
		context = getApplicationContext();
		refresh();
		
		ivBack = (ImageView)findViewById(R.id.ivBack);
		ivBack.setOnClickListener(new OnClickListener(){
			public void onClick(View currentView){
				finish();
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
		});
		
		tvDate.setOnClickListener(new OnClickListener() {
			public void onClick(View v){
				sort(tvDate, "date");
			}
		});
		tvDirect.setOnClickListener(new OnClickListener() {
			public void onClick(View v){
				sort(tvDirect, "direct");
			}
		});
		tvName.setOnClickListener(new OnClickListener() {
			public void onClick(View v){
				sort(tvName, "title");
			}
		});
		tvNumber.setOnClickListener(new OnClickListener() {
			public void onClick(View v){
				sort(tvNumber, "number");
			}
		});
		tvPrice.setOnClickListener(new OnClickListener() {
			public void onClick(View v){
				sort(tvPrice,"price");
			}
		});
		
	}
	
	/**
	 * Every header is reset to cyan before the clicked one is recoloured, so only one column shows
	 * a sort state; a header that is cyan or near-white when clicked becomes white and sorts
	 * ascending.
	 */
	public void sort(TextView textview, String title){
		// white header = ascending; near-white (0xFFFFFFFE) marks descending, so a second click toggles
		boolean order = (textview.getCurrentTextColor()==Color.WHITE);
		tvDate.setTextColor(Color.CYAN);
		tvDirect.setTextColor(Color.CYAN);
		tvName.setTextColor(Color.CYAN);
		tvNumber.setTextColor(Color.CYAN);
		tvPrice.setTextColor(Color.CYAN);
		textview.setTextColor(order ? 0xFFFFFFFE : Color.WHITE);
		adapter.sort(title, order);
	}

	/**
	 * The request asks for 50 operations for App.autouser on branch 0. The reply arrives on the
	 * Handler as the "html" string in the message data; a null or empty reply leaves the list as
	 * it was, and an exception from setData stops the adapter being attached for that reply.
	 */
	public static void refresh(){
		if(App.auto_guest_overdue){
			llOverdue.setVisibility(LinearLayout.VISIBLE);
			llHeader.setVisibility(LinearLayout.GONE);
			llTrade.setVisibility(LinearLayout.GONE);
		}else{
			llOverdue.setVisibility(LinearLayout.GONE);
			llHeader.setVisibility(LinearLayout.VISIBLE);
			llTrade.setVisibility(LinearLayout.VISIBLE);
			String load_url = App.api+"trader.html?ac=operates&limit=50&userid="+App.autouser+"&branch=0";
			App.getJson(context, load_url, new Handler(){
				public void handleMessage(Message message){
					String html = message.getData().getString("html");
					if(html != null && html.length() > 0){
						try{
							adapter.setData(html);
							listviewHistory.setAdapter(adapter);
						}catch(Exception e){}
					}
				}
			});
		}
	}
	
	/**
	 * Back key-down finishes with the same right-slide animation as ivBack, and the event still
	 * goes on to super.onKeyDown.
	 */
	public boolean onKeyDown(int keyCode,KeyEvent event){
		if(keyCode==KeyEvent.KEYCODE_BACK&&event.getAction()==KeyEvent.ACTION_DOWN){
			finish();
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
		}
		return super.onKeyDown(keyCode,event);
	}
	
	/**
	 * Keeps parsed trades in list; setData replaces them, sort reorders them, and both end with
	 * notifyDataSetChanged so the ListView redraws.
	 */
	public class TradeAdapter extends BaseAdapter {
		private ArrayList<Trade> list;
		private Context context;
		
		public TradeAdapter(Context context){
			this.context = context;
			this.list = new ArrayList<Trade>();
		}
		
		public int getCount(){
			return list.size();
		}
		
		public Object getItem(int position){
			return list.get(position);
		}
		
		public long getItemId(int position){
			return position;
		}
		
		/**
		 * Expects an object whose "result" array holds rows with stockid, number, price and date
		 * strings. The list is cleared only after the outer object parses, so text that is not
		 * JSON keeps the old rows. Rows whose number or price is zero are skipped; for example
		 * number "0" with price "12.5" is dropped.
		 */
		public void setData(String html){
			try{
				JSONObject data = new JSONObject(html);
				JSONArray jsonArray = data.optJSONArray("result");
				list.clear();
				for(int i = 0; i < jsonArray.length();i++){
					JSONObject row = jsonArray.optJSONObject(i);
					Trade trade = new Trade();
					trade.id = Integer.valueOf(row.optString("stockid").trim());
					// The title comes from the id through App.stockid2sn rather than from the row.
					trade.title = App.stockid2sn(trade.id);
					trade.number = Integer.valueOf(row.optString("number").trim());
					trade.price = Float.valueOf(row.optString("price").trim());
					trade.date = row.optString("date").trim();
					if(trade.number!=0&&trade.price!=0){
						list.add(trade);
					}
				}
			}catch(JSONException e){}
			notifyDataSetChanged();
		}

		@SuppressLint("InflateParams")
		public View getView(int position, View view, ViewGroup viewgroup){
			// A recycled view brings its Item from the tag, so findViewById runs only when a row
			// is first inflated.
			Trade trade = (Trade)getItem(position);
			Item item = new Item();
			if(view == null){
				view = LayoutInflater.from(context).inflate(R.layout.listview_history, null);
				item.tvID = (TextView)view.findViewById(R.id.tvID);
				item.tvDirect = (TextView)view.findViewById(R.id.tvDirect);
				item.tvTitle = (TextView)view.findViewById(R.id.tvTitle);
				item.tvNumber = (TextView)view.findViewById(R.id.tvNumber);
				item.tvPrice = (TextView)view.findViewById(R.id.tvPrice);
				item.tvDate = (TextView)view.findViewById(R.id.tvDate);
				view.setTag(item);
			}else{
				item = (Item)view.getTag();
			}
			item.tvID.setText(String.valueOf(trade.id));
			item.tvDate.setText(trade.date);
			// The sign of number carries the direction: positive shows the buy label, zero or
			// negative the sell label, while tvNumber still shows the signed value.
			item.tvDirect.setText(trade.number>0 ? "买入" : "卖出");
			item.tvTitle.setText(trade.title);
			item.tvNumber.setText(String.valueOf(trade.number));
			item.tvPrice.setText(App.num2str(trade.price));
			item.tvDate.setWidth((int)(App.get_width()*0.24));
			item.tvDirect.setWidth((int)(App.get_width()*0.18));
			item.tvTitle.setWidth((int)(App.get_width()*0.19));
			item.tvNumber.setWidth((int)(App.get_width()*0.19));
			item.tvPrice.setWidth((int)(App.get_width()*0.20));
			return view;
		}
		
		/**
		 * order true multiplies each comparison by -1, giving descending order. "direct" compares
		 * signed numbers, so ascending puts sells (negative) before buys; "number" compares
		 * absolute sizes, so -300 ranks above 200; "date" compares the strings lexicographically;
		 * any other key returns 0, and the stable Collections.sort then leaves the order
		 * unchanged.
		 */
		public void sort(final String title, final boolean order){
			if(list.isEmpty()) return;
			
			Collections.sort(list,new Comparator<Trade>(){
				public int compare(Trade a, Trade b){
					return (title=="title") ? (order ? -1 : 1) * a.title.compareTo(b.title)
							: (title=="direct") ? (order ? -1 : 1) * Integer.compare(a.number, b.number)
							: (title=="number") ? (order ? -1 : 1) * Integer.compare(Math.abs(a.number), Math.abs(b.number))
							: (title=="price") ? (order ? -1 : 1) * Float.compare(a.price, b.price)
							: (title=="date") ? (order ? -1 : 1) * a.date.compareTo(b.date)
							: 0;
				}
			});
			notifyDataSetChanged();
		}
		
		/**
		 * number is signed, positive for a buy and negative for a sell, as getView and the
		 * "direct" sort read it.
		 */
		private class Trade{
			int id;
			String title;
			int number;
			float price;
			String date;
		}
		
		/**
		 * View holder kept as a row's tag so the six lookups happen once per inflated row.
		 */
		private class Item{
			TextView tvID;
			TextView tvDirect;
			TextView tvTitle;
			TextView tvNumber;
			TextView tvPrice;
			TextView tvDate;
		}
	}
}
