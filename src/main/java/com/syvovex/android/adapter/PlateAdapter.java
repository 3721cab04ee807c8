/*
 * Backs a list view of sector groups parsed from a "genreItems" array. setData fills in the code,
 * name, amount, rise and a status value for each row. getView binds them to recycled row views,
 * shows status marks for App.vip, and colors only the rate by its sign. sort reorders the rows by
 * code, name, amount or rate, and each change ends with notifyDataSetChanged.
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

public class PlateAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<Stock> list;
	public String url;
	
	public PlateAdapter(Context context) {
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
     * Takes JSON text with a "genreItems" array. Malformed JSON or a missing array throws before
     * list.clear(), so the old rows stay. An empty or missing number reads as 0.
     */
    public void setData(String html)
    {
		try {
	    	JSONObject json = new JSONObject(html);
	    	JSONArray jsonArray  = json.getJSONArray("genreItems");
	    	
            list.clear();
            for(int i=0; i<jsonArray.length(); i++)
            {
            	json = jsonArray.optJSONObject(i);
            	
            	Stock stock = new Stock();
            	stock.id     = json.optInt("GenreID");
            	stock.code   = json.optString("GenreCode").trim();
            	stock.title  = json.optString("GenreName").trim();
            	// Together with the next line, Amount is divided by 1000000 in all, so 250000000
            	// becomes 250.
            	stock.amount = (float) json.optDouble("Amount", 0)/10000;
            	stock.amount/= 100;
            	// Rise is divided by 100, so 123 becomes 1.23, which is shown with a % sign.
            	stock.rate   = (float) json.optDouble("Rise", 0)/100;
            	// Only the remainder modulo 16 is kept, so 17 becomes 1. A negative input keeps a
            	// negative remainder, which matches no status case.
            	stock.status = json.optInt("BSType")%16;
            	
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
	        convertView = LayoutInflater.from(context).inflate(R.layout.listview_plate, null);
	        item.tvID     = (TextView) convertView.findViewById(R.id.tvID);
	        item.tvCode   = (TextView) convertView.findViewById(R.id.tvCode);
	        item.tvTitle  = (TextView) convertView.findViewById(R.id.tvTitle);
	        item.tvAmount  = (TextView) convertView.findViewById(R.id.tvAmount);
	        item.tvRate   = (TextView) convertView.findViewById(R.id.tvRate);
	        item.tvStatus = (TextView) convertView.findViewById(R.id.tvStatus);
	        
	        convertView.setTag(item);
	    }
	    else{
	        item = (ItemOptional) convertView.getTag();
	    }
	    
	    // Gray is reset first because a recycled view keeps the colors of its previous row.
	    item.tvRate.setTextColor(App.Color.gray);
	    item.tvStatus.setTextColor(App.Color.gray);
	    item.tvID.setText(String.valueOf(stock.id));
	    item.tvCode.setText(stock.code);
	    item.tvTitle.setText(stock.title);
	    item.tvAmount.setText(App.num2str(stock.amount));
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
	    
	    // Widths are fractions of App.get_width(): 0.21, 0.08, 0.26, 0.21 and 0.26.
	    item.tvCode.setWidth((int)(App.get_width()*0.21));
	    item.tvStatus.setWidth((int)(App.get_width()*0.08));
	    item.tvTitle.setWidth((int)(App.get_width()*0.26));
	    item.tvAmount.setWidth((int)(App.get_width()*0.21));
	    item.tvRate.setWidth((int)(App.get_width()*0.26));
	    
	    // Only the rate text follows the sign: red above 0, green below 0, gray at 0.
	    if(stock.rate>0){
	    	item.tvRate.setTextColor(Color.RED);
	    }
	    if(stock.rate<0){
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
					   else if(title=="amount")iresult = (desc ? -1 : 1) * Float.compare(p1.amount, p2.amount);
					   else if(title=="rate")  iresult = (desc ? -1 : 1) * Float.compare(p1.rate, p2.rate);
							   
					   return  iresult;
				   }
			});
			notifyDataSetChanged();
		}
	}
	
	/**
	 * amount holds the raw Amount divided by 1000000, and rate holds the raw Rise divided by 100.
	 */
	private class Stock {
		int id;
		String code;
		String title;
		float amount;
		float rate;
		int status;
	}
	
	private class ItemOptional {
	    TextView tvID;
	    TextView tvCode;
	    TextView tvTitle;
	    TextView tvAmount;
	    TextView tvRate;
	    TextView tvStatus;
	}
}
