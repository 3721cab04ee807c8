/*
 * Checks screen wiring in Robolectric: the splash leading to login, the main tab layout with the
 * nested service tabs, which help page shows for each subject, and the hidden tap count on the
 * home logo. Tests that reach the network start the TestSupport server first.
 */
package com.syvovex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.syvovex.android.activity.*;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {

	@Test
	public void startWithNoSavedLoginReachesLoginAfterSplash() throws Exception {
		TestSupport.server();
		StartActivity start = Robolectric.setupActivity(StartActivity.class);
		// Nothing is started before the splash delay. The looper is then advanced two seconds to
		// let it pass.
		assertEquals(null, shadowOf(start).peekNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(start.isFinishing());
	}

	@Test
	public void mainCreatesItsFiveTabsAndServiceItsFour() throws Exception {
		TestSupport.server();
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		LocalActivityManager tabs = main.getLocalActivityManager();
		// MainActivity's tabs must hold these activities in this order. ServiceActivity is the
		// fourth, under tag "tab3".
		Class<?>[] screens = { HomeActivity.class, IstockActivity.class, AutoActivity.class, ServiceActivity.class, SettingActivity.class };
		for (int i = 0; i < screens.length; i++) {
			assertEquals(screens[i], TestSupport.tab(main, i).getClass());
		}
		ServiceActivity service = (ServiceActivity) tabs.getActivity("tab3");
		android.widget.TabHost serviceTabs = (android.widget.TabHost) service.findViewById(R.id.tabhost);
		Class<?>[] inner = { MarketActivity.class, PlateActivity.class, PoolBuyActivity.class, PoolSellActivity.class };
		for (int i = 0; i < inner.length; i++) {
			serviceTabs.setCurrentTab(i);
			Activity tab = service.getCurrentActivity();
			assertEquals(inner[i], tab.getClass());
			// Each inner tab's parent is ServiceActivity, whose own parent is MainActivity. This
			// shows the two levels of ActivityGroup nesting.
			assertEquals(main, tab.getParent().getParent());
		}
	}

	@Test
	public void helpShowsThePageItsSubjectAsksFor() {
		int[] pages = { R.id.slProduct, R.id.slCopyright, R.id.slAuthor };
		// For subjects 1 to 3, only the matching page is VISIBLE and the other two are GONE.
		for (int subject = 1; subject <= 3; subject++) {
			Intent intent = new Intent().putExtra("subject", subject);
			HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
			for (int i = 0; i < pages.length; i++)
				assertEquals(i == subject - 1 ? View.VISIBLE : View.GONE, help.findViewById(pages[i]).getVisibility());
		}
	}

	@Test
	public void tenQuickTapsOnHomeLogoOpenTheHiddenAuthorPage() throws Exception {
		TestSupport.server();
		HomeActivity home = (HomeActivity) TestSupport.tab(Robolectric.setupActivity(MainActivity.class), 0);
		// Nine taps start nothing. The tenth opens HelpActivity with subject 3.
		for (int i = 0; i < 9; i++)
			TestSupport.click(home, R.id.ivLogo);
		assertEquals(null, shadowOf(home).peekNextStartedActivity());
		TestSupport.click(home, R.id.ivLogo);
		Intent help = shadowOf(home).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		assertEquals(3, help.getIntExtra("subject", 0));
	}
}
