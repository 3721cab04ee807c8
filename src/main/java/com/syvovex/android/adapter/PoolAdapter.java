/*
 * Backs a list view of a stock pool parsed from a "Shodata" array, where the caller passes one
 * status value that every row of that load shares. getView binds the rows to recycled views, shows
 * status marks only for App.vip, and colors price and rate by the sign of the rate. sort reorders
 * the rows by code, name, price or rate. Each change ends with notifyDataSetChanged so the list
 * redraws.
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

public class PoolAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<Stock> list;
	public String url;
	
	public PoolAdapter(Context context) {
		this.context = context;
		this.list = new ArrayList<Stock>();
		this.url  = "";
	}
	
	public int getCount() {
		return this.list.size();
	}
	
	public Stock getItem(int i) {
		return list.get(i);
	} 
	
	public long getItemId(int i) {
		return i;
	}

    /**
     * Takes JSON text with a "Shodata" array. Malformed JSON or a missing array throws before
     * list.clear(), so the old rows stay. An empty or missing number reads as 0.
     */
    public void setData(String html, int status)
    {
		try {
	    	JSONObject json = new JSONObject(html);
	    	JSONArray jsonArray  = json.getJSONArray("Shodata");
       	    
            list.clear();
            for(int i=0; i<jsonArray.length(); i++)
            {
            	json = jsonArray.optJSONObject(i);
            	
            	Stock stock = new Stock();
            	stock.id     = json.optInt("StockId");
            	stock.code = json.optString("CCode").trim();
            	stock.title  = json.optString("CName").trim();
            	// NewPrice is divided by 1000, so 12345 becomes 12.345, and a missing value gives
            	// 0.
            	stock.price  = (float) json.optDouble("NewPrice", 0)/1000;
            	// Rise is divided by 100, so 250 becomes 2.5.
            	stock.rate   = (float) json.optDouble("Rise", 0)/100;
            	// Every row gets the status the caller passed, so one call loads one status group.
            	// For example, with status 1, VIP users see a red 多 on every row.
            	stock.status = status;
            	
            	list.add(stock);
            }
		} catch (JSONException e) {		
		}
		// This also runs after a parse failure and redraws the old rows.
		notifyDataSetChanged();
    }
	
	public View getView(int position, View convertView, ViewGroup parent) 
	{	
	    Stock stock = getItem(position);
	    ItemOptional item = new ItemOptional();
	    
	    if (convertView == null) {
	        convertView = LayoutInflater.from(context).inflate(R.layout.listview_pool, null);
	        item.tvID     = (TextView) convertView.findViewById(R.id.tvID);
	        item.tvCode   = (TextView) convertView.findViewById(R.id.tvCode);
	        item.tvTitle  = (TextView) convertView.findViewById(R.id.tvTitle);
	        item.tvPrice  = (TextView) convertView.findViewById(R.id.tvPrice);
	        item.tvRate   = (TextView) convertView.findViewById(R.id.tvRate);
	        item.tvStatus = (TextView) convertView.findViewById(R.id.tvStatus);
	        
	        convertView.setTag(item);
	    }
	    else{
	        item = (ItemOptional) convertView.getTag();
	    }
	    
	    // Gray is set first because a recycled view keeps the colors of its previous row.
	    item.tvPrice.setTextColor(App.Color.gray);
	    item.tvRate.setTextColor(App.Color.gray);
	    item.tvStatus.setTextColor(App.Color.gray);
	    item.tvID.setText(String.valueOf(stock.id));
	    item.tvCode.setText(stock.code);
	    item.tvTitle.setText(stock.title);
	    item.tvPrice.setText(App.num2str(stock.price));
	    item.tvRate.setText((stock.rate>=0 ? "+" : "")+App.num2str(stock.rate)+"%");
	    
	    // For App.vip, statuses 1 and 4 show a red 多, 2 and 3 a green 空, and 0 a dash; any other
	    // value leaves the text unchanged.
	    if(App.vip){
		    switch(stock.status)
		    {
		    	case 0: item.tvStatus.setText("-") ;break;
		    	case 1: item.tvStatus.setText("多"); item.tvStatus.setTextColor(Color.RED); break;
		    	case 2: item.tvStatus.setText("空"); item.tvStatus.setTextColor(App.Color.green); break;
		    	case 3: item.tvStatus.setText("空"); item.tvStatus.setTextColor(App.Color.green); break;
		    	case 4: item.tvStatus.setText("多"); item.tvStatus.setTextColor(Color.RED); break;
		    }
	    }
	    
	    // Widths are 0.21, 0.08, 0.22, 0.21 and 0.28 of App.get_width(), which add up to 1.0, and
	    // tvID is given no width.
	    item.tvCode.setWidth((int)(App.get_width()*0.21));
	    item.tvStatus.setWidth((int)(App.get_width()*0.08));
	    item.tvTitle.setWidth((int)(App.get_width()*0.22));
	    item.tvPrice.setWidth((int)(App.get_width()*0.21));
	    item.tvRate.setWidth((int)(App.get_width()*0.28));
	    
	    // Price and rate turn red above 0 and green below 0, and stay gray at exactly 0.
	    if(stock.rate>0){
	    	item.tvPrice.setTextColor(Color.RED);
	    	item.tvRate.setTextColor(Color.RED);
	    }
	    if(stock.rate<0){
	    	item.tvPrice.setTextColor(App.Color.green);
	    	item.tvRate.setTextColor(App.Color.green);
	    }
	    
	    return convertView;
	} 
	
	/**
	 * Sorts by the column key in title, reversed when desc is true. An unknown key makes every
	 * pair equal, so the stable sort keeps the current order.
	 */
	public void sort(final String title, final boolean desc){
		if(!list.isEmpty()){
			Collections.sort(list, new Comparator<Stock>() {
				   @Override
				   public int compare(Stock p1, Stock p2){
					   int iresult = 0;

					   if(title=="code")       iresult = (desc ? -1 : 1) * p1.code.compareTo(p2.code);
					   else if(title=="title") iresult = (desc ? -1 : 1) * p1.title.compareTo(p2.title);
					   else if(title=="price") iresult = (desc ? -1 : 1) * Float.compare(p1.price, p2.price);
					   else if(title=="rate")  iresult = (desc ? -1 : 1) * Float.compare(p1.rate, p2.rate);
							   
					   return  iresult;
				   }
			});
			notifyDataSetChanged();
		}
	}
	
	/**
	 * One pool row, where status is the value the caller passed to setData, not a value read from
	 * the JSON.
	 */
	private class Stock {
		int id;
		String code;
		String title;
		float price;
		float rate;
		int status;
	}
	
	private class ItemOptional {
	    TextView tvID;
	    TextView tvCode;
	    TextView tvTitle;
	    TextView tvPrice;
	    TextView tvRate;
	    TextView tvStatus;
	}
}
