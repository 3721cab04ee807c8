/*
 * Shows the stocks of one plate under tappable column headers. The list is fetched once at
 * creation and handed to PlateAdapter as JSON text, and tapping a header re-sorts the adapter by
 * that column. Tapping a row opens PlateStockActivity for that stock.
 */
package com.syvovex.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvovex.android.App;
import com.syvovex.android.R;
import com.syvovex.android.adapter.PlateAdapter;

public class PlateActivity extends Activity {
	
	Intent intent;
	private TextView tvCode, tvStatus, tvTitle, tvAmount, tvRate; 
	
	private ListView listviewStock;
	private PlateAdapter adapter;
	
	@SuppressLint("HandlerLeak") 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plate);
		
		intent = getIntent();
		
		tvCode = (TextView)findViewById(R.id.tvCode);
		tvStatus = (TextView)findViewById(R.id.tvStatus);
		tvTitle = (TextView)findViewById(R.id.tvTitle);
		tvAmount = (TextView)findViewById(R.id.tvAmount);
		tvRate = (TextView)findViewById(R.id.tvRate);
		
		// Each header gets a fixed share of App.get_width(), cut down to whole pixels; for a width
		// of 1080 the code column gets 226 (1080 * 0.21 = 226.8).
		tvCode.setWidth((int)(App.get_width() * 0.21));
		tvStatus.setWidth((int)(App.get_width() * 0.08));
		tvTitle.setWidth((int)(App.get_width() * 0.26));
		tvAmount.setWidth((int)(App.get_width() * 0.21));
		tvRate.setWidth((int)(App.get_width() * 0.26));
		
		adapter = new PlateAdapter(this);
		listviewStock = (ListView)findViewById(R.id.listviewStock);
		listviewStock.setAdapter(adapter);
		
		listviewStock.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
			@Override 
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The id and title are read back from the row's own views, so each row layout must
				// contain a tvID holding a decimal integer, or Integer.valueOf throws.
				TextView tvID = (TextView)view.findViewById(R.id.tvID);
				TextView tvTitle = (TextView)view.findViewById(R.id.tvTitle);
				
				int stockid = Integer.valueOf(tvID.getText().toString());
				String title = tvTitle.getText().toString();
				
				Bundle bundle = new Bundle();
				bundle.putInt("stockid", stockid);
				bundle.putString("title", title);
				
				// Reuses the intent that started this activity, pointed at PlateStockActivity and
				// carrying the new extras.
				intent.setClass(PlateActivity.this, PlateStockActivity.class);
				intent.putExtras(bundle);
				PlateActivity.this.startActivityForResult(intent, 0);
				// Assumes this activity is nested two levels inside parent activities; the
				// transition is applied on the outermost one.
				getParent().getParent().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			} 
		}); 
		
		refresh();
		
		tvCode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sort(tvCode, "code");
			}
		});
		
		tvTitle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sort(tvTitle, "title");
			}
		});
		
		tvAmount.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sort(tvAmount, "amount");
			}
		});
		
		tvRate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sort(tvRate, "rate");
			}
		});
	}
	
	@SuppressLint("HandlerLeak") 
	public void refresh() {
		// The request parameters are fixed, so every refresh asks for the same list.
		String url = App.url +"&34305&&3&&0&&50&&";
		App.getJson(url, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				String json = msg.getData().getString("html");
				// A missing or empty reply leaves the adapter's current data unchanged.
				if(null != json && json.length() > 0) {
					adapter.setData(json);
				}
			}
		});
	}
	
	public void sort(TextView textview, String title) {
		// flag is true only when this column is pure white, that is, it was the last one tapped
		// and is in its first direction. Traced: the first tap on a cyan header gives flag false,
		// sets it white and calls adapter.sort(title, false); the second tap finds white, so flag
		// is true and the header turns near-white; the third tap finds near-white, so flag is
		// false again.
		boolean flag = textview.getCurrentTextColor() == Color.WHITE;
		
		// tvStatus is not reset here and has no click handler, so it is never a sort column.
		tvCode.setTextColor(Color.CYAN);
		tvTitle.setTextColor(Color.CYAN);
		tvAmount.setTextColor(Color.CYAN);
		tvRate.setTextColor(Color.CYAN);
		
		// near-white marks the column sorted in the other direction
		textview.setTextColor(flag ? 0xfffffffe : Color.WHITE);
		adapter.sort(title, flag);
	}
}
