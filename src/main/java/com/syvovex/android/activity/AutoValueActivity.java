/*
 * Hosts the account-value chart view and lets the user pick a fund to compare it against. Tapping
 * the search icon opens FundActivity for a result. The chosen code is stored on App and handed to
 * the chart view. Back, whether by the icon or the key, closes the screen with a slide-right
 * animation.
 */
package com.syvovex.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.syvovex.android.App;
import com.syvovex.android.R;
import com.syvovex.android.view.autoView;

public class AutoValueActivity extends Activity {

	private autoView autoview;
	private ImageView ivBack, ivSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auto_value);

		//账户净值
		autoview = (autoView) findViewById(R.id.autoview);

		ivBack = (ImageView) findViewById(R.id.ivBack);
		ivBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
		});

		//选择对比基金
		ivSearch = (ImageView) findViewById(R.id.ivSearch);
		ivSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(AutoValueActivity.this, FundActivity.class);
				// Request code 0 is never checked in onActivityResult, which branches on
				// resultCode alone.
				startActivityForResult(intent, 0);
				overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
			case RESULT_OK:
				// Only RESULT_OK is handled, so a cancelled pick leaves the current fund as it
				// was. The code is kept in App.auto_fund_code before the view is told, so it
				// outlives this activity.
				App.auto_fund_code = data.getExtras().getString("code");
				autoview.setFund(App.auto_fund_code);
				break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
		}
		// The superclass result is still returned, so the default back handling also runs after
		// finish.
		return super.onKeyDown(keyCode, event);
	}
}
