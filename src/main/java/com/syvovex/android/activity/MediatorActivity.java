/*
 * Lists traders loaded as JSON, lets the user sort them by column header, and returns the tapped
 * trader's user id to the caller. onCreate sizes the headers, builds the adapter and chooses a
 * request. When App.manager is 0, it first fetches agent records, joins their autoid values and
 * requests traders for those users; otherwise it requests traders directly. Both paths end in
 * autoHandler, which loads the adapter and only then attaches it and the row listener to the list.
 * A row tap stores the id in App.autouser, sets RESULT_OK with the launching intent and finishes.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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

public class MediatorActivity extends Activity {
	
	String url;
	Intent intent;
	private ListView listviewMediator;
	private MediatorAdapter adapter;
	private TextView tvRealname, tvAsset, tvPosition, tvValue, tvRaise, tvYears;
	
	@Override
	@SuppressLint("HandlerLeak")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mediator);
		// The launching intent is kept so the row listener can hand it back through setResult.
		intent = this.getIntent();
		
		tvRealname = (TextView) findViewById(R.id.tvRealname);
		tvAsset = (TextView) findViewById(R.id.tvAsset);
		tvPosition = (TextView) findViewById(R.id.tvPosition);
		tvValue = (TextView) findViewById(R.id.tvValue);
		tvRaise = (TextView) findViewById(R.id.tvRaise);
		tvYears = (TextView) findViewById(R.id.tvYears);
		// The six fractions add up to 1.0 (0.2+0.145+0.16+0.17+0.145+0.18), and getView repeats
		// them so the row cells line up under the headers.
		tvRealname.setWidth((int)(App.get_width() * 0.2));
		tvAsset.setWidth((int)(App.get_width() * 0.145));
		tvPosition.setWidth((int)(App.get_width() * 0.16));
		tvValue.setWidth((int)(App.get_width() * 0.17));
		tvRaise.setWidth((int)(App.get_width() * 0.145));
		tvYears.setWidth((int)(App.get_width() * 0.18));

		listviewMediator = (ListView) findViewById(R.id.lvMediator);
 		// The adapter is not attached here; autoHandler attaches it after the first non-empty
 		// response.
 		adapter = new MediatorAdapter(this);
 		if (App.manager == 0){
 			url = App.api + "fund.html?ac=angent&username=" + App.username;
 			App.getJson(getApplicationContext(), url, new Handler() {
 				@Override
 				public void handleMessage(Message msg) {
 					String html = msg.getData().getString("html");
 					if (html != null && html.length() > 0)
 						try {
 							// Each id gets a leading comma, so autoid values 12 and 34 give
 							// ",12,34", and an empty array leaves it "". If "result" is missing,
 							// optJSONArray returns null and the resulting exception is caught, so
 							// no second request is made and the list stays empty.
 							String user = "";
 							JSONArray array = new JSONObject(html).optJSONArray("result");
 							for (int i = 0; i < array.length(); i++) {
 								JSONObject json = array.optJSONObject(i);
 								user += "," + json.optString("autoid").trim();
 							}
 							url = App.api + "trader.html?ac=users&branch=0&limit=50&user=" + user;
 							// The second request reuses autoHandler, the same handler that the
 							// manager branch passes directly.
 							App.getJson(getApplicationContext(), url, autoHandler);
 						} catch (Exception e) {
 						}
 				}
 			});
 		} else
 			App.getJson(App.api + "trader.html?ac=users&branch=0&limit=50", autoHandler);
 		
 		ImageView ivBack = (ImageView) findViewById(R.id.ivBack);
 		ivBack.setOnClickListener(new OnClickListener() {
 			@Override
 			public void onClick(View v) {
 				// Finishing with a slide-right transition matches the back key handling in
 				// onKeyDown.
 				finish();
 				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
 			}
		});

		tvRealname.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sort(tvRealname, "realname");
			}
		});
		tvAsset.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sort(tvAsset, "asset");
			}
		});
		tvPosition.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sort(tvPosition, "position");
			}
		});
		tvValue.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sort(tvValue, "value");
			}
		});
		tvRaise.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sort(tvRaise, "raise");
			}
		});
		tvYears.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sort(tvYears, "years");
			}
		});
	}

	/**
	 * The field is initialised while the activity is constructed on the main thread, so this
	 * handler runs its messages on the UI thread. A null or empty response changes nothing.
	 */
	final Handler autoHandler = new Handler() {
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String html = msg.getData().getString("html");
			if (html != null && html.length() > 0)
				try {
					adapter.setData(html);
					// Every successful response sets the adapter again and replaces the row
					// listener.
					listviewMediator.setAdapter(adapter);
					listviewMediator.setOnItemClickListener(new OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							TextView tv = (TextView) view.findViewById(R.id.tvUserID);
							// The id comes from the row's hidden tvUserID text, which getView
							// fills from Trader.userid.
							App.autouser = tv.getText().toString();
							MediatorActivity.this.setResult(Activity.RESULT_OK, intent);
							finish();
							overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
						}
					});
				} catch (Exception e) {
				}
		}
	};
	
	// The header's text colour doubles as the sort direction flag: white sorts descending next
	public void sort(TextView tv, String column) {
		// The same colour flag is used here: a cyan header sorts ascending and turns white, a
		// white one sorts descending and becomes 0xfffffffe, and the other five headers are reset
		// to cyan.
		boolean order = (tv.getCurrentTextColor() == Color.WHITE);
		tvRealname.setTextColor(Color.CYAN);
		tvAsset.setTextColor(Color.CYAN);
		tvPosition.setTextColor(Color.CYAN);
		tvValue.setTextColor(Color.CYAN);
		tvRaise.setTextColor(Color.CYAN);
		tvYears.setTextColor(Color.CYAN);
		tv.setTextColor(order ? 0xfffffffe : Color.WHITE);
		adapter.sort(column, order);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The event is still passed to super after finishing.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
		}
		return super.onKeyDown(keyCode, event);
	}

	public class MediatorAdapter extends BaseAdapter {
		private Context context;
		private ArrayList<Trader> list;

		public MediatorAdapter(Context context) {
			this.context = context;
			list = new ArrayList<Trader>();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Trader getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void setData(String html) {
			try {
				// getJSONArray throws before list.clear() when the text is malformed or has no
				// "result" array, so the previous rows stay.
				JSONArray array = new JSONObject(html).getJSONArray("result");
				list.clear();
				for (int i = 0; i < array.length(); i++) {
					JSONObject json = array.optJSONObject(i);
					Trader temp = new Trader();
					temp.userid = json.optString("userid").trim();
					temp.realname = json.optString("realname").trim();
					// Asset is scaled down by 10000, so 1234567 becomes 123.4567. An empty or
					// missing number reads as 0.
					temp.asset = (float) json.optDouble("asset", 0) / 10000;
					temp.position = (float) json.optDouble("position", 0);
					temp.value = (float) json.optDouble("value", 0);
					temp.raise = (float) json.optDouble("raise", 0);
					temp.years = (float) json.optDouble("years", 0);
					list.add(temp);
				}
			} catch (JSONException e) {
			}
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Trader temp = getItem(position);
			// A recycled view brings back its tagged holder, so the new holder is only used when a
			// row is first inflated.
			Item item = new Item();
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.listview_mediator, null);
				item.tvUserID = (TextView) convertView.findViewById(R.id.tvUserID);
				item.tvRealname = (TextView) convertView.findViewById(R.id.tvRealname);
				item.tvAsset = (TextView) convertView.findViewById(R.id.tvAsset);
				item.tvPosition = (TextView) convertView.findViewById(R.id.tvPosition);
				item.tvValue = (TextView) convertView.findViewById(R.id.tvValue);
				item.tvRaise = (TextView) convertView.findViewById(R.id.tvRaise);
				item.tvYears = (TextView) convertView.findViewById(R.id.tvYears);
				convertView.setTag(item);
			} else {
				item = (Item) convertView.getTag();
			}
			// All six columns are reset to gray because recycled rows keep their previous colours.
			item.tvRealname.setTextColor(App.Color.gray);
			item.tvAsset.setTextColor(App.Color.gray);
			item.tvPosition.setTextColor(App.Color.gray);
			item.tvValue.setTextColor(App.Color.gray);
			item.tvRaise.setTextColor(App.Color.gray);
			item.tvYears.setTextColor(App.Color.gray);
			item.tvUserID.setText(temp.userid);
			// Names longer than five characters are cut to their first five ("abcdefg" shows as
			// "abcde"); shorter names are shown whole.
			item.tvRealname.setText(temp.realname.substring(0, temp.realname.length() > 5 ? 5 : temp.realname.length()));
			// num2str gets 1 decimal place for asset, position and years, 4 for value, and its own
			// default for raise.
			item.tvAsset.setText(App.num2str(temp.asset, 1));
			item.tvPosition.setText(App.num2str(temp.position, 1) + "%");
			item.tvValue.setText(App.num2str(temp.value, 4));
			item.tvYears.setText(App.num2str(temp.years, 1) + "%");
			// Only a strictly positive raise gets a plus sign; zero keeps the gray colour set
			// above.
			item.tvRaise.setText((temp.raise > 0 ? "+" : "") + App.num2str(temp.raise));
			item.tvRealname.setWidth((int)(App.get_width() * 0.2));
			item.tvAsset.setWidth((int)(App.get_width() * 0.145));
			item.tvPosition.setWidth((int)(App.get_width() * 0.16));
			item.tvValue.setWidth((int)(App.get_width() * 0.17));
			item.tvRaise.setWidth((int)(App.get_width() * 0.145));
			item.tvYears.setWidth((int)(App.get_width() * 0.18));
			if (temp.raise > 0)
				item.tvRaise.setTextColor(Color.RED);
			else if (temp.raise < 0)
				item.tvRaise.setTextColor(App.Color.green);
			// value is compared against 1: above it, value and years turn red, below it they turn
			// green, and exactly 1 stays gray. The years colour follows value, not years.
			if (temp.value > 1) {
				item.tvValue.setTextColor(Color.RED);
				item.tvYears.setTextColor(Color.RED);
			}
			if (temp.value < 1) {
				item.tvValue.setTextColor(App.Color.green);
				item.tvYears.setTextColor(App.Color.green);
			}
			return convertView;
		}

		private class Trader {
			String userid;
			String realname;
			float asset;
			float position, value, years, raise;
		}

		private class Item {
			TextView tvUserID;
			TextView tvRealname;
			TextView tvAsset;
			TextView tvPosition;
			TextView tvValue;
			TextView tvRaise;
			TextView tvYears;
		}

		public void sort(final String column, final boolean order) {
			// An empty list returns without notifying the adapter.
			if (list.isEmpty())
				return;
			Collections.sort(list, new Comparator<Trader>() {
				@Override
				public int compare(Trader left, Trader right) {
					// order true swaps the arguments to sort descending. The name compares with
					// case-sensitive String.compareTo and the numbers with Float.compare. An
					// unmatched column returns 0, which leaves the stable sort's order unchanged.
					return column == "realname" ? (order ? right.realname.compareTo(left.realname) : left.realname.compareTo(right.realname))
							: column == "asset" ? (order ? Float.compare(right.asset, left.asset) : Float.compare(left.asset, right.asset))
									: column == "position" ? (order ? Float.compare(right.position, left.position) : Float.compare(left.position, right.position))
											: column == "value" ? (order ? Float.compare(right.value, left.value) : Float.compare(left.value, right.value))
													: column == "raise" ? (order ? Float.compare(right.raise, left.raise) : Float.compare(left.raise, right.raise))
															: column == "years" ? (order ? Float.compare(right.years, left.years) : Float.compare(left.years, right.years)) : 0;
				}
			});
			notifyDataSetChanged();
		}
	}

}
