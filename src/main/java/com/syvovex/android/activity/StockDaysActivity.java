/*
 * Child tab activity that shows the daily layout and closes with a right-slide animation on Back.
 */
package com.syvovex.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.syvovex.android.R;

public class StockDaysActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stock_days);
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// It finishes and has the parent run the animation, then still passes the key on to the
		// default handler.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
			getParent().overridePendingTransition(R.anim.slide_right_in,R.anim.slide_right_out); 
		}
		return super.onKeyDown(keyCode, event);
	}

}
