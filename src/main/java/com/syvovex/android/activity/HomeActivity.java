/*
 * Builds the home tab, which shows a yearly return figure and how many times it exceeds three
 * reference rates. It runs three independent startup actions: a membership banner, a version check
 * that can reuse the same banner for an update prompt, and a chain of two JSON requests. The
 * second request in that chain starts only after the first succeeds, because its ratios need the
 * rate and the first base that the first request produces. Fields b1..b3 and NDQRate carry values
 * from the first handler to the second. The logo also reacts to a burst of rapid taps, and the
 * screen offers a share button and a link to the policy page.
 */
package com.syvovex.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvovex.android.App;
import com.syvovex.android.R;
import com.syvovex.android.Updater;

import java.io.ByteArrayOutputStream;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeActivity extends Activity {

	private TextView tvText;
	private TextView tvBase1;
	private TextView tvBase2;
	private TextView tvBase3;
	private TextView tvYearRate;
	private TextView tvRate1;
	private TextView tvRate2;
	private TextView tvRate3;
	private ImageView ivShare;
	private RelativeLayout rlMessage;
	
	/**
	 * Ratios of NDQRate to the bases b1, b2 and b3, filled in only by the second request's
	 * handler.
	 */
	private double NDQR1;
	private double NDQR2;
	private double NDQR3;
	private double NDQRate;
	
	String url;

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate( Bundle savedInstanceState ) {

		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_home );

		ivShare = (ImageView) findViewById( R.id.ivShare);
		tvYearRate = (TextView) findViewById( R.id.tvYearRate );
		tvBase1 = (TextView) findViewById( R.id.tvBase1 );
		tvBase2 = (TextView) findViewById( R.id.tvBase2 );
		tvBase3 = (TextView) findViewById( R.id.tvBase3 );
		tvRate1 = (TextView) findViewById( R.id.tvRate1 );
		tvRate2 = (TextView) findViewById( R.id.tvRate2 );
		tvRate3 = (TextView) findViewById( R.id.tvRate3 );
		tvRate1.setWidth(App.width/3);
		tvRate2.setWidth(App.width/3);
		tvRate3.setWidth(App.width/3);

		rlMessage = (RelativeLayout) findViewById( R.id.rlMessage );
		tvText = (TextView) findViewById( R.id.tvMessage );
		
		// The banner (rlMessage and tvText) is shared with the version check below. If a newer
		// version is found later, its text and click listener replace the membership message and
		// the dial action.
		if(!App.vip) {
			tvText.setText("会员服务功能权限已过期，请致电客服开通");
			rlMessage.setVisibility( View.VISIBLE );
			rlMessage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+ App.tel ));
					intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
					startActivity(intent);
					// Transitions are started on the parent activity that hosts this screen and
					// not on this activity itself.
					getParent().overridePendingTransition( R.anim.slide_left_in, R.anim.slide_left_out );                 
				}
			});
		}
		
		App.getJson( App.ver, new Handler() {
			@Override
			public void handleMessage( Message msg ) {
				String html = msg.getData().getString("html");
				if( html != null && html.length() > 0) {
					try {
						JSONObject json = new JSONObject(html);
						// A missing "version" key or a value that is not an integer throws, and
						// the empty catch leaves the banner untouched.
						newVersion = Integer.parseInt(json.getString("version"));
						
						if (newVersion > App.version) {
							tvText.setText("检测到新的版本，请点击更新");
							rlMessage.setVisibility( View.VISIBLE );
							rlMessage.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									new Updater(HomeActivity.this).update();  
								}
							});
						}
					} catch (Exception e) {}
				}
			}
		});
		
		// Rapid taps on the logo count down and then open the hidden help page
		ImageView ivLogo = (ImageView) findViewById( R.id.ivLogo );
		ivLogo.setOnClickListener(new View.OnClickListener() {
			@Override 
			public void onClick( View v ) {
				// A gap of more than 200 ms since the last tap restarts the count at 1. With ten
				// taps each within 200 ms, the toast shows 3, 2 and 1 on taps 7 to 9, and the
				// tenth tap opens the page.
				if( System.currentTimeMillis() - KeyLogoTime > 200 ) {
					nclick = 1;
				} else {
					// The post-increment compares the old value: on the tenth tap nclick is 9
					// before the increment, so the test passes and nclick becomes 10.
					if( nclick++ >= 9 ) {
						Intent intent = new Intent( HomeActivity.this, HelpActivity.class );
						Bundle bundle = new Bundle();
						bundle.putInt( "subject", 3 );
						intent.putExtras( bundle );
						startActivityForResult( intent, 0 );
						
						getParent().overridePendingTransition( R.anim.slide_left_in, R.anim.slide_left_out );                 

					} else if( nclick >= 7 ) {
						// One Toast is created and then reused, so each new count replaces the
						// text on screen instead of queuing another toast.
						if( mToast == null ){ 
							mToast = Toast.makeText( HomeActivity.this, "", Toast.LENGTH_SHORT ); 
						}
						mToast.setText( String.valueOf( 10 - nclick ));
						mToast.show();
					}
				}
				KeyLogoTime = System.currentTimeMillis();
			}
		});
		
		RelativeLayout linearLayout2 = (RelativeLayout) findViewById(R.id.linearLayout2);
		linearLayout2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Resets the shared App.policy_fund_code to empty before PolicyActivity opens.
				App.policy_fund_code = "";
				Intent intent = new Intent( HomeActivity.this, PolicyActivity.class );
				startActivityForResult( intent, 0 );
				
				getParent().overridePendingTransition( R.anim.slide_left_in, R.anim.slide_left_out );                 
			}
		}); 
		
		url = App.api + "fund.html?ac=NDQ&ndq=101&sdate=20090101&step=month";
		App.getJson( getApplicationContext(), url, new Handler() {
			@SuppressLint({ "HandlerLeak", "SimpleDateFormat" })
			@Override 
			public void handleMessage( Message msg ) {
				String html = msg.getData().getString("html");
				if( html != null && html.length() > 0) {
					
					try {
						JSONObject json = new JSONObject(html);
						JSONArray jsonArray = json.optJSONArray("result");								
						// Element 0 of "result" gives the series for the first base, b1. Element 1
						// gives the series for the displayed yearly rate.
						JSONObject jsonObject = jsonArray.optJSONObject(0);
						JSONArray data = jsonObject.optJSONArray("data");
						int n=data.length();
						// Annualized rate in percent over n monthly values
						double R0=(data.getDouble(n-1)/data.getDouble(0)-1.00)*100*12/n;
						jsonObject = jsonArray.optJSONObject(1);
						data = jsonObject.optJSONArray("data");
						// The same formula is applied, reusing n from the first series. Example:
						// first value 1.00, last value 1.30 and n = 24 give 0.30 * 100 * 12 / 24 =
						// 15.
						NDQRate=(data.getDouble(n-1)/data.getDouble(0)-1.00)*100*12/n;
						tvYearRate.setText(App.num2str(NDQRate) + "%");
							
						b1=R0;
						// b2 is fixed. b3 starts at 4.322 and is replaced by the second request
						// before any base is shown.
						b2=0.35f; 
						b3=4.322f;
						SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMdd");
						Calendar c = Calendar.getInstance();
						// One day back is 24*3600*1000 = 86,400,000 ms, which fits in an int. The
						// date is formatted as yyyyMMdd for the "from" parameter.
						Date today = new Date(c.getTimeInMillis() - 24*3600*1000);						
						String url = App.api + "fund-search.html?type=0&sn=000198&from=" + formatter.format(today);
						App.getJson( url, new Handler() {
							@Override 
								public void handleMessage( Message msg ) {
									String html = msg.getData().getString("html");
									if( html != null && html.length() > 0 ) {
										try {
											JSONObject json = new JSONObject(html);
											JSONArray yearate = json.optJSONArray("yearate");
											// The first entry of "yearate" becomes b3. If it is
											// missing or not numeric, the empty catch leaves all
											// six base and ratio views unchanged.
											b3 = yearate.getDouble(0);
											
											// Each ratio tells how many times the displayed rate
											// exceeds its base. Example: NDQRate 15 and b2 0.35
											// give about 42.86, which is passed to num2str with 0
											// digits.
											NDQR1=NDQRate/b1;
											NDQR2=NDQRate/b2;
											NDQR3=NDQRate/b3;
											tvBase1.setText(App.num2str(b1, 2) + "%");
											tvBase2.setText(App.num2str(b2, 2) + "%");	
											tvBase3.setText(App.num2str(b3, 4) + "%");
											tvRate1.setText(App.num2str(NDQR1, 0));
											tvRate2.setText(App.num2str(NDQR2, 0));
											tvRate3.setText(App.num2str(NDQR3, 0));
										} catch (Exception e) {}
									} 
								}
						} );
						
						// The share button becomes visible only when the first request parsed far
						// enough to get here. It does not depend on the second request.
						ivShare.setVisibility( View.VISIBLE );
						ivShare.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								ShareDialog shareDialog = new ShareDialog( HomeActivity.this );
								shareDialog.url = "http://m.fundapp.example/ndq.html";
								shareDialog.title = "财富如海，有道则通";
								shareDialog.description = "历史年化平均收益率高达30%！";
								shareDialog.bindEvent( HomeActivity.this );
								shareDialog.show();
							}
						});
						
					} catch (Exception e) {}
				} else {
					Toast.makeText(getApplicationContext(), "连接错误，请重试", Toast.LENGTH_LONG).show();
				}
			}
		});
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// The result of App.onBack is returned as is, so App decides whether the back press is
			// consumed.
			return App.onBack(this);
		}  
		
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Reference rates in percent: b1 is computed from the first series, b2 is fixed and b3 comes
	 * from the second request.
	 */
	double b1;
	double b2;
	double b3;

	private Toast mToast;
	/**
	 * Time of the previous logo tap, compared against the 200 ms window.
	 */
	private long KeyLogoTime = 0;
	
	private int newVersion = 0;
	private int nclick = 0;
	
	/**
	 * Encodes the bitmap as PNG, for which the quality value of 100 has no effect. It then
	 * optionally recycles the bitmap and returns the bytes.
	 */
	public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		// Recycling happens only after compress has finished, because a recycled bitmap can no
		// longer be drawn or encoded.
		if (needRecycle) {
			bmp.recycle();
		}
		
		byte[] result = output.toByteArray();
		try {
			// A failure on close is only logged. The byte array has already been taken, so the
			// result is still returned.
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
}
