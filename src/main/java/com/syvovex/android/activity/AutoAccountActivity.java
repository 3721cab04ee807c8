/*
 * Shows the trading figures of the account in App.autouser. onCreate binds the text views, stores
 * the application context, and calls refresh(). refresh() requests that user's record and fills
 * the views from the first element of "result". The back arrow and the hardware back key both
 * finish with the same right-slide animation.
 */
package com.syvovex.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvovex.android.App;
import com.syvovex.android.R;

import org.json.JSONObject;

/**
 * Shows the summary of account App.autouser.
 */
public class AutoAccountActivity extends Activity {

    /**
     * Static and assigned in onCreate before refresh(), which passes it to App.getJson.
     */
    static Context context;
    TextView tvRaise;
    TextView tvValue;
    TextView tvRealname;
    TextView tvCompany;
    TextView tvAsset;
    TextView tvTurnover;
    TextView tvHolds;
    TextView tvPosition;
    TextView tvPolicy;
    TextView tvLimit;
    TextView tvYears;
    private ImageView ivBack;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_account);
        
        tvRaise = (TextView) findViewById(R.id.tvRaise);
        tvValue = (TextView) findViewById(R.id.tvValue);
        tvRealname = (TextView) findViewById(R.id.tvRealname);
        tvCompany = (TextView) findViewById(R.id.tvCompany);
        tvAsset = (TextView) findViewById(R.id.tvAsset);
        tvTurnover = (TextView) findViewById(R.id.tvTurnover);
        tvHolds = (TextView) findViewById(R.id.tvHolds);
        tvPosition = (TextView) findViewById(R.id.tvPosition);
        tvPolicy = (TextView) findViewById(R.id.tvPolicy);
        tvLimit = (TextView) findViewById(R.id.tvLimit);
        
        context = getApplicationContext();
        refresh();

    	ivBack = (ImageView) findViewById(R.id.ivBack);
    	ivBack.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			finish();
    			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
    		}
        });
	}

	@SuppressLint("HandlerLeak")
	public void refresh() {
		// Queries the users action, branch 0, for a single record whose userid is App.autouser.
		String url = App.api + "trader.html?ac=users&branch=0&limit=1&userid=" + App.autouser;
		App.getJson(context, url, new Handler() {
			@Override
			public void handleMessage(Message message) {
				super.handleMessage(message);
				String html = message.getData().getString("html");
				if (html != null && html.length() > 0) {
					try {
						// A missing "result" array or first element throws here, and the empty
						// catch leaves every view as the layout defines it.
						JSONObject json = new JSONObject(html).optJSONArray("result").optJSONObject(0);
						// All figures arrive as strings. If any is missing or not numeric, the
						// throw skips all the setText calls below, because parsing finishes before
						// any view is touched.
						Double raise = Double.valueOf(json.optString("raise"));
						Double value = Double.valueOf(json.optString("value"));
						String company = json.optString("company");
						String realname = json.optString("realname");
						Double asset = Double.valueOf(json.optString("asset"));
						Double turnover = Double.valueOf(json.optString("turnover"));
						int holds = Integer.valueOf(json.optString("holds"));
						Double position = Double.valueOf(json.optString("position"));
						
						// Positive changes get an explicit plus sign. For example, 2.5 shows "+"
						// then App.num2str(2.5) then "%"; negatives keep their own minus, and zero
						// gets no sign.
						tvRaise.setText((raise > 0 ? "+" : "") + App.num2str(raise) + "%");
						tvValue.setText(App.num2str(value, 4));
						tvRealname.setText(App.auto_guest ? "×××" : realname);
						// In guest mode the name and company are masked. Otherwise the company
						// shows at most four characters: a six-character name is cut to four, and
						// a three-character one shows whole.
						tvCompany.setText(App.auto_guest ? "×××" : company.substring(0, Math.min(4, company.length())));
						tvAsset.setText(App.num2str(asset));
						tvTurnover.setText(App.num2str(turnover));
						tvHolds.setText(String.valueOf(holds));
						tvPosition.setText(App.num2str(position) + "%");
						
						// Values above 1 turn red and below 1 green. A value of exactly 1, like a
						// raise of exactly 0, keeps the layout's default colour.
						if (value > 1) {
							tvValue.setTextColor(Color.RED);
						}
						if (value < 1) {
							tvValue.setTextColor(App.Color.green);
						}
						if (raise > 0) {
							tvRaise.setTextColor(Color.RED);
						}
						if (raise < 0) {
							tvRaise.setTextColor(App.Color.green);
						}
					} catch (Exception e) {}
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finishes only on the key-down event, using the back arrow's animation. The event is
		// still passed on to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				finish();
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

}
