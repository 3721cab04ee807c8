/*
 * Hosts the strategy-trend view and lets the user pick a fund to compare it against. FundActivity
 * is started for a result, and its "code" extra is saved in App.policy_fund_code and passed to the
 * view. Back closes the screen with a slide-right animation.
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
import com.syvovex.android.view.policyView;

public class PolicyActivity extends Activity {

	private policyView policyview;
	private ImageView ivBack, ivSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_policy);

		//策略走势
		policyview = (policyView) findViewById(R.id.policyview);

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
				Intent intent = new Intent(PolicyActivity.this, FundActivity.class);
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
				// Only RESULT_OK is acted on, so cancelling FundActivity keeps the fund the view
				// already shows. The code is stored on App first, so it is still there after this
				// screen closes.
				App.policy_fund_code = data.getExtras().getString("code");
				policyview.setFund(App.policy_fund_code);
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
		return super.onKeyDown(keyCode, event);
	}
}
