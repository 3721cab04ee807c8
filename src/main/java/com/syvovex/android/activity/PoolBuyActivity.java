/*
 * Lists a buy-side stock pool that only VIP users get; for everyone else llRight is shown in place
 * of the llTitle header and nothing is fetched. Rows are drawn by PoolAdapter in mode 1, and
 * header taps sort them with the same colour-as-state toggle used on the plate screen. Row taps
 * and the phone icon start activities and play the slide transition on the grandparent activity,
 * so this screen must be hosted two levels deep.
 */
package com.syvovex.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.syvovex.android.adapter.PoolAdapter;

public class PoolBuyActivity extends Activity {
	
	private ListView listviewStock;
	private PoolAdapter adapter;
	private TextView tvCode;
	private TextView tvTitle;
	private TextView tvPrice;
	private TextView tvRate;
	/**
	 * tvStatus is only sized; it has no click listener and is not part of the header colour reset.
	 */
	private TextView tvStatus;

	private ImageView ivPhone;
	private LinearLayout llTitle;
	private LinearLayout llRight;

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pool);
		
		tvCode = (TextView) findViewById(R.id.tvCode);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvPrice = (TextView) findViewById(R.id.tvPrice);
		tvRate = (TextView) findViewById(R.id.tvRate);
		tvStatus = (TextView) findViewById(R.id.tvStatus);
		
		// The five fractions add up to 1.00 of App.get_width().
		tvCode.setWidth((int) (App.get_width() * 0.21));
		tvStatus.setWidth((int) (App.get_width() * 0.08));
		tvTitle.setWidth((int) (App.get_width() * 0.22));
		tvPrice.setWidth((int) (App.get_width() * 0.21));
		tvRate.setWidth((int) (App.get_width() * 0.28));
		
		ivPhone = (ImageView) findViewById(R.id.ivPhone);
		ivPhone.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// ACTION_DIAL only opens the dialer with App.tel filled in; the user still places
				// the call.
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + App.tel));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);   
				startActivity(intent);
				
				// getParent() returns null for a top-level activity, so this call needs two levels
				// of hosting activities.
				PoolBuyActivity.this.getParent().getParent().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			}
		});
		
		adapter = new PoolAdapter(this);
		listviewStock = (ListView) findViewById(R.id.listviewStock);
		listviewStock.setAdapter(adapter);
		listviewStock.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				TextView tv = (TextView) v.findViewById(R.id.tvID);
				TextView tv1 = (TextView) v.findViewById(R.id.tvTitle);
				// The selection goes through static App fields, which must be set before
				// StockActivity is launched.
				App.stockid = Integer.valueOf(tv.getText().toString());
				App.stock = tv1.getText().toString();
				App.activity_stock_tab = 0;
				
				Intent intent = new Intent(PoolBuyActivity.this, StockActivity.class);
				startActivityForResult(intent, 0);
				PoolBuyActivity.this.getParent().getParent().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			}
		});
		
		llRight = (LinearLayout) findViewById(R.id.llRight);
		llTitle = (LinearLayout) findViewById(R.id.llTitle);
		// Non-VIP users get no request and so no rows.
		if (App.vip) {
			refresh();
		}else{
			llRight.setVisibility(LinearLayout.VISIBLE);
			llTitle.setVisibility(LinearLayout.GONE);
		}
		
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
		// Checked again because refresh is public and can be called outside onCreate.
		if (App.vip) {
			String url = App.url + "&34144&&100&&0&&100&&";
			App.getJson(url, new Handler() {
				public void handleMessage(Message msg) {
					super.handleMessage(msg);

					String html = msg.getData().getString("html");
					if (html != null && html.length() > 0) {
						// Passes mode 1 to the shared PoolAdapter, where PoolSellActivity passes
						// 2.
						adapter.setData(html, 1);
					}
				}
			});
		}
	}

	public void sort(TextView tv, String style){
		boolean desc;
		// WHITE marks an ascending last sort, so this tap sorts descending; the near-white
		// 0xfffffffe then marks descending for the next tap.
		if (tv.getCurrentTextColor()==Color.WHITE){
			desc=true;
		}else{
			desc=false;
		}
		
		// Resetting the four sortable headers to CYAN makes a newly tapped column start ascending.
		tvCode.setTextColor(Color.CYAN);
		tvTitle.setTextColor(Color.CYAN);
		tvPrice.setTextColor(Color.CYAN);
		tvRate.setTextColor(Color.CYAN);
		tv.setTextColor(desc?0xfffffffe:Color.WHITE);
		
		adapter.sort(style, desc);
	}		
	
}
