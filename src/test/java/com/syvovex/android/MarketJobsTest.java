package com.syvovex.android;

import static com.syvovex.android.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.syvovex.android.activity.*;
import com.syvovex.android.view.*;
import com.syvovex.stub.StandInServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Home, charts, watchlist, stock screen and service tabs against the stand-in server's stubs/data/market.json (the values below come from it). */
@RunWith(RobolectricTestRunner.class)
public class MarketJobsTest {

	private static final int SH_INDEX = 16777217, BANK = 17377216, LIQUOR = 17377735, ESTATE = 33554434, HALTED = 17377221;
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.server();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Signs "mia" in on the login screen (VIP only when the server grants it) and opens the main screen it leads to. */
	private MainActivity signIn(boolean vip) {
		server.accounts.createUser("mia", "pass12", "13900000000");
		// The VIP term runs one day from now(); the flag decides whether status cells show buy or
		// sell marks and whether the pools fill.
		if (vip)
			server.accounts.setVip("mia", now() + 86400);
		return TestSupport.signIn(Robolectric.setupActivity(LoginActivity.class), "mia", "pass12");
	}

	private static String cell(Activity a, int id, int row) {
		return text(rowView(a, row), id);
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.listviewStock);
	}

	/**
	 * Asks the adapter for a fresh view at that position rather than reading an on-screen child,
	 * so any row can be read whether or not it is laid out.
	 */
	private static View rowView(Activity a, int row) {
		ListView list = list(a);
		return list.getAdapter().getView(row, null, list);
	}

	private static int rows(Activity a) {
		return list(a).getAdapter().getCount();
	}

	private static void clickRow(Activity a, int row) {
		// Passes the row index as both position and id, with the adapter-built view standing for
		// the clicked item.
		list(a).performItemClick(rowView(a, row), row, row);
	}

	/** A column read top to bottom. */
	private static List<String> column(Activity a, int id) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < rows(a); i++)
			out.add(cell(a, id, i));
		return out;
	}

	/** The texts a draw put on the canvas. */
	private static List<String> texts(View view) {
		return drawnTexts(draw(view));
	}

	private static void touch(View view, int action, float x, float y) {
		// Builds a one-pointer event with zero down and event times and dispatches it straight to
		// the view, bypassing any parent.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	@Test
	public void homeShowsStrategyRateAndComparisonsAndNonVipNotice() {
		HomeActivity home = (HomeActivity) tab(signIn(false), 0);
		// The home figures arrive asynchronously, so the test waits for one of them to have text
		// before asserting all of them.
		TestSupport.waitFor(() -> text(home, R.id.tvRate3).length() > 0);
		// 84 months from 2009: strategy 0.9845 -> 3.12, CSI 300 1923.69 -> 3731; money fund 000198 3.947%
		assertEquals("30.99%", text(home, R.id.tvYearRate).getText().toString());
		assertEquals("13.42%", text(home, R.id.tvBase1).getText().toString());
		assertEquals("0.35%", text(home, R.id.tvBase2).getText().toString());
		assertEquals("3.9470%", text(home, R.id.tvBase3).getText().toString());
		assertEquals("2", text(home, R.id.tvRate1).getText().toString());
		assertEquals("89", text(home, R.id.tvRate2).getText().toString());
		assertEquals("8", text(home, R.id.tvRate3).getText().toString());
		assertEquals("会员服务功能权限已过期，请致电客服开通", text(home, R.id.tvMessage).getText().toString());
		// Non-VIP users see the expiry notice; tapping it starts a dial intent to App.tel rather
		// than placing a call.
		home.findViewById(R.id.rlMessage).performClick();
		Intent dial = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + App.tel, dial.getDataString());
	}

	@Test
	public void watchlistLoadsRepricesSortsDeletesAndOpensAStock() {
		server.market.watchlist("mia").add(LIQUOR);
		server.market.watchlist("mia").add(BANK);
		server.market.watchlist("mia").add(HALTED);
		IstockActivity istock = (IstockActivity) tab(signIn(false), 1);
		// Rows can show 0.00 before a later reply reprices them, so the wait needs both the row
		// count and a real price in row 0.
		TestSupport.waitFor(() -> rows(istock) == 3 && !"0.00".equals(cell(istock, R.id.tvPrice, 0)));
		assertEquals(List.of("600519", "600000", "600005"), column(istock, R.id.tvCode));
		assertEquals(List.of("云岭酒业", "江海银行", "武岭钢铁"), column(istock, R.id.tvTitle));
		assertEquals(List.of("164.41", "10.99", "4.12"), column(istock, R.id.tvPrice));
		assertEquals(List.of("-2.31%", "+1.29%", "+0.00%"), column(istock, R.id.tvRate));
		assertEquals("", cell(istock, R.id.tvStatus, 0)); // not VIP
		// The first tap on the rate header sorts ascending by rise (-2.31%, +0.00%, +1.29%); the
		// second tap reverses it.
		text(istock, R.id.tvRate).performClick();
		assertEquals(List.of("云岭酒业", "武岭钢铁", "江海银行"), column(istock, R.id.tvTitle));
		text(istock, R.id.tvRate).performClick();
		assertEquals(List.of("江海银行", "武岭钢铁", "云岭酒业"), column(istock, R.id.tvTitle));

		ListView list = list(istock);
		// getChildAt reads the laid-out row, not an adapter copy, so the long press goes through
		// the real item view and its listener.
		TestSupport.waitFor(() -> "江海银行".equals(text(list.getChildAt(0), R.id.tvTitle))); // laid out after the sort
		assertTrue(list.getChildAt(0).performLongClick()); // a real long press, consumed: no row click follows
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Confirming deletes on the server: the watchlist loses BANK, the top row after the
		// descending sort, and keeps the other two in their order.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> rows(istock) == 2);
		assertEquals(List.of(LIQUOR, HALTED), server.market.watchlist("mia"));

		// After the delete the first row is HALTED; a tap stores its id and name in App before
		// StockActivity opens.
		clickRow(istock, 0);
		assertEquals(HALTED, App.stockid);
		assertEquals("武岭钢铁", App.stock);
		started(istock, StockActivity.class);
	}

	@Test
	public void searchOpensAStockThatCanBeAddedToAndRemovedFromTheWatchlist() {
		IstockActivity istock = (IstockActivity) tab(signIn(false), 1);
		istock.findViewById(R.id.ivSearch).performClick();
		SearchActivity search = started(istock, SearchActivity.class);
		text(search, R.id.etKeyword).setText("银行");
		ListView found = (ListView) search.findViewById(R.id.lvStock);
		// Setting the keyword is enough to start the search; no button is pressed.
		TestSupport.waitFor(() -> found.getAdapter().getCount() == 1);
		View row = found.getAdapter().getView(0, null, found);
		assertEquals("600000", text(row, R.id.tvCode));
		found.performItemClick(row, 0, 0);
		assertEquals(BANK, App.stockid);
		StockActivity stock = started(search, StockActivity.class);
		assertEquals("江海银行", text(stock, R.id.tvTitle).getText().toString());
		View add = stock.findViewById(R.id.ivAdd), del = stock.findViewById(R.id.ivDel);
		// The add and delete icons depend on a watchlist reply, so each state is awaited before
		// the next tap; exactly one of the two is visible at a time.
		TestSupport.waitFor(() -> add.getVisibility() == View.VISIBLE);
		add.performClick();
		TestSupport.waitFor(() -> del.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, add.getVisibility());
		assertEquals("添加自选股成功", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of(BANK), server.market.watchlist("mia"));
		del.performClick();
		TestSupport.waitFor(() -> add.getVisibility() == View.VISIBLE);
		assertEquals(List.of(), server.market.watchlist("mia"));
		// the stock screen pauses, resumes and at last destroys its tab's screen with it
		org.robolectric.android.controller.ActivityController<StockActivity> screen = Robolectric.buildActivity(StockActivity.class).setup();
		// The chart's context is the activity that hosts the tab's content, so its lifecycle state
		// can be compared with the outer screen's.
		Activity tab = (Activity) find(screen.get().findViewById(R.id.tabhost), timeView.class).getContext();
		assertFalse(screen.pause().get().isResumed() || tab.isResumed());
		assertTrue(screen.resume().get().isResumed() && tab.isResumed());
		assertTrue(screen.pause().stop().destroy().get().isDestroyed() && tab.isDestroyed());
	}

	@Test
	public void fundPickerKeepsItsRowsOnAReplyWithoutResults() {
		// FundActivity opens without a sign-in; the keyword "1" fills the list before the reply is
		// replaced.
		FundActivity fund = Robolectric.setupActivity(FundActivity.class);
		ListView found = (ListView) fund.findViewById(R.id.lvStock);
		text(fund, R.id.etKeyword).setText("1");
		TestSupport.waitFor(() -> found.getAdapter().getCount() > 0);
		int count = found.getAdapter().getCount();
		// From here api/fund.html answers {}, with no result rows, and the screen must leave the
		// earlier rows in place rather than clear them.
		server.route("api/fund.html", q -> "{}");
		text(fund, R.id.etKeyword).setText("11");
		long end = System.currentTimeMillis() + 1000; // time for the reply to be handled
		TestSupport.waitFor(() -> System.currentTimeMillis() > end);
		assertEquals(count, found.getAdapter().getCount());
	}

	/** The stock screen of the Shanghai index on one of its tabs, and that tab's chart. */
	private static View chart(int stockTab, Class<? extends View> cls) {
		// StockActivity reads the stock and its starting tab from these static App fields when
		// created, so they are set before setupActivity.
		App.stockid = SH_INDEX;
		App.stock = "上证指数";
		App.activity_stock_tab = stockTab;
		return find(Robolectric.setupActivity(StockActivity.class).getWindow().getDecorView(), cls);
	}

	/**
	 * Depth-first search that returns the first view of the class, the root included, or null when
	 * there is none.
	 */
	private static View find(View view, Class<? extends View> cls) {
		if (cls.isInstance(view))
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (find(((ViewGroup) view).getChildAt(i), cls) != null)
				return find(((ViewGroup) view).getChildAt(i), cls);
		return null;
	}

	@Test
	public void intradayChartShowsTheQuoteAndTheTouchedMinute() {
		View view = chart(0, timeView.class);
		TestSupport.waitFor(() -> texts(view).contains("今开: 3248.37"));
		assertTrue(texts(view).containsAll(List.of("3272.23", "+26.61\u3000+0.82%", "最低: 3200.85", "最高: 3287.01", "昨收: 3245.62",
				"总量: 209 万", "总额: 6771 亿")));
		// price labels centre on the first tick, 3248.37, and reach its farther extreme (the low) each way
		assertTrue(texts(view).containsAll(List.of("3295.9", "3248.4", "3200.9")));
		// minute slot 45 of 240 across the price box (x 100..1060) is 10:15
		touch(view, MotionEvent.ACTION_DOWN, 100 + 958 * 45.5f / 240, 500);
		assertTrue(texts(view).containsAll(List.of("3232.98", "10:15")));
		// Lifting the finger removes the cursor and its time label.
		touch(view, MotionEvent.ACTION_UP, 300, 500);
		assertFalse(texts(view).contains("10:15"));
	}

	@Test
	public void intradayChartLoadsAgainAfterAFailedQuoteAndDrawsAFlatDayMidHeight() {
		timeView view = (timeView) chart(0, timeView.class);
		// An id the quote call doesn't know leaves the chart blank; the wait also needs the
		// "&33689&" call sent twice, which shows the view asks again after a failed reply.
		view.stockid = 1; // no such stock: the quote reply has no row
		TestSupport.waitFor(() -> texts(view).isEmpty() && server.requested.stream().filter(u -> u.contains("&33689&")).count() >= 2);
		// a flat day: every tick at the first price
		server.route("url/33793", q -> "{\"TickData\":[{\"lNewPrice\":3248370,\"lVolume\":100},{\"lNewPrice\":3248370,\"lVolume\":300}]}");
		view.stockid = SH_INDEX;
		// Setting stockid back lets the next load succeed without reopening the screen.
		TestSupport.waitFor(() -> texts(view).contains("今开: 3248.37"));
		assertTrue(texts(view).containsAll(List.of("3280.9", "3248.4", "3215.9"))); // 1% each way
		// x 101 sits just inside the box's left edge; with every tick at 3248.37, the cursor's
		// price is drawn at mid-height, y 497 within a pixel.
		touch(view, MotionEvent.ACTION_DOWN, 101, 500);
		var canvas = draw(view);
		for (int i = 0; i < canvas.getTextHistoryCount(); i++)
			if (canvas.getDrawnTextEvent(i).text.equals("3248.37")) // the cursor's price, at the box's middle
				assertEquals(497, canvas.getDrawnTextEvent(i).y, 1);
		assertTrue(drawnTexts(canvas).contains("3248.37"));
		touch(new timeView(view.getContext()), MotionEvent.ACTION_DOWN, 500, 500); // a view built in code, never loaded
	}

	@Test
	public void dailyChartShowsAWindowOfBarsWithAveragesAndFollowsDragAndPinch() {
		signIn(true);
		View view = chart(1, klineView.class);
		TestSupport.waitFor(() -> texts(view).contains("今开: 3248.37"));
		assertEquals(4 + 2 * 24, draw(view).getRectPaintHistoryCount()); // the newest 24 bars: candle and volume each
		List<String> shown = texts(view);
		assertTrue(shown.contains("MA5: 0.00")); // the quote has no averages
		assertEquals(4, Collections.frequency(shown, "多")); // VIP: the window's buy and sell points
		assertEquals(3, Collections.frequency(shown, "空"));
		// a long press at the right edge puts the cursor on the newest bar
		touch(view, MotionEvent.ACTION_DOWN, 1055, 500);
		// The averages come from the bar under the cursor; the quote shown before the touch
		// carries none.
		TestSupport.waitFor(() -> texts(view).contains("MA5: 3241.74"));
		assertTrue(texts(view).containsAll(List.of("3245.62", "MA10: 3241.27", "MA20: 3203.96")));
		touch(view, MotionEvent.ACTION_UP, 1055, 500);
		assertTrue(texts(view).contains("MA5: 0.00"));
		// dragging right by three bars: still 24 bars, the newest shown is the 4th newest
		touch(view, MotionEvent.ACTION_DOWN, 500, 500);
		// 3 × 958 / 24 ≈ 119.8 px is three bar widths when 24 bars share the box, so the window
		// moves back by three bars.
		touch(view, MotionEvent.ACTION_MOVE, 500 + 3 * 958 / 24f, 500);
		touch(view, MotionEvent.ACTION_UP, 620, 500);
		assertEquals(4 + 2 * 24, draw(view).getRectPaintHistoryCount());
		touch(view, MotionEvent.ACTION_DOWN, 1055, 500);
		// MA5 at the right edge now belongs to the fourth newest bar, so it differs from the
		// 3241.74 seen before.
		TestSupport.waitFor(() -> texts(view).contains("MA5: 3261.30"));
		touch(view, MotionEvent.ACTION_UP, 1055, 500);
		// spreading two fingers shows 10% fewer bars: 22
		touch(view, MotionEvent.ACTION_DOWN, 700, 500);
		// ACTION_POINTER_DOWN with pointer index 1 shifted in: a second finger lands at x 1000
		// while the first stays at 700. The move to 600 widens the span from 300 to 400 px.
		pinch(view, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 0, 700, 1000);
		pinch(view, MotionEvent.ACTION_MOVE, 0, 600, 1000);
		touch(view, MotionEvent.ACTION_UP, 600, 500);
		// 24 × 0.9 = 21.6, which rounds to 22 bars.
		assertEquals(4 + 2 * 22, draw(view).getRectPaintHistoryCount());
		// the same with pointers 1 and 2 (the first finger lifted): 20
		touch(view, MotionEvent.ACTION_DOWN, 700, 500);
		pinch(view, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 1, 700, 1000);
		pinch(view, MotionEvent.ACTION_MOVE, 1, 600, 1000);
		touch(view, MotionEvent.ACTION_UP, 600, 500);
		// 22 × 0.9 = 19.8, which rounds to 20; ids 1 and 2 instead of 0 and 1 show that the zoom
		// does not rely on a pointer with id 0.
		assertEquals(4 + 2 * 20, draw(view).getRectPaintHistoryCount());
		View bare = new klineView(view.getContext()); // built in code, never loaded
		touch(bare, MotionEvent.ACTION_DOWN, 500, 500);
		touch(bare, MotionEvent.ACTION_MOVE, 600, 500);
		touch(bare, MotionEvent.ACTION_UP, 600, 500);
	}

	@Test
	public void dailyChartAsksAgainAfterAnEmptyBarReply() {
		// url/35104 answering {} gives no bars; the wait needs the call sent twice, so the view
		// asks again instead of staying empty.
		server.route("url/35104", q -> "{}");
		View view = chart(1, klineView.class);
		TestSupport.waitFor(() -> texts(view).isEmpty() && server.requested.stream().filter(u -> u.contains("&35104&")).count() >= 2);
	}

	/** Two pointers, with ids id and id + 1, at x0 and x1. */
	private static void pinch(View view, int action, int id, float x0, float x1) {
		PointerProperties[] pointers = { new PointerProperties(), new PointerProperties() };
		PointerCoords[] at = { new PointerCoords(), new PointerCoords() };
		pointers[1].id = id + 1;
		pointers[0].id = id;
		at[0].x = x0;
		at[1].x = x1;
		at[0].y = at[1].y = 500;
		// The long form of MotionEvent.obtain carries both pointers' ids and x positions, both at
		// y 500.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 2, pointers, at, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void financeChartPairsScoresWithTheIndustryAndExplainsTheTouchedOne() {
		View view = chart(2, financeView.class);
		touch(view, MotionEvent.ACTION_DOWN, 750, 600); // before the first draw: no score box yet
		TestSupport.waitFor(() -> texts(view).contains("盈利能力"));
		List<String> scores = new ArrayList<String>();
		for (String text : texts(view))
			if (text.matches("\\d+\\.\\d"))
				scores.add(text);
		// company then industry: payoff, repay, growth, valuation
		assertEquals(List.of("81.8", "54.0", "43.0", "55.6", "46.3", "73.4", "44.9", "69.7"), scores);
		assertTrue(texts(view).contains("盈利能力：评价公司营业获利能力，综合评价毛利率、净利率、总资产收益"));
		touch(view, MotionEvent.ACTION_DOWN, 750, 600); // the third quarter of the score box (x 50..1010)
		// (750 − 50) / 960 ≈ 0.73 falls in the third of the four columns, growth, whose
		// explanation replaces the payoff one shown at first.
		assertTrue(texts(view).contains("成长能力：评价公司业绩增长能力，综合评价主营业务收入增长率，净利润"));
		// a redraw still fills the whole view first; the score box (y 337..900) puts 81.8 of 100 at y 439, labelled 10 above
		var drawn = draw(view);
		assertTrue(drawn.getDrawnRect(0).right == 1060 && drawn.getDrawnRect(0).bottom == 1000);
		// 900 − 0.818 × 563 ≈ 439.5 puts the bar's top at 439, and the label's baseline sits 10
		// above, at 429.
		assertEquals(429, drawn.getDrawnTextEvent(drawnTexts(drawn).indexOf("81.8")).y, 0);
	}

	@Test
	public void financeChartLoadsAgainAfterAFailedQuoteOrScoreReply() throws Exception {
		// Each pass makes one of the two calls fail with {} and waits until it has been sent. It
		// then swaps in a fresh server with normal replies, and the chart must reach the score
		// 81.8. Reassigning the field lets tearDown stop the new server.
		for (String call : List.of("33689", "33555")) {
			server.route("url/" + call, q -> "{}");
			server.requested.clear();
			View view = chart(2, financeView.class);
			// Draws once so the view goes through its first load; the wait then confirms the
			// failing call was made.
			draw(view);
			TestSupport.waitFor(() -> server.requested.toString().contains("&" + call + "&"));
			StandInServer failed = server;
			server = StandInServer.start();
			TestSupport.waitFor(() -> texts(view).contains("81.8"));
			failed.stop();
		}
	}

	@Test
	public void policyChartComparesStrategyWithCsi300AndAFundPickedByKeyword() {
		HomeActivity home = (HomeActivity) tab(signIn(false), 0);
		home.findViewById(R.id.linearLayout2).performClick();
		PolicyActivity policy = started(home, PolicyActivity.class);
		View view = policy.findViewById(R.id.policyview);
		// 量化策略 shows the strategy line is drawn; the fund line, labelled 基金净值, appears only once a
		// fund is picked.
		TestSupport.waitFor(() -> texts(view).contains("量化策略"));
		// the newest month against 2008-12: CSI 300 x2.0526, strategy x3.12
		assertTrue(texts(view).containsAll(List.of("沪深300", "2.0526", "3.1200")));
		assertFalse(texts(view).contains("基金净值"));
		policy.findViewById(R.id.ivSearch).performClick();
		// peek leaves the intent queued so started() can still create FundActivity from it; pick
		// is the request later answered through receiveResult.
		Intent pick = shadowOf(policy).peekNextStartedActivity();
		FundActivity fund = started(policy, FundActivity.class);
		text(fund, R.id.etKeyword).setText("成长");
		ListView found = (ListView) fund.findViewById(R.id.lvStock);
		TestSupport.waitFor(() -> found.getAdapter().getCount() == 1);
		View row = found.getAdapter().getView(0, null, found);
		assertEquals("519068", text(row, R.id.tvCode));
		found.performItemClick(row, 0, 0);
		assertTrue(fund.isFinishing());
		// Feeds the picker's result intent back to PolicyActivity, as the system would on return.
		shadowOf(policy).receiveResult(pick, Activity.RESULT_OK, shadowOf(fund).getResultIntent());
		// The fund's ratio over the span is 1.5218 / 1.3901 ≈ 1.0947.
		TestSupport.waitFor(() -> texts(view).contains("基金净值"));
		assertTrue(texts(view).contains("1.0947")); // NAV 1.3901 -> 1.5218
	}

	@Test
	public void policyChartLoadsAgainAfterAFailedReplyAndTakesATapWhileTheFundLoads() throws Exception {
		HomeActivity home = (HomeActivity) tab(signIn(false), 0);
		home.findViewById(R.id.linearLayout2).performClick();
		// The fund's value call fails once, so the chart must ask again after the server is
		// swapped.
		server.route("api/fund-NDQ.html", q -> "{}");
		App.policy_fund_code = "519068"; // picked before, so it loads after the chart's own data
		View view = started(home, PolicyActivity.class).findViewById(R.id.policyview);
		draw(view);
		TestSupport.waitFor(() -> server.requested.toString().contains("fund-NDQ.html"));
		StandInServer failed = server;
		server = StandInServer.start();
		// a later draw loads the dates again; a tap in the chart taken then, with the fund still loading and no point drawn
		TestSupport.waitFor(() -> draw(view) != null && view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500, 500, 0)));
		touch(view, MotionEvent.ACTION_UP, 500, 500);
		TestSupport.waitFor(() -> texts(view).contains("基金净值"));
		failed.stop();
	}

	@Test
	public void marketTabListsTheIndexesWithVipStatusSortsAndOpensOne() {
		// Tab 3 of the main screen is itself a tab host whose tab 0 lists the indexes; the user is
		// VIP so the status cells fill.
		Activity market = tab(tab(signIn(true), 3), 0);
		TestSupport.waitFor(() -> rows(market) == 5);
		assertEquals(List.of("000001", "399001", "000300", "399005", "399006"), column(market, R.id.tvCode));
		assertEquals(List.of("3272.23", "10445.09", "3743.73", "6751.60", "2255.13"), column(market, R.id.tvPrice));
		assertEquals(List.of("+0.82%", "-0.64%", "+0.41%", "-1.15%", "+1.73%"), column(market, R.id.tvRate));
		assertEquals(List.of("多", "空", "多", "空", "多"), column(market, R.id.tvStatus));
		// a header tap sorts ascending, the next descending, and another column starts ascending
		text(market, R.id.tvPrice).performClick();
		// Ascending price puts 2255.13 first and 10445.09 last.
		assertEquals(List.of("创业板指", "上证指数", "沪深300", "中小板指", "深证成指"), column(market, R.id.tvTitle));
		text(market, R.id.tvPrice).performClick();
		assertEquals(List.of("深证成指", "中小板指", "沪深300", "上证指数", "创业板指"), column(market, R.id.tvTitle));
		text(market, R.id.tvRate).performClick();
		assertEquals(List.of("-1.15%", "-0.64%", "+0.41%", "+0.82%", "+1.73%"), column(market, R.id.tvRate));
		clickRow(market, 0);
		assertEquals(33953437, App.stockid);
		started(market, StockActivity.class);
		// rows at one price keep their order; a blank close or status reads as 0; a reply without rows keeps them
		server.route("url/33689", q -> ("{'Stockdata':[{'StockId':1,'CCode':'1','CName':'甲','NewPrice':3000,'LastClose':'','BStype':1},"
				+ "{'StockId':2,'CCode':'2','CName':'乙','NewPrice':2000,'LastClose':2000,'BStype':''},"
				+ "{'StockId':3,'CCode':'3','CName':'丙','NewPrice':3000,'LastClose':3000,'BStype':1},"
				+ "{'StockId':4,'CCode':'4','CName':'丁','NewPrice':1000,'LastClose':1000,'BStype':2}]}").replace('\'', '"'));
		((MarketActivity) market).refresh();
		TestSupport.waitFor(() -> rows(market) == 4);
		// Row 0's blank LastClose reads as 0 and shows +0.00%; row 1's blank BStype shows -.
		assertEquals(List.of("+0.00%", "-"), List.of(cell(market, R.id.tvRate, 0), cell(market, R.id.tvStatus, 1)));
		text(market, R.id.tvPrice).performClick();
		// Ascending prices 1000, 2000, 3000, 3000: 甲 and 丙 tie and keep their reply order.
		assertEquals(List.of("丁", "乙", "甲", "丙"), column(market, R.id.tvTitle));
		server.route("url/33689", q -> "{}");
		((MarketActivity) market).refresh();
		// The last reply has no Stockdata; after a second to handle it, all four rows remain.
		long end = System.currentTimeMillis() + 1000; // time for the reply to be handled
		TestSupport.waitFor(() -> System.currentTimeMillis() > end);
		assertEquals(4, rows(market));
	}

	@Test
	public void sectorTabTotalsItsStocksSortsAndListsASectorsStocksByRise() {
		Activity plate = tab(tab(signIn(true), 3), 1);
		TestSupport.waitFor(() -> rows(plate) == 5);
		assertEquals(List.of("银行", "食品饮料", "房地产", "沪市蓝筹", "创业成长"), column(plate, R.id.tvTitle));
		// amounts in millions, and the average rise of the sector's stocks
		assertEquals(List.of("491.38", "885.16", "646.21", "1376.54", "3328.56"), column(plate, R.id.tvAmount));
		assertEquals(List.of("+1.29%", "-2.31%", "-0.71%", "-0.34%", "+1.98%"), column(plate, R.id.tvRate));
		assertEquals(List.of("多", "多", "空", "-", "空"), column(plate, R.id.tvStatus));
		text(plate, R.id.tvAmount).performClick();
		text(plate, R.id.tvAmount).performClick();
		// Two taps on the amount header give descending amounts, 3328.56 first and 491.38 last.
		assertEquals(List.of("创业成长", "沪市蓝筹", "食品饮料", "房地产", "银行"), column(plate, R.id.tvTitle));
		clickRow(plate, 1);
		PlateStockActivity stocks = started(plate, PlateStockActivity.class);
		assertEquals("沪市蓝筹", text(stocks, R.id.tvHeader).getText().toString());
		TestSupport.waitFor(() -> rows(stocks) == 3);
		assertEquals(List.of("江海银行", "武岭钢铁", "云岭酒业"), column(stocks, R.id.tvTitle)); // highest rise first
		assertEquals(List.of("10.99", "4.12", "164.41"), column(stocks, R.id.tvPrice));
		assertEquals(List.of("+1.29%", "+0.00%", "-2.31%"), column(stocks, R.id.tvRate));
		clickRow(stocks, 2);
		assertEquals(LIQUOR, App.stockid);
		started(stocks, StockActivity.class);
		// a blank price or rise reads as 0, and a reply without the stocks keeps them
		server.route("url/34306", q -> "{'stockItem':[{'stockID':1,'stockCode':'1','stockName':'甲','NewPrice':'','rise':500},{'stockID':2,'stockCode':'2','stockName':'乙','NewPrice':3000,'rise':''}]}".replace('\'', '"'));
		stocks.refresh();
		TestSupport.waitFor(() -> rows(stocks) == 2);
		// A blank price reads 0.00 and 3000 shows 3.00; a rise of 500 shows +0.50%, so rise is in
		// hundredths of a percent.
		assertEquals(List.of("0.00", "3.00"), column(stocks, R.id.tvPrice));
		assertEquals(List.of("+0.50%", "+0.00%"), column(stocks, R.id.tvRate));
		server.route("url/34306", q -> "{}");
		stocks.refresh();
		long end = System.currentTimeMillis() + 1000; // time for the reply to be handled
		TestSupport.waitFor(() -> System.currentTimeMillis() > end);
		assertEquals(2, rows(stocks));
	}

	@Test
	public void poolsFillForVipOnlyAndOthersCanDial() {
		Activity buy = tab(tab(signIn(false), 3), 2);
		// Without VIP the buy pool shows the phone panel llRight and hides the header llTitle.
		assertEquals(View.VISIBLE, buy.findViewById(R.id.llRight).getVisibility());
		assertEquals(View.GONE, buy.findViewById(R.id.llTitle).getVisibility());
		buy.findViewById(R.id.ivPhone).performClick();
		assertEquals("tel:" + App.tel, shadowOf(buy).getNextStartedActivity().getDataString());

		// A second sign-in, now as VIP; tabs 2 and 3 of the service tab are the buy and sell
		// pools.
		Activity service = tab(signIn(true), 3), vipBuy = tab(service, 2), sell = tab(service, 3);
		TestSupport.waitFor(() -> rows(vipBuy) == 3 && rows(sell) == 2);
		assertEquals(List.of("云岭酒业", "东方数讯", "江海银行"), column(vipBuy, R.id.tvTitle));
		assertEquals(List.of("164.41", "22.36", "10.99"), column(vipBuy, R.id.tvPrice));
		assertEquals(List.of("-2.31%", "+4.68%", "+1.29%"), column(vipBuy, R.id.tvRate));
		assertEquals(List.of("多", "多", "多"), column(vipBuy, R.id.tvStatus));
		assertEquals(List.of("空", "空"), column(sell, R.id.tvStatus));
		// One tap on the price header sorts ascending: 4.12 comes before the other stock.
		text(sell, R.id.tvPrice).performClick();
		assertEquals(List.of("武岭钢铁", "南山置业"), column(sell, R.id.tvTitle));
		clickRow(sell, 1);
		assertEquals(ESTATE, App.stockid);
		started(sell, StockActivity.class);
		// a blank price or rise reads as 0, and a reply without the pool keeps it
		server.route("url/34144", q -> "{'Shodata':[{'StockId':1,'CCode':'1','CName':'甲','NewPrice':'','Rise':129},{'StockId':2,'CCode':'2','CName':'乙','NewPrice':3000,'Rise':''}]}".replace('\'', '"'));
		((PoolBuyActivity) vipBuy).refresh();
		TestSupport.waitFor(() -> rows(vipBuy) == 2);
		assertEquals(List.of("0.00", "3.00"), column(vipBuy, R.id.tvPrice));
		// A Rise of 129 shows +1.29%, in hundredths of a percent as for sectors.
		assertEquals(List.of("+1.29%", "+0.00%"), column(vipBuy, R.id.tvRate));
		server.route("url/34144", q -> "{}");
		((PoolBuyActivity) vipBuy).refresh();
		long end = System.currentTimeMillis() + 1000; // time for the reply to be handled
		TestSupport.waitFor(() -> System.currentTimeMillis() > end);
		assertEquals(2, rows(vipBuy));
	}

	@Test
	public void rowsShowRisesRedFallsGreenFlatGreyAndRecycledRowsTurnGreyAgain() {
		server.market.watchlist("mia").addAll(List.of(BANK, LIQUOR, HALTED));
		IstockActivity istock = (IstockActivity) tab(signIn(true), 1);
		TestSupport.waitFor(() -> rows(istock) == 3 && !"0.00".equals(cell(istock, R.id.tvPrice, 0)));
		// Colours in watchlist order: BANK rises (red), LIQUOR falls (0xff009933), HALTED is flat
		// (0xffbbbbbb).
		int[] colours = { Color.RED, 0xff009933, 0xffbbbbbb };
		List<String> status = List.of("多", "多", "-"); // VIP: codes 4, 1 and 0
		ListView list = list(istock);
		// One row view goes back in as convertView for every position, so each row must set all
		// its colours itself instead of keeping a fresh view's defaults.
		View recycled = rowView(istock, 0);
		for (int i = 0; i < 3; i++) {
			View row = list.getAdapter().getView(i, recycled, list);
			assertEquals(colours[i], ((TextView) row.findViewById(R.id.tvPrice)).getCurrentTextColor());
			assertEquals(colours[i], ((TextView) row.findViewById(R.id.tvRate)).getCurrentTextColor());
			assertEquals(status.get(i), text(row, R.id.tvStatus));
			// The status text is red for both 多 rows and grey for the - row.
			assertEquals(i < 2 ? Color.RED : 0xffbbbbbb, ((TextView) row.findViewById(R.id.tvStatus)).getCurrentTextColor());
		}
	}

	@Test
	public void titleSortKeysKeepCapitalLetters() {
		assertEquals("STYLA", App.spell("ST云岭A")); // initials, upper case like the pinyin
	}
}
