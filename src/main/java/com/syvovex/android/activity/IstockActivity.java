/*
 * Shows the user's watch list of stocks and keeps its prices current. refresh fetches the list
 * from the server into IstockAdapter and then chains reprice, which fetches prices for it and
 * records when that succeeded; onResume uses that time and the App.istockUpdated flag to choose
 * between reloading the list, refreshing prices, or doing nothing. Tapping a row opens
 * StockActivity, a long press offers to delete the stock, and tapping a column header sorts the
 * adapter. The activity runs as a tab inside an ActivityGroup, so slide transitions are applied to
 * getParent().
 */
package com.syvovex.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvovex.android.App;
import com.syvovex.android.R;
import com.syvovex.android.adapter.IstockAdapter;

/**
 * 自选
 */
public class IstockActivity extends Activity
{
	/**
	 * Time in milliseconds of the last successful price update; 0 means prices have never loaded,
	 * which stops onResume from calling reprice before refresh has run.
	 */
	private long UpdateTime=0;
	/**
	 * Shared by refresh and reprice; each request overwrites it.
	 */
	String url;
	private TextView tvCode, tvStatus, tvTitle, tvPrice, tvRate;
	private ImageView ivSearch;
	private IstockAdapter adapter;
	private ListView listviewIstock;

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_istock);

		ivSearch = (ImageView) findViewById(R.id.ivSearch);
		tvCode = (TextView) findViewById(R.id.tvCode);
		tvStatus = (TextView) findViewById(R.id.tvStatus);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvPrice = (TextView) findViewById(R.id.tvPrice);
		tvRate = (TextView) findViewById(R.id.tvRate);

		// The five header fractions add up to 1.0 of App.get_width(). For a width of 1080, the int
		// casts give 226, 86, 237, 226 and 302, so truncation leaves a few pixels unused.
		tvCode.setWidth((int) (App.get_width() * 0.21));
		tvStatus.setWidth((int) (App.get_width() * 0.08));
		tvTitle.setWidth((int) (App.get_width() * 0.22));
		tvPrice.setWidth((int) (App.get_width() * 0.21));
		tvRate.setWidth((int) (App.get_width() * 0.28));

		adapter = new IstockAdapter(this);
		listviewIstock = (ListView) findViewById(R.id.listviewStock);
		listviewIstock.setAdapter(adapter);
		// The id and name come from the row's own TextViews, so tvID must hold a plain integer or
		// Integer.valueOf throws.
		listviewIstock.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TextView tvstockid = (TextView) view.findViewById(R.id.tvID);
				TextView tvtitle = (TextView) view.findViewById(R.id.tvTitle);
				// The selection reaches StockActivity through App's static fields, not through
				// Intent extras.
				App.stockid = Integer.valueOf(tvstockid.getText().toString());
				App.stock = tvtitle.getText().toString();
				App.activity_stock_tab = 0;
				Intent intent = new Intent(IstockActivity.this, StockActivity.class);
				IstockActivity.this.startActivityForResult(intent, 0);
				IstockActivity.this.getParent().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			}
		});
		// Returning true consumes the long press, so the tap listener does not also open the
		// stock.
		listviewIstock.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				TextView tvstockid = (TextView) view.findViewById(R.id.tvID);
				TextView tvtitle = (TextView) view.findViewById(R.id.tvTitle);
				final int stockid = Integer.valueOf(tvstockid.getText().toString());
				final String stock = tvtitle.getText().toString();

				new AlertDialog.Builder(IstockActivity.this).setIcon(android.R.drawable.ic_menu_help)
				.setTitle("是否确定要从自选股删除 " + stock)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// The local row is removed only after the server returns a non-empty body;
						// an empty or null reply leaves the list unchanged.
						String Url = App.www + "istock.html?ac=delete&username=" + App.username + "&stockid=" + stockid;
						App.getJson(getApplicationContext(), Url, new Handler() {
							@Override
							public void handleMessage(Message msg) {
								String json = msg.getData().getString("html");
								if (json != null && json.length() > 0) {
									adapter.deleteItem(stockid);
								}
							}
						});
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();

				return true;
			}
		});

		ivSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(IstockActivity.this, SearchActivity.class);
				IstockActivity.this.startActivityForResult(intent, 0);
				IstockActivity.this.getParent().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			}
		});
		// Every sortable header goes through sort, which uses the header's text colour as its
		// ascending or descending state.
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
		tvPrice.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sort(tvPrice, "price");
			}
		});
		tvRate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sort(tvRate, "rate");
			}
		});

		// Loads the list as soon as the activity is created; onResume may load it again if
		// App.istockUpdated is set.
		refresh();
	}

	// sort
	public void sort(TextView textview, String sort) {
		// The colour acts as a three-state toggle. A cyan header sorts ascending and turns WHITE;
		// clicking WHITE sorts descending and turns 0xfffffffe; that near-white value is not equal
		// to WHITE, so the next click sorts ascending again.
		boolean desc = (textview.getCurrentTextColor() == Color.WHITE);
		tvCode.setTextColor(Color.CYAN);
		tvTitle.setTextColor(Color.CYAN);
		tvPrice.setTextColor(Color.CYAN);
		tvRate.setTextColor(Color.CYAN);
		textview.setTextColor(desc ? 0xfffffffe : Color.WHITE);
		adapter.sort(sort, desc);
	}

	@Override
	protected void onResume() {
		// A pending list change takes priority because refresh reprices anyway. Otherwise prices
		// are refreshed only while the market is open and after a first update, either when
		// App.checknet returns 2 or when more than 60000 ms have passed. For example, a return
		// after 90 s with checknet returning another value still reprices.
		if (App.istockUpdated) {
			refresh();
		} else if (App.isMarketOpening() && UpdateTime!=0 && 2 == App.checknet(getApplicationContext())) {
			reprice();
		} else if (App.isMarketOpening() && UpdateTime!=0 && System.currentTimeMillis() - UpdateTime > 60000) {
			reprice();
		}
		super.onResume();
	}

	@SuppressLint("HandlerLeak")
	protected void refresh() {
		// Asks for at most 100 entries for the current App.username.
		url = App.www + "istock.html?ac=select" + "&username=" + App.username + "&limit=100";
		App.getJson(this.getApplicationContext(), url, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String json = msg.getData().getString("html");
				if (json != null && json.length() > 0) {
					// The flag is cleared only when data actually arrives, so a failed request is
					// retried on the next onResume.
					App.istockUpdated = false;
					adapter.setData(json);
					// Chained inside the callback so the price request follows the list request
					// rather than racing it.
					reprice();
				}
			}
		});
	}

	/**
	 * Sends the price request only when adapter.url differs from the literal "0&&", appending it
	 * to App.url.
	 */
	@SuppressLint("HandlerLeak")
	protected void reprice() {
		// for stock price update
		if (!adapter.url.equals("0&&")) {
			url = App.url + "&33689&&1&&0&&" + adapter.url;
			App.getJson(this.getApplicationContext(), url, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					String json = msg.getData().getString("html");
					if (json != null && json.length() > 0) {
						adapter.setPrice(json);
						// The timestamp advances only on a non-empty reply, so failures keep the
						// 60-second condition in onResume true.
						UpdateTime = System.currentTimeMillis();
					}
				}
			});
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// Back handling is left to App.onBack, and its result decides whether the key is
			// consumed.
			return App.onBack(this);
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
