/*
 * Backs a list view of held positions. setData parses a JSON reply into rows of name, share count,
 * last price, profit and percentage rate. getView binds each row to a recycled view and colors
 * gains and losses, and sort reorders the rows by a named column. Prices arrive scaled up by 10000
 * and are divided down during parsing. Each method that changes the rows ends with
 * notifyDataSetChanged so the list redraws.
 */
package com.syvovex.android.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syvovex.android.App;
import com.syvovex.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HoldAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Rows in display order: setData replaces them and sort reorders them in place.
	 */
	private ArrayList<Stock> list;
	
	public HoldAdapter(Context context) {
		this.context = context;
		this.list = new ArrayList<Stock>();
	}
	
	public int getCount() {
		return this.list.size();
	}
	
	public Stock getItem(int i) {
		return list.get(i);
	} 
	
	public long getItemId(int i) {
		// The position serves as the id, so an id is not kept for a row across sort or setData.
		return i;
	}
	
    /**
     * Takes JSON text with a "Data" array. Malformed JSON or a missing array throws
     * before list.clear(), so the previous rows stay. An empty or missing number reads as 0.
     */
    public void setData(String html)
    {
		try {
	    	JSONObject json = new JSONObject(html);
	    	JSONArray jsonArray  = json.getJSONArray("Data");
	    	
            list.clear();
            for(int i=0; i<jsonArray.length(); i++)
            {
            	json = jsonArray.optJSONObject(i);
            	
            	Stock stock = new Stock();
            	// The buy price is scaled down by 10000, so 125000 becomes 12.5, and a missing
            	// value gives 0.
            	float price = (float) json.optDouble("BuyPrice", 0)/10000;
            	stock.rate = 0;
            	stock.profit = 0;
            	stock.id         = json.optInt("StockID");
            	stock.title      = json.optString("StockName").trim();
            	// A blank name falls back to App.stockid2sn of the stock id.
            	stock.title      = stock.title.isEmpty() ? App.stockid2sn(stock.id) : stock.title;
            	stock.number     = json.optInt("StockNumber");
            	stock.price      = (float) json.optDouble("LastPrice", 0)/10000;
            	// With no buy price, profit and rate stay 0 and no division by zero happens.
            	// Example: buy 10, last 12 and 100 shares give a profit of (12-10)*100 = 200 and a
            	// rate of (12/10-1)*100 = 20.
            	if(price>0)
                {
            		stock.profit    = (stock.price-price)*stock.number;
            		stock.rate     = (stock.price/price-1)*100;
                }
            	
            	list.add(stock);
            }
		} catch (JSONException e) {
		}
		// This also runs after a parse failure and redraws the unchanged rows.
		notifyDataSetChanged();
    }
	
	public View getView( int position, View convertView, ViewGroup parent) 
	{	
	    Stock stock = getItem(position);
	    // A new holder is built on every call but kept only when a view is inflated; a recycled
	    // view supplies its own holder from its tag.
	    ItemOptional item = new ItemOptional();
	    
	    if (convertView == null) {
	        convertView = LayoutInflater.from(context).inflate(R.layout.listview_hold, null);
	        item.tvID     = (TextView) convertView.findViewById(R.id.tvID);
	        item.tvTitle  = (TextView) convertView.findViewById(R.id.tvTitle);
	        item.tvNumber = (TextView) convertView.findViewById(R.id.tvNumber);
	        item.tvPrice  = (TextView) convertView.findViewById(R.id.tvPrice);
	        item.tvProfit = (TextView) convertView.findViewById(R.id.tvProfit);
	        item.tvRate   = (TextView) convertView.findViewById(R.id.tvRate);
	        
	        convertView.setTag(item);
	    }
	    else{
	        item = (ItemOptional) convertView.getTag();
	    }
	    
	    item.tvID.setText(String.valueOf(stock.id));
	    item.tvTitle.setText(stock.title);
	    item.tvNumber.setText(String.valueOf(stock.number));
	    item.tvPrice.setText(App.num2str(stock.price));
	    // Non-negative values get a leading plus. The profit passes 1 as the second argument to
	    // App.num2str.
	    item.tvProfit.setText((stock.profit>=0 ? "+" : "")+App.num2str(stock.profit,1));
	    item.tvRate.setText((stock.rate>=0 ? "+" : "")+App.num2str(stock.rate)+"%");
	    // Column widths are fractions of App.get_width(): 0.19, 0.17, 0.18, 0.24 and 0.22, which
	    // add up to 1.0.
	    item.tvTitle.setWidth((int) (App.get_width()*0.19));
	    item.tvNumber.setWidth((int)(App.get_width()*0.17));
	    item.tvPrice.setWidth((int)(App.get_width()*0.18));
	    item.tvProfit.setWidth((int)(App.get_width()*0.24));
	    item.tvRate.setWidth((int)(App.get_width()*0.22));
	    
	    // Gray is set first because a recycled view keeps its last row's colors. Both profit and
	    // rate are then colored by the sign of the rate: red above 0, green below 0, gray at
	    // exactly 0.
	    item.tvProfit.setTextColor(App.Color.gray);
	    item.tvRate.setTextColor(App.Color.gray);
	    if(stock.rate>0){
	    	item.tvProfit.setTextColor(Color.RED);
	    	item.tvRate.setTextColor(Color.RED);
	    }
	    if(stock.rate<0){
	    	item.tvProfit.setTextColor(App.Color.green);
	    	item.tvRate.setTextColor(App.Color.green);
	    }
	   
	    return convertView;
	} 
	
	/**
	 * Sorts by the column key in title, reversed when desc is true. An empty list is neither
	 * sorted nor redrawn.
	 */
	public void sort(final String title, final boolean desc){
		if(!list.isEmpty()){
			Collections.sort(list, new Comparator<Stock>() {
				   @Override
				   public int compare(Stock p1, Stock p2){
					   // If title matches none of the keys, every pair compares equal, and the
					   // stable Collections.sort keeps the current order.
					   int iresult = 0;
					   
					   if(title=="title") iresult = (desc ? -1 : 1) * p1.title.compareTo(p2.title);
					   else if(title=="number") iresult = (desc ? -1 : 1) * Integer.compare(p1.number, p2.number);
					   else if(title=="price" ) iresult = (desc ? -1 : 1) * Float.compare(p1.price, p2.price);
					   else if(title=="profit") iresult = (desc ? -1 : 1) * Float.compare(p1.profit, p2.profit);
					   else if(title=="rate")   iresult = (desc ? -1 : 1) * Float.compare(p1.rate, p2.rate);
							   
					   return  iresult;
				   }
			});
			notifyDataSetChanged();
		}
	}
	
	/**
	 * One parsed holding: price is the last price, and profit and rate are derived from it and the
	 * buy price.
	 */
	private class Stock {
		int id;
		String title;
		int number;
		float price;
		float profit;
		float rate;
	}
	
	/**
	 * View holder stored in each row view's tag, so findViewById runs only when a view is
	 * inflated.
	 */
	private class ItemOptional {
	    TextView tvID;
	    TextView tvTitle;
	    TextView tvNumber;
	    TextView tvPrice;
	    TextView tvProfit;
	    TextView tvRate;
	}
}
