/*
 * Backs a list view of watched stocks that is filled in two steps. setData loads ids, codes and
 * names from a "result" array and builds url, a count-prefixed list of ids. setPrice then fills in
 * price, rate and status for the rows whose ids appear in a "Stockdata" array. getView binds the
 * rows and shows a status mark only when App.vip is set. sort orders rows by code, name spelling,
 * price or rate, and deleteItem drops one row. Each change ends with notifyDataSetChanged.
 */
package com.syvovex.android.adapter;

import android.annotation.SuppressLint;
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

public class IstockAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<Stock> list;
	/**
	 * Built by setData from the loaded ids; setPrice and deleteItem leave it unchanged.
	 */
	public String url;
	
	public IstockAdapter(Context context) {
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
	 * Removes the row of stock id wherever it stands now; url still lists the removed id until
	 * the next setData.
	 */
	public void deleteItem(int id) {
		for (int i = 0; i < list.size(); i++)
			if (list.get(i).id == id) { list.remove(i); break; }
		notifyDataSetChanged();
	}
	
    /**
     * Takes JSON text with a "result" array. Malformed JSON or a missing array throws before url
     * and the list are reset, so both keep their old values. An empty or missing id reads as 0.
     */
    public void setData(String html)
    {
		try {
	    	JSONObject json = new JSONObject(html);
	    	JSONArray jsonArray  = json.getJSONArray("result");
	    	
	    	this.url="";
            list.clear();
            for(int i=0; i<jsonArray.length(); i++)
            {
            	json = jsonArray.optJSONObject(i);
            	
            	Stock stock = new Stock();
            	stock.id     = json.optInt("stockid");
            	stock.code   = json.optString("code").trim();
            	stock.title  = json.optString("title").trim();
            	stock.title  = stock.title=="null" ? "-" : stock.title;
            	// spell is the sort key for the title column and is derived through App.spell.
            	stock.spell  = App.spell(stock.title);
            	// Price, rate and status stay 0 until setPrice finds this id.
            	stock.price  = 0;
            	stock.rate   = 0;
            	stock.status = 0;
      
            	list.add(stock);
            	this.url += stock.id+"&";
            }
       	    // The row count is prefixed with "&&", so two rows with ids 5 and 9 give "2&&5&9&".
       	    this.url = String.valueOf(list.size())+"&&"+this.url;
		} catch (JSONException e) {		
		}
		notifyDataSetChanged();
    }
    
    /**
     * Updates rows already loaded by setData and never clears the list. Ids with no matching row
     * are skipped, rows that are not mentioned keep their values, and a missing "Stockdata" array
     * leaves every row unchanged.
     */
    public void setPrice(String html)
    {
		try {
	    	JSONObject json = new JSONObject(html);
	    	JSONArray jsonArray  = json.getJSONArray("Stockdata");
	    	
            for(int i=0; i<jsonArray.length(); i++)
            {
            	json = jsonArray.optJSONObject(i);
         
            	int id      = json.optInt("StockId");
            	String title = json.optString("CName").trim();
            	float price  = (float) json.optDouble("NewPrice", 0);
            	float last   = (float) json.optDouble("LastClose", 0);
            	// The rate is a fraction of the last close, or 0 when the close is 0. For example,
            	// a new price of 11000 over a close of 10000 gives 0.1, which is later stored as
            	// 10, with the price stored as 11.
            	float rate   = last==0 ? 0 : (price/last-1);
            	int status  = json.optInt("BStype");
            	
           	    // Linear search for the first row with this id; if ids repeat, only the first
           	    // matching row is updated.
           	    for(int j=0; j<list.size(); j++){
            		if(list.get(j).id!=id) continue;
            		// A row that still holds the "-" placeholder takes its name from CName, and
            		// spell is recomputed so that sorting by title follows the new name.
            		if(list.get(j).title=="-"){
            			list.get(j).title  = title;
            			list.get(j).spell = App.spell(list.get(j).title);
            		}
            		list.get(j).price  = price/1000;
            		list.get(j).rate   = rate*100;
            		list.get(j).status = status;
            		break;
            	}
            }
		} catch (JSONException e) {	
		}
		notifyDataSetChanged();
    }
	
	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) 
	{	
	    Stock stock = getItem(position);
	    ItemOptional item = new ItemOptional();
	    
	    if (convertView == null) {
	        convertView = LayoutInflater.from(context).inflate(R.layout.listview_istock, null);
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
	    
	    // Status text is set only for App.vip. Statuses 1 and 4 show a red 多, 2 and 3 a green 空,
	    // and 0 a dash; any other value leaves the text unchanged.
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
	    
	    // Widths are fractions of App.get_width() that add up to 1.0, and tvID is given no width
	    // here.
	    item.tvCode.setWidth((int)(App.get_width()*0.21));
	    item.tvStatus.setWidth((int)(App.get_width()*0.08));
	    item.tvTitle.setWidth((int)(App.get_width()*0.22));
	    item.tvPrice.setWidth((int)(App.get_width()*0.21));
	    item.tvRate.setWidth((int)(App.get_width()*0.28));
	    
	    // Price and rate are colored by the sign of the rate: red above 0, green below 0, gray at
	    // 0.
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
	 * Title sorting compares spell, not the shown title. A key that matches nothing makes every
	 * pair equal, so the stable sort keeps the current order.
	 */
	public void sort(final String title, final boolean desc){
		if(!list.isEmpty()){
			Collections.sort(list, new Comparator<Stock>() {
				   @Override
				   public int compare(Stock p1, Stock p2){
					   int iresult = 0;

					   if(title=="code")       iresult = (desc ? -1 : 1) * p1.code.compareTo(p2.code);
					   else if(title=="title") iresult = (desc ? -1 : 1) * p1.spell.compareTo(p2.spell);
					   else if(title=="price") iresult = (desc ? -1 : 1) * Float.compare(p1.price, p2.price);
					   else if(title=="rate")  iresult = (desc ? -1 : 1) * Float.compare(p1.rate, p2.rate);
							   
					   return  iresult;
				   }
			});
			notifyDataSetChanged();
		}
	}
	
	/**
	 * status holds the raw BStype value written by setPrice; price and rate are already scaled.
	 */
	private class Stock {
		int id;
		String code;
		String title;
		String spell;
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
