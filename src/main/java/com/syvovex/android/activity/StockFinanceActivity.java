/*
 * Shows the finance layout. A back key press finishes the activity and asks the parent activity to
 * play the right-slide animations, and then the default key handling runs.
 */
package com.syvovex.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.syvovex.android.R;

public class StockFinanceActivity extends Activity {
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stock_finance);

	
	}
	@Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
	 if((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)){
	  this.finish();
   	 // The transition is requested on the parent activity rather than on this one.
   	 getParent().overridePendingTransition(R.anim.slide_right_in,R.anim.slide_right_out);
	 }
	 
	 return super.onKeyDown(keyCode, event);
	}
}
