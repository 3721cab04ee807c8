/*
 * Lets the user search by keyword and pick one result, which is returned to the caller. Every edit
 * to etKeyword sends a search request through App.getJson, and the Handler passes the JSON reply
 * to SearchAdapter.setData, which rebuilds the list of code and title pairs. Tapping a row puts
 * its code and title into the launching intent as extras and finishes with RESULT_OK. The two
 * headers sort the list, and their text color stores the last sort direction.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvovex.android.App;
import com.syvovex.android.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FundActivity extends Activity {
	
    private TextView tvCode,tvTitle;
    /**
     * URL of the latest request; each handler compares its own URL against it to ignore replies
     * that arrive after a newer keyword was typed.
     */
    private String url;
    
    private SearchAdapter adapter;
    private ListView lvStock;
	private EditText etKeyword;
	private ImageView ivBack;
	
	/**
	 * Launching intent; the picked row's extras are added to it and it is returned as the result.
	 */
	Intent intent;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fund);
        
        intent = getIntent();
        tvCode = (TextView) findViewById(R.id.tvCode);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        
        // listview
        adapter = new SearchAdapter(this);
        lvStock = (ListView) findViewById(R.id.lvStock);
        lvStock.setAdapter(adapter);
        lvStock.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
            public void onItemClick(AdapterView<?> parent, View view, 
            		int position, long id) {
        		// Reads the values back from the tapped row's own TextViews, which hold exactly
        		// what getView set from the list.
        		TextView tvCode = (TextView) view.findViewById(R.id.tvCode);
        		TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        		String code = tvCode.getText().toString();
        		String title = tvTitle.getText().toString();
        		Bundle bundle = new Bundle();  
        		bundle.putString("code", code);
        		bundle.putString("title", title);
        		// "code" and "title" are the extra keys the caller receives.
        		intent.putExtras(bundle);
        		setResult(RESULT_OK,intent);
            	finish();
            	overridePendingTransition(R.anim.slide_right_in,R.anim.slide_right_out);
            }
        });
        
        etKeyword = (EditText) findViewById(R.id.etKeyword);
		etKeyword.addTextChangedListener(new TextWatcher() {
			@Override
            public void beforeTextChanged(CharSequence s, int start, 
            		int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, 
            		int before, int count) {
            }

            @SuppressLint("HandlerLeak")
			@Override
            public void afterTextChanged(Editable s) {
            	// Runs on every edit, including deletions down to an empty box, which still sends
            	// a request with an empty keyword.
            	url = App.api+"fund.html"+
					"?ac=search"+
					"&keyword=" + encode(s.toString().trim());
            	// Each request captures its own URL. Typing "60" then "600" sends two requests;
            	// when the "60" reply lands, url already ends in 600, so that reply is ignored.
            	// The check compares text, so retyping a keyword lets a pending reply for it match
            	// again.
            	final String sent = url;
        		Handler handler = new Handler() {
        			@Override
        			public void handleMessage(Message msg) {
        				Bundle data = msg.getData();
        				String html = data.getString("html");
        		        // a reply for an earlier keyword is dropped
        		        if (html != null && html.length() > 0 && sent.equals(url)) {
        		        	adapter.setData(html);
        				}
        			}
        		};
        		// No request is cancelled; every edit's reply arrives and is filtered by the check
        		// above.
        		App.getJson(getApplicationContext(), url, handler);
            }
        });
		
        ivBack = (ImageView) findViewById(R.id.ivBack);
        ivBack.setOnClickListener(new View.OnClickListener() {
 
            @Override
            public void onClick(View v) {
            	finish();
                overridePendingTransition(R.anim.slide_right_in,R.anim.slide_right_out);
            }
        });
        
        tvCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	sort(tvCode, "code");
            }
        });
        
        tvTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	sort(tvTitle, "title");
            }
        });
 
    }
    
    /* URL-encode a query parameter value */
    private static String encode(String value) {
    	// "a b" encodes to "a+b" and "&" to "%26", so a keyword cannot add query parameters.
    	try {
    		return URLEncoder.encode(value, "UTF-8");
    	} catch (UnsupportedEncodingException e) {
    		return value;
    	}
    }
    
    /* Sort the list */
    public void sort(TextView textView, String title) {
    	// WHITE on the clicked header means ascending was applied last, so b becomes true and this
    	// click sorts descending. The non-WHITE color written below makes the following click
    	// ascend again.
    	boolean b = textView.getCurrentTextColor() == Color.WHITE;
    	// Both headers are reset to cyan, so clicking the other column always starts ascending.
    	tvCode.setTextColor(Color.CYAN);
    	tvTitle.setTextColor(Color.CYAN);
    	textView.setTextColor(b ? 0xfffffffe : Color.WHITE);
    	adapter.sort(title, b);
    }
    
    /* Listen for keyback */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        if ((keyCode == KeyEvent.KEYCODE_BACK) &&
                (event.getAction() == KeyEvent.ACTION_DOWN)) {
        	finish();
        	overridePendingTransition(R.anim.slide_right_in,R.anim.slide_right_out);
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /* Search Adapter */
    public class SearchAdapter extends BaseAdapter {
    	
        /**
         * One search hit: the code and title strings exactly as trimmed from the reply.
         */
        private class StockItem {
            String code;
            String title;
        }
        
        private class ViewHolder {
        	TextView tvCode;
        	TextView tvTitle;
        }
    	
        private Context context;
        private ArrayList<StockItem> list;
        
        public SearchAdapter(Context context) {
            this.context = context;
            list = new ArrayList<StockItem>();   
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
            // The position doubles as the id, so ids follow the current sort order.
            return position;
        }
        
        /* delete item from the list */
        public void deleteItem(int position){
        	// Throws IndexOutOfBoundsException for a position outside 0..getCount()-1.
        	list.remove(position);
			notifyDataSetChanged();
        }
                 
        /**
         * Expects {"result": [{"code": ..., "title": ...}, ...]}; optString turns a missing field
         * into an empty string.
         */
        public void setData(String json) {
    		try {
    			JSONObject jsonObj = new JSONObject(json);
    			// getJSONArray throws when "result" is absent or not an array. That happens before
    			// clear(), so the previous hits stay on screen.
    			JSONArray jsonArray = jsonObj.getJSONArray("result");
    			list.clear();
    			for (int i=0; i<jsonArray.length(); i++) {
					StockItem stock = new StockItem();
    				JSONObject info = jsonArray.optJSONObject(i);
    				stock.code = info.optString("code").trim();
    				stock.title = info.optString("title").trim();
        			list.add(stock);
    			}
    		} catch (JSONException e) {}
    		// Runs both on success and after a JSONException, so the view always matches the list.
    		notifyDataSetChanged();
        }

        @SuppressLint("InflateParams")
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	StockItem stock = (StockItem) getItem(position);
        	// This fresh holder is filled only when a row is inflated; recycled rows use the one
        	// stored in their tag.
        	ViewHolder item = new ViewHolder();
            if(convertView == null){ 
                convertView = LayoutInflater.from(context).inflate(R.layout.listview_fund, null);   
                item.tvCode = (TextView) convertView.findViewById(R.id.tvCode);
                item.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
                convertView.setTag(item);  
            } else {  
                item = (ViewHolder) convertView.getTag();
            }
            item.tvCode.setText(stock.code);
            item.tvTitle.setText(stock.title);
            return convertView;
        }
        
        /* Sort */
        public void sort(final String title, final boolean desc) {
        	if (!list.isEmpty()) {
	            Collections.sort(list, new Comparator<StockItem>() {
	                public int compare(StockItem first, StockItem second) {
	                    // Codes and titles compare as strings, so "000001" sorts before "600000",
	                    // and desc flips the sign. An unknown key returns 0 for every pair, and
	                    // the stable Collections.sort keeps the current order.
	                    return 
	                    	title=="code"?(desc?-1:1)*first.code.compareTo(second.code):
	                    	title=="title"?(desc?-1:1)*first.title.compareTo(second.title):0;
	                }
	            });
	            notifyDataSetChanged();
        	}
        }
        
    }

}
