/*
 * Entry screen for the automatic account linked to App.username. onCreate asks for the user's
 * agent record. An empty result shows an intro with a button to MobileActivity. Otherwise the code
 * stores the account id and guest flags in App's static fields, may show a list button, and calls
 * refresh(), which loads the value, rate and change figures for App.autouser. Four tab views, the
 * user icon and the total area open child activities for a result; a RESULT_OK clears the guest
 * flags and reloads. Transition animations are applied through getParent(), so the screen relies
 * on being embedded in a parent activity.
 */
package com.syvovex.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.syvovex.android.App;
import com.syvovex.android.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class AutoActivity extends Activity {

    /**
     * Used by refresh(); onCreate declares a local variable of the same name for its own request.
     */
    String url;
    LinearLayout llIntro;
    LinearLayout llContent;
    ImageView ivUser;
    private ImageView ivShare;
    ImageView ivList;
    RelativeLayout rlTotal;
    TextView tvYears;
    TextView tvValue;
    TextView tvRate; 
    TextView tvChange;
    ImageView ivConnect;
    TextView tvAccount;
    TextView tvHolding;
    TextView tvTrading;
    TextView tvHistory;
    TableLayout tlTotal;
    TextView tvWebsite;

    @SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto);

        ivShare = (ImageView) findViewById(R.id.ivShare);
        ivUser = (ImageView) findViewById(R.id.ivUser);
        ivList = (ImageView) findViewById(R.id.ivList);
        llIntro = (LinearLayout) findViewById(R.id.llIntro);
        llContent = (LinearLayout) findViewById(R.id.llContent);
        tvYears = (TextView) findViewById(R.id.tvYears);
        tvValue = (TextView) findViewById(R.id.tvValue);
        tvRate = (TextView) findViewById(R.id.tvRate);
        tvChange = (TextView) findViewById(R.id.tvChange);
        ivConnect = (ImageView) findViewById(R.id.ivConnect);
        tvAccount = (TextView) findViewById(R.id.tvAccount);
        tvHolding = (TextView) findViewById(R.id.tvHolding);
        tvTrading = (TextView) findViewById(R.id.tvTrading);
        tvHistory = (TextView) findViewById(R.id.tvHistory);

        // Splits the screen width evenly across the four tabs. For example, a width of 1080 gives
        // each tab 270.
        tvAccount.setWidth(App.width / 4);
        tvHolding.setWidth(App.width / 4);
        tvTrading.setWidth(App.width / 4);
        tvHistory.setWidth(App.width / 4);
        
        // The action name "angent" is passed exactly as written.
        String url = App.api + "fund.html?ac=angent&username=" + App.username;
        App.getJson(getApplicationContext(), url, new Handler() {
			@Override
			public void handleMessage(Message message) {
				String html = message.getData().getString("html");
				if (html != null && html.length() > 0) {
					try {
						JSONArray jsonArray = new JSONObject(html).optJSONArray("result");
						// An empty result means no linked account: the intro shows and its connect
						// icon opens MobileActivity.
						if (jsonArray.length() == 0) {
							llIntro.setVisibility(View.VISIBLE);
							ivConnect.setOnClickListener(new View.OnClickListener() {
						         public void onClick(View v) {
									Intent i = new Intent(AutoActivity.this, MobileActivity.class);
									startActivity(i);
									getParent().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
						        }
						    });
						} else {
							llContent.setVisibility(View.VISIBLE);
							JSONObject json = jsonArray.optJSONObject(0);
							// The trimmed id becomes App.autouser, which refresh() and the child
							// account screens use to build their queries.
							App.autouser = json.optString("autoid").trim();
							// Guest mode is set by the mere presence of the due-time key. The
							// account counts as overdue when timenow is at or past that time and
							// the user is not VIP; for example, timenow 1000 with due time 900 is
							// overdue.
							App.auto_guest = json.has("duetime_auto_guest");
							if (App.auto_guest) {
								Integer timenow = Integer.valueOf(json.getString("timenow").trim());
								Integer duetime = Integer.valueOf(json.getString("duetime_auto_guest").trim());
								App.auto_guest_overdue = timenow >= duetime && !App.vip;
							}
						}
					} catch (Exception e) {}
					
					// Runs after the catch, so it uses whatever App.auto_guest holds even if
					// parsing failed. Managers and non-guests get the list button.
					if ((App.manager > 0) || (!App.auto_guest)) {
						ivList.setVisibility(View.VISIBLE);
						ivList.setOnClickListener(new View.OnClickListener() {
					         public void onClick(View v) {
								Intent i = new Intent(AutoActivity.this, MediatorActivity.class);
								startActivityForResult(i, 0);
								getParent().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
					         }
					    });
					}
					// Called on every non-empty response; refresh() itself does nothing while
					// App.autouser is empty.
					refresh();
				}
			}
		});
        
        
        // After any of these child screens returns RESULT_OK, onActivityResult clears the guest
        // flags and reloads.
        ivUser.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {
				Intent i = new Intent(AutoActivity.this, BindActivity.class);
				startActivityForResult(i, 0);
				getParent().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	         }
	    });

        tvAccount.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {
				Intent i = new Intent(AutoActivity.this, AutoAccountActivity.class);
				startActivityForResult(i, 0);
				getParent().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	         }
	    });
        
        tvHolding.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {
				Intent i = new Intent(AutoActivity.this, AutoHoldActivity.class);
				startActivityForResult(i, 0);
				getParent().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	         }
	    });
         
        tvTrading.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {
				Intent i = new Intent(AutoActivity.this, AutoTradeActivity.class);
				startActivityForResult(i, 0);
				getParent().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	         }
	    });
         
        tvHistory.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {
				Intent i = new Intent(AutoActivity.this, AutoHistoryActivity.class);
				startActivityForResult(i, 0);
				getParent().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	         }
	    });
        
        RelativeLayout rlTotal = (RelativeLayout) findViewById(R.id.rlTotal);
        rlTotal.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {
	     	    // Cleared before opening AutoValueActivity.
	     	    App.auto_fund_code = "";
				Intent myIntent = new Intent(AutoActivity.this, AutoValueActivity.class);
				startActivityForResult(myIntent, 0);
				getParent().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	         }
	    });
	}

    @SuppressLint("HandlerLeak")
	protected void refresh() {
		// Skipped until an account id is known, such as when onCreate found no linked account.
		if (!"".equals(App.autouser)) {
			// Forces the content view on and the intro off, which matters when refresh() follows a
			// successful bind from a child screen.
			llIntro.setVisibility(View.GONE);
			llContent.setVisibility(View.VISIBLE);
			url = App.api + "trader.html?ac=users&branch=0&limit=1&userid=" + App.autouser;
			App.getJson(getApplicationContext(), url, new Handler() {
				@Override
				public void handleMessage(Message message) {
					String html = message.getData().getString("html");
					if (html != null && html.length() > 0) {
						try {
							JSONObject json = new JSONObject(html).optJSONArray("result").optJSONObject(0);
							Double years = Double.valueOf(json.optString("years"));
							Double value = Double.valueOf(json.optString("value"));
							Double raise = Double.valueOf(json.optString("raise"));
							
							tvYears.setText(App.num2str(years) + "%");
							tvValue.setText(App.num2str(value, 4));
							// Rate is the percentage gain of the value over 1. For example, 1.2345
							// gives (1.2345 - 1) * 100 = 23.45%.
							tvRate.setText(App.num2str((value - 1) * 100) + "%");
							tvChange.setText(App.num2str(raise) + "%");
							// Value and rate are coloured by value against 1. A value of 1 or
							// less shows green.
							tvValue.setTextColor(value > 1 ? Color.RED : App.Color.green);
							tvRate.setTextColor(value > 1 ? Color.RED : App.Color.green);
							// Unlike the value and rate, a change of exactly 0 also shows green.
							tvChange.setTextColor(raise > 0 ? Color.RED : App.Color.green);
							// The share icon appears only after figures load successfully. The
							// shared page address is built from App.autouser.
							ivShare.setVisibility(View.VISIBLE);
							ivShare.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										ShareDialog share = new ShareDialog(AutoActivity.this);
										share.url = "http://www.fundsite.example/mobile/auto/" + App.autouser + ".html";
										share.title = "高效投资新手段";
										share.description = "实盘平均收益十年翻6-15倍，复利创造奇迹！";
										share.bindEvent(AutoActivity.this);
										share.show();
							        }
							    });
						} catch (Exception e) {}
					}
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the result code is checked, since every child is started with request code 0. Any
		// RESULT_OK clears both guest flags before reloading.
		switch (resultCode) {
			case Activity.RESULT_OK:
				App.auto_guest = false;
				App.auto_guest_overdue = false;
				refresh();
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key-down is handled by App.onBack, and its return value tells the system
		// whether the key was consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			return App.onBack(this);
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
