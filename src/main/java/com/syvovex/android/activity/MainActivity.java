/*
 * Hosts the app's five main screens as TabHost tabs inside an ActivityGroup. Each tab has an image
 * indicator sized by App and an Intent that the group's LocalActivityManager uses to start that
 * screen.
 */
package com.syvovex.android.activity;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;

import com.syvovex.android.App;
import com.syvovex.android.R;

public class MainActivity extends ActivityGroup {
	private TabHost tabhost = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		init();
	}

	private void init() {
		tabhost = (TabHost) findViewById(android.R.id.tabhost);
		// Passing the LocalActivityManager is what lets tabs use Intents as content.
		tabhost.setup(this.getLocalActivityManager());

		int tab_width = App.getTabWidth(this, 5);
		int tab_height = App.getTabHeight(this, 10);

		int[] tab_background = { R.layout.tab_main_selector_1,
								R.layout.tab_main_selector_2,
								R.layout.tab_main_selector_3,
								R.layout.tab_main_selector_4,
								R.layout.tab_main_selector_5 };
		// Matches tab_background by index; the loop runs over tab_background.length, so both
		// arrays must be the same length.
		Class[] cls = { HomeActivity.class,
						IstockActivity.class,
						AutoActivity.class,
						ServiceActivity.class,
						SettingActivity.class };
		tabhost.setCurrentTab(0);
		for (int i = 0; i < tab_background.length; i++) {
			addTabs(i, tabhost, tab_background, cls, tab_width, tab_height);
		}
	}

	private void addTabs(int i, TabHost tabhost, int[] tab_background, Class[] cls, int tab_width, int tab_height) {

		ImageView iv = new ImageView(this);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(tab_width, tab_height);
		iv.setLayoutParams(lp);
		iv.setImageDrawable(getResources().getDrawable(tab_background[i]));

		// Tags run from "tab0" to "tab4", following the array index.
		tabhost.addTab(tabhost.newTabSpec("tab" + i).setIndicator(iv).setContent(new Intent(this, cls[i])));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No items are added to the menu.
		return true;
	}
}
