/*
 * Builds a second-level tab bar inside a tab of the main screen. Each of its four tabs runs its
 * own activity through the LocalActivityManager. The back key is handed to App.onBack rather than
 * finishing this screen.
 */
package com.syvovex.android.activity;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.syvovex.android.App;
import com.syvovex.android.R;

public class ServiceActivity extends ActivityGroup {
	private TabHost tabHost = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service);

		tabHost = (TabHost) findViewById(R.id.tabhost);
		// setup must be given the group's LocalActivityManager before addTab. Without it, tabs
		// whose content is an Intent cannot start their activities.
		tabHost.setup(getLocalActivityManager());

		//大盘、板块、买入池、卖出池
		String[] titles = { "大盘", "板块", "买入池", "卖出池" };
		Class[] cls = { MarketActivity.class,
						PlateActivity.class,
						PoolBuyActivity.class,
						PoolSellActivity.class };
		// titles and cls are paired by index, so both arrays must stay the same length and order.
		// The tabs get the tags "tab0" to "tab3".
		for (int i = 0; i < cls.length; i++) {
			RelativeLayout tabIndicator = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.tab, null);
			TextView tvTab = (TextView) tabIndicator.findViewById(R.id.tvTitle);
			tvTab.setText(titles[i]);
			tabHost.addTab(tabHost.newTabSpec("tab" + i).setIndicator(tabIndicator).setContent(new Intent(this, cls[i])));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// The result of App.onBack decides whether the key counts as handled. The superclass
			// is never called for back here.
			return App.onBack(this);
		}
		return super.onKeyDown(keyCode, event);
	}
}
