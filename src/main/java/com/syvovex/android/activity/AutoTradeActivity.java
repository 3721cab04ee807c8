/*
 * Shows a table of trades for the account in App.autouser, or an overdue panel instead when
 * App.auto_guest_overdue is set. refresh() requests JSON through App.getJson, and its Handler
 * feeds the reply to TradeAdapter.setData, which parses the rows into TradeItem objects for the
 * list. Tapping a column header calls sort(), which uses the header's text color to remember the
 * direction and then reorders the adapter. Tapping a row stores the stock in App fields and opens
 * StockActivity. The static fields let the static refresh() reach the views and adapter, so
 * onCreate must set them before refresh() runs.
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
import android.view.ViewGroup;
import android.widget.AdapterView;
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

public class AutoTradeActivity extends Activity {
	
	/**
	 * Static so that refresh() can use them; each onCreate overwrites them with the newest
	 * instance's views. Each header's text color also holds that column's sort state, which sort()
	 * reads back.
	 */
	static TextView tvTime, tvTitle, tvNumber, tvPrice1, tvPrice2;
	
	static ImageView ivBack;
	static ListView listviewTrade;
	
	/**
	 * llOverdue is shown alone when the account is overdue; llHeader and llTrade are shown only
	 * otherwise.
	 */
	static LinearLayout llOverdue, llHeader, llTrade;
	
	static Context context;
	static TradeAdapter adapter;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_trade);
        
        llOverdue = (LinearLayout) findViewById(R.id.llOverdue);
        llHeader = (LinearLayout) findViewById(R.id.llHeader);
        llTrade = (LinearLayout) findViewById(R.id.llTrade);
        
        tvTime = (TextView) findViewById(R.id.tvTime);
        tvTitle = (TextView) findViewById(R.id.tvStockTitle);
        tvNumber = (TextView) findViewById(R.id.tvNumber);
        tvPrice1 = (TextView) findViewById(R.id.tvPrice1);
        tvPrice2 = (TextView) findViewById(R.id.tvPrice2);
        
        // Column widths are fractions of App.get_width() that sum to 1.00, and getView applies the
        // same fractions to each row so cells line up under their headers. With a width of 1080
        // the time column gets (int)237.6 = 237.
        tvTime.setWidth((int)(App.get_width()*0.22));
        tvTitle.setWidth((int)(App.get_width()*0.19));
        tvNumber.setWidth((int)(App.get_width()*0.19));
        tvPrice1.setWidth((int)(App.get_width()*0.20));
        tvPrice2.setWidth((int)(App.get_width()*0.20));
        
        // Created before refresh() below, because refresh's handler writes into it.
        adapter = new TradeAdapter(this);
        
        listviewTrade = (ListView) findViewById(R.id.listviewTrade);
        listviewTrade.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
            public void onItemClick(AdapterView<?> parent, View view, 
            		int position, long id) {
        		// The id and title are read back from the tapped row's own TextViews, so tvID must
        		// hold plain integer text or Integer.valueOf throws here.
        		TextView itemID = (TextView) view.findViewById(R.id.tvID);
        		TextView itemTitle = (TextView) view.findViewById(R.id.tvTitle);
        		App.stockid = Integer.valueOf(itemID.getText().toString());
				App.stock = itemTitle.getText().toString();
				// The stock is handed over through App fields, not intent extras; request code 0
				// lets a result come back to this activity.
				App.activity_stock_tab = 0;
                Intent intent = new Intent(AutoTradeActivity.this, StockActivity.class);
                startActivityForResult(intent, 0);
                overridePendingTransition(R.anim.slide_left_in,R.anim.slide_left_out);
            }
        });
        
        // Must be set before refresh(), which passes it to App.getJson.
        context = getApplicationContext();
        refresh();
        
        ivBack = (ImageView) findViewById(R.id.ivBack);
        ivBack.setOnClickListener(new View.OnClickListener() {
 
            @Override
            public void onClick(View v) {
            	finish();
                overridePendingTransition(R.anim.slide_right_in,R.anim.slide_right_out);
            }
        });
        
        // Each header sorts by its own key string, which must be one of the literals that
        // TradeAdapter.sort checks for.
        tvTime.setOnClickListener(new View.OnClickListener() {
 
            @Override
            public void onClick(View v) {
            	sort(tvTime, "time");
            }
        });
        
        tvTitle.setOnClickListener(new View.OnClickListener() {
 
            @Override
            public void onClick(View v) {
            	sort(tvTitle, "title");
            }
        });
        
        tvNumber.setOnClickListener(new View.OnClickListener() {
 
            @Override
            public void onClick(View v) {
            	sort(tvNumber, "number");
            }
        });
        
        tvPrice1.setOnClickListener(new View.OnClickListener() {
 
            @Override
            public void onClick(View v) {
            	sort(tvPrice1, "price1");
            }
        });
        
        tvPrice2.setOnClickListener(new View.OnClickListener() {
 
            @Override
            public void onClick(View v) {
            	sort(tvPrice2, "price2");
            }
        });
        
    }
    
    /* Sort the list */
    public void sort(TextView textView, String title) {
    	// WHITE means ascending was applied last, so this click sorts descending. Trace: a cyan
    	// header gives b=false, turns WHITE and sorts ascending; a second click gives b=true, sets
    	// a non-WHITE color and sorts descending; a third click sees non-WHITE and sorts ascending
    	// again.
    	boolean b = textView.getCurrentTextColor() == Color.WHITE;
    	// All headers are reset first, so only the clicked column keeps a direction, and switching
    	// to another column always starts ascending.
    	tvTime.setTextColor(Color.CYAN);
    	tvTitle.setTextColor(Color.CYAN);
    	tvNumber.setTextColor(Color.CYAN);
    	tvPrice1.setTextColor(Color.CYAN);
    	tvPrice2.setTextColor(Color.CYAN);
    	// This color must differ from Color.WHITE so the next click reads as not-white.
    	textView.setTextColor(b ? 0xfffffffe : Color.WHITE);
    	adapter.sort(title, b);
    	
    }
    
    /* Refresh */
    public static void refresh() {
    	// When overdue, no request is made and the list keeps whatever it showed before.
    	if (App.auto_guest_overdue){
        	llOverdue.setVisibility(View.VISIBLE);
        	llHeader.setVisibility(View.GONE);
    		llTrade.setVisibility(View.GONE);
    	} else {
        	llOverdue.setVisibility(View.GONE);
        	llHeader.setVisibility(View.VISIBLE);
    		llTrade.setVisibility(View.VISIBLE);
    		String url = App.out+"type=50000005&manid="+
					App.autouser+"&branchid=0";
	        // A Handler built this way binds to the calling thread's Looper, so refresh() must run
	        // on a thread that has one, such as the UI thread. The reply arrives as the "html"
	        // string in the message bundle.
	        Handler handler = new Handler() {
	    		@Override
	    		public void handleMessage(Message msg) {
	    			Bundle data = msg.getData();
	    			String html = data.getString("html");
	    	        // An empty or missing reply leaves the list as it was.
	    	        if (html != null && html.length() > 0) {
	    	        	try {
	    	        		adapter.setData(html);
	    	        		// The adapter is attached after each parse that does not throw. Any
	    	        		// exception escaping setData, such as one from a non-numeric field, is
	    	        		// swallowed here and the adapter is not reattached.
	    	        		listviewTrade.setAdapter(adapter);
		    	        } catch (Exception e) {}
	    			}
	    		}
	    	};
	    	App.getJson(context, url, handler);
    	}
    }
    
    /* Listen for keyback */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // Back closes the screen with the same right-slide animation as ivBack.
        if ((keyCode == KeyEvent.KEYCODE_BACK) &&
                (event.getAction() == KeyEvent.ACTION_DOWN)) {
        	finish();
        	overridePendingTransition(R.anim.slide_right_in,R.anim.slide_right_out);
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /* Trade Adapter */
    public class TradeAdapter extends BaseAdapter {
    	
        /**
         * One parsed trade row; setData has already divided its prices down to display units.
         */
        private class TradeItem {
        	int id;
        	String time;
        	String title;
        	int number;
        	float price1, price2;
        }
        
        /**
         * Keeps a row's TextViews in the row view's tag, so recycled rows skip findViewById.
         */
        private class ViewHolder {
        	TextView tvID;
        	TextView tvTime;
        	TextView tvTitle;
        	TextView tvNumber;
        	TextView tvPrice1;
        	TextView tvPrice2;
        }
    	
        private Context context;
        private ArrayList<TradeItem> list;
        
        public TradeAdapter(Context context) {
            this.context = context;
            list = new ArrayList<TradeItem>();   
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids change after a sort.
            return position;
        }
        
        /**
         * Replaces all rows from a reply whose "Data" array holds objects with string fields;
         * numbers are parsed from the trimmed strings.
         */
        public void setData(String json) {
    		try {
    			JSONObject jsonObj = new JSONObject(json);
    			// optJSONArray returns null when "Data" is missing. The length() call in the loop
    			// then throws a NullPointerException, after clear() has already emptied the list;
    			// it escapes this method's JSONException catch and reaches the caller.
    			JSONArray jsonArray = jsonObj.optJSONArray("Data");
    			list.clear();
    			for (int i=0; i<jsonArray.length(); i++) {
    				JSONObject info = jsonArray.optJSONObject(i);
    		    	TradeItem obj = new TradeItem();
    		    	obj.id = Integer.valueOf(info.optString("StockID").trim());
    		    	// Time is passed to App.timestr as an integer; sort() later compares these
    		    	// formatted strings.
    		    	obj.time = App.timestr(Integer.valueOf(info.optString("Time").trim()));
    		    	obj.title = info.optString("StockName").trim();
    		    	obj.number = Integer.valueOf(info.optString("OrderQty").trim());
    		    	// Prices arrive scaled by 10000: an OrderPrice of "123400" becomes 12.34.
    		    	obj.price1 = Float.valueOf(info.optString("OrderPrice").trim())/10000f;
    		    	obj.price2 = Float.valueOf(info.optString("matchedPrice").trim())/10000f;
        			list.add(obj);
    			}
    		} catch (JSONException e) {}
    		// Also runs after a JSONException from the constructor, which is thrown before
    		// clear(), so the old rows stay.
    		notifyDataSetChanged();
        }

        @SuppressLint("InflateParams")
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	TradeItem obj = (TradeItem) getItem(position);
        	ViewHolder item = new ViewHolder();
            if(convertView == null){ 
                convertView = LayoutInflater.from(context).inflate(R.layout.listview_trade, null);   
                item.tvID = (TextView) convertView.findViewById(R.id.tvID);
                item.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
                item.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
                item.tvNumber = (TextView) convertView.findViewById(R.id.tvNumber);
                item.tvPrice1 = (TextView) convertView.findViewById(R.id.tvPrice1);
                item.tvPrice2 = (TextView) convertView.findViewById(R.id.tvPrice2);
                convertView.setTag(item);  
            } else {  
                item = (ViewHolder) convertView.getTag();
            }
            item.tvID.setText(String.valueOf(obj.id));
            item.tvTime.setText(obj.time);
            item.tvTitle.setText(obj.title);
            item.tvNumber.setText(String.valueOf(obj.number));
            item.tvPrice1.setText(App.num2str(obj.price1, 2));
            // A matched price of exactly 0 is shown as "-" rather than a number.
            item.tvPrice2.setText(obj.price2==0?"-":App.num2str(obj.price2));
            
            // Rows repeat the header fractions set in onCreate; changing one set without the other
            // misaligns the columns.
            item.tvTime.setWidth((int)(App.get_width()*0.22));
            item.tvTitle.setWidth((int)(App.get_width()*0.19));
            item.tvNumber.setWidth((int)(App.get_width()*0.19));
            item.tvPrice1.setWidth((int)(App.get_width()*0.20));
            item.tvPrice2.setWidth((int)(App.get_width()*0.20));

            return convertView;
        }
        
        /* Sort */
        public void sort(final String title, final boolean desc) {
        	// An empty list skips both the sort and the notify.
        	if (!list.isEmpty()) {
	            Collections.sort(list, new Comparator<TradeItem>() {
	                public int compare(TradeItem first, TradeItem second) {
	                    // The key selects the field, and desc flips the sign of its comparison.
	                    // Quantities compare by absolute value, so in ascending order 300 comes
	                    // before -500, and times compare as formatted strings. A key that matches
	                    // none of the literals returns 0 for every pair, and because
	                    // Collections.sort is stable the order stays as it is.
	                    return 
	                    	title=="title"?(desc?-1:1)*first.title.compareTo(second.title):
	                    	title=="number"?(desc?-1:1)*Integer.compare(Math.abs(first.number), Math.abs(second.number)):
	                    	title=="price1"?(desc?-1:1)*Float.compare(first.price1, second.price1):
	                    	title=="price2"?(desc?-1:1)*Float.compare(first.price2, second.price2):
	                    	title=="time"?(desc?-1:1)*first.time.compareTo(second.time):0;
	                }
	            });
	        	notifyDataSetChanged();
        	}
        }
        
    }

}
