/*
 * Displays the auto-trader's current holdings under five sortable header columns. onCreate binds
 * the views and sets the header widths. It attaches a row click that copies the row's stock id and
 * title into App and opens StockActivity, then calls refresh. refresh either shows the overdue
 * panel or fetches JSON through App.getJson and passes it to HoldAdapter.setData before attaching
 * the adapter. Header clicks go through sort, which keeps the direction in the clicked header's
 * text colour.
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
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syvovex.android.App;
import com.syvovex.android.R;
import com.syvovex.android.adapter.HoldAdapter;

/**
 * Shows the auto-trader's holdings through HoldAdapter, or only the overdue panel when
 * App.auto_guest_overdue is set.
 */
public class AutoHoldActivity extends Activity {
	/**
	 * Only context is static; the views and adapter belong to the instance, which is why refresh
	 * here is an instance method.
	 */
	static Context context;
	LinearLayout llOverdue, llHeader, llHold;
	TextView tvName, tvPrice, tvNumber, tvProfit, tvRate;
	ListView listviewHold;
	HoldAdapter adapter;
	ImageView ivBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auto_hold);
		
		llOverdue = (LinearLayout) findViewById(R.id.llOverdue);
		llHeader = (LinearLayout) findViewById(R.id.llHeader);
		llHold = (LinearLayout) findViewById(R.id.llHold);
		tvName = (TextView) findViewById(R.id.tvName);
		tvPrice = (TextView) findViewById(R.id.tvPrice);
		tvNumber = (TextView) findViewById(R.id.tvNumber);
		tvProfit = (TextView) findViewById(R.id.tvProfit);
		tvRate = (TextView) findViewById(R.id.tvRate);
		// The fractions 0.19 + 0.18 + 0.17 + 0.24 + 0.22 sum to 1.00 of App.get_width(); at 1080
		// px the profit column gets (int)259.2 = 259.
		tvName.setWidth((int) (App.get_width() * 0.19));
		tvPrice.setWidth((int) (App.get_width() * 0.18));
		tvNumber.setWidth((int) (App.get_width() * 0.17));
		tvProfit.setWidth((int) (App.get_width() * 0.24));
		tvRate.setWidth((int) (App.get_width() * 0.22));
		adapter = new HoldAdapter(this);
		listviewHold = (ListView) findViewById(R.id.listviewHold);
		listviewHold.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The id and title are read from the row's tvID and tvTitle, so HoldAdapter's row
				// layout has to supply both, and Integer.valueOf needs tvID to hold an integer.
				TextView itemID = (TextView)view.findViewById(R.id.tvID);
				TextView itemTitle = (TextView)view.findViewById(R.id.tvTitle);
				App.stockid = Integer.valueOf(itemID.getText().toString());
				App.stock = itemTitle.getText().toString();
				App.activity_stock_tab = 0;
				Intent toStock = new Intent(AutoHoldActivity.this,StockActivity.class);
				startActivityForResult(toStock,0);
				overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			}
		});
		
		// Set before refresh, which hands it to App.getJson.
		context = getApplicationContext();
		refresh();
		
		ivBack = (ImageView)findViewById(R.id.ivBack);
		ivBack.setOnClickListener(new OnClickListener(){
			public void onClick(View currentView){
				finish();
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
		});
		
		tvName.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				sort(tvName, "title");
			}
		});
		tvNumber.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				sort(tvNumber, "number");
			}
		});
		tvPrice.setOnClickListener(new OnClickListener() {
			public void onClick(View v){
				sort(tvPrice, "price");
			}
		});
		tvProfit.setOnClickListener(new OnClickListener() {
			public void onClick(View v){
				sort(tvProfit, "profit");
			}
		});
		tvRate.setOnClickListener(new OnClickListener() {
			public void onClick(View v){
				sort(tvRate, "rate");
			}
		});
	}

	/**
	 * All five headers go cyan first, so only the clicked one keeps a state. A white header passes
	 * order true and turns near-white; any other colour passes false and turns white. The key
	 * string picks the column inside HoldAdapter.sort.
	 */
	public void sort(TextView textview, String title){
		// white header = ascending; near-white (0xFFFFFFFE) marks descending, so a second click toggles
		boolean order = (textview.getCurrentTextColor() == Color.WHITE);
		tvName.setTextColor(Color.CYAN);
		tvNumber.setTextColor(Color.CYAN);
		tvPrice.setTextColor(Color.CYAN);
		tvProfit.setTextColor(Color.CYAN);
		tvRate.setTextColor(Color.CYAN);
		textview.setTextColor(order ? 0xFFFFFFFE : Color.WHITE);
		adapter.sort(title, order);
	}
	
	/**
	 * The request goes to App.out with manid set to App.autouser and branchid 0. The reply arrives
	 * on the Handler as the "html" string in the message data; a null or empty reply changes
	 * nothing, and exceptions from setData or setAdapter are caught inside the handler.
	 */
	@SuppressLint("HandlerLeak")
	public void refresh() {
		if(App.auto_guest_overdue){
			llOverdue.setVisibility(LinearLayout.VISIBLE);
			llHeader.setVisibility(LinearLayout.GONE);
			llHold.setVisibility(LinearLayout.GONE);
		}else{
			llOverdue.setVisibility(LinearLayout.GONE);
			llHeader.setVisibility(LinearLayout.VISIBLE);
			llHold.setVisibility(LinearLayout.VISIBLE);
			String load_url = App.out+"type=50000007&manid="+App.autouser+"&branchid=0";
			App.getJson(context, load_url, new Handler(){
				public void handleMessage(Message message){
					String html = message.getData().getString("html");
					if(html != null && html.length() > 0){
						try{
							adapter.setData(html);
							listviewHold.setAdapter(adapter);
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
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
			finish();
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
		}
		return super.onKeyDown(keyCode, event);
	}
}
