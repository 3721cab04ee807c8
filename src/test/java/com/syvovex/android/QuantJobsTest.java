package com.syvovex.android;

import static com.syvovex.android.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvovex.android.activity.*;
import com.syvovex.android.adapter.HoldAdapter;
import com.syvovex.stub.StandInServer;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class QuantJobsTest {

	private StandInServer server;
	/**
	 * Set by quantTab, so tests can reach the main screen's other tabs after signing in.
	 */
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.server();
		server.accounts.createUser("leo", "pass88", null);
		// Share requests recorded in WXAPIFactory.sent would otherwise pile up across tests; the
		// share test expects exactly four.
		WXAPIFactory.sent.clear();
		// a fresh process: AutoActivity sets these only for a guest
		App.auto_guest = true;
		App.auto_guest_overdue = false;
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Signs "leo" in on the login screen and opens the quant tab of the main screen it leads to. */
	private AutoActivity quantTab() {
		return quantTab("leo", "pass88");
	}

	/** Signs the user in instead. */
	private AutoActivity quantTab(String user, String password) {
		main = signIn(Robolectric.setupActivity(LoginActivity.class), user, password);
		// Tab 2 of the main screen is the quant tab.
		return (AutoActivity) tab(main, 2);
	}

	/** The quant tab once its summary has loaded. */
	private AutoActivity summary() {
		AutoActivity auto = quantTab();
		// The summary counts as loaded once tvValue has text; tests without a bound account wait
		// on llIntro instead.
		TestSupport.waitFor(() -> text(auto, R.id.tvValue).length() > 0);
		return auto;
	}

	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Taps the view and creates the activity it started, as the system would. */
	private static <T extends Activity> T open(Activity a, int id, Class<T> cls) {
		// started() builds the activity from the intent the tap queued, so the tap must come
		// first.
		click(a, id);
		return started(a, cls);
	}

	/** Hands the finished child's result back to the activity that started it. */
	private static void returnResult(Activity parent, Activity child) {
		// The child must have called finish; its own intent is passed as the request the parent
		// sent.
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	private static ListView list(Activity a, int id, int rows) {
		ListView list = (ListView) a.findViewById(id);
		// Adapters fill after a reply, so this waits until the adapter exists and holds exactly
		// the expected count.
		TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
		return list;
	}

	private static View row(ListView list, int i) {
		return list.getAdapter().getView(i, null, list);
	}

	/** A column read top to bottom. */
	private static String column(ListView list, int id) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			out.add(text(row(list, i), id));
		// Joined with | so a whole column compares with one string, e.g. 164.41|10.99|22.36|8.36.
		return String.join("|", out);
	}

	/** Taps row i and checks it opens that stock's StockActivity. */
	private static void tapOpensStock(Activity a, ListView list, int i, int stockid) {
		list.performItemClick(row(list, i), i, i);
		// getNextStartedActivity also takes the intent off the queue, so each tap is checked once.
		assertEquals(StockActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals(stockid, App.stockid);
	}

	@Test
	public void noAccountShowsIntroAndBindsPhoneWithSentCode() {
		AutoActivity auto = quantTab();
		TestSupport.waitFor(() -> shown(auto, R.id.llIntro));
		assertFalse(shown(auto, R.id.llContent));
		MobileActivity mobile = open(auto, R.id.ivConnect, MobileActivity.class);
		text(mobile, R.id.etCell).setText("13712345678");
		String www = App.www;
		App.www = www + "gone/"; // a failed call (404) can be tried again
		mobile.findViewById(R.id.bSend).performClick();
		waitToast("连接错误，请重试");
		// After the failed call the send button is enabled again, so the user can retry.
		assertTrue(mobile.findViewById(R.id.bSend).isEnabled());
		App.www = www;
		mobile.findViewById(R.id.bSend).performClick();
		TestSupport.waitFor(() -> shown(mobile, R.id.llStep2));
		// lastCode returns the code the server made for this number, which the user would
		// otherwise receive by message.
		text(mobile, R.id.etCode).setText(server.accounts.lastCode("13712345678"));
		App.www = www + "gone/";
		mobile.findViewById(R.id.bSave).performClick();
		waitToast("连接错误，请重试");
		assertTrue(mobile.findViewById(R.id.bSave).isEnabled());
		App.www = www;
		mobile.findViewById(R.id.bSave).performClick();
		TestSupport.waitFor(mobile::isFinishing);
		assertTrue(App.cellsure);
		assertEquals(Activity.RESULT_OK, shadowOf(mobile).getResultCode());
	}

	@Test
	public void bindAnswersEachWrongFieldThenBindsAndTabShowsSummary() {
		AutoActivity auto = quantTab();
		TestSupport.waitFor(() -> shown(auto, R.id.llIntro));
		BindActivity bind = open(auto, R.id.ivUser, BindActivity.class);
		// Each try changes one field from the good set (pass88, lqy80001, qt800001), and the toast
		// names that field; only the last try binds.
		String[][] tries = { { "bad", "lqy80001", "qt800001", "错误的自然道账户密码" },
				{ "pass88", "nobody", "qt800001", "错误的量化账户用户" },
				{ "pass88", "lqy80001", "bad", "错误的量化账户密码" },
				{ "pass88", "lqy80001", "qt800001", "恭喜绑定成功" } };
		for (String[] t : tries) {
			text(bind, R.id.etPassword).setText(t[0]);
			text(bind, R.id.etAutoname).setText(t[1]);
			text(bind, R.id.etAutopass).setText(t[2]);
			bind.findViewById(R.id.buttonSubmit).performClick();
			waitToast(t[3]);
		}
		assertEquals("80001", App.autouser);
		// No requested URL contains either password as it was typed.
		assertTrue(server.requested.stream().noneMatch(u -> u.contains("pass88") || u.contains("qt800001")));
		// Handing the result back makes the tab reload and show the summary in place of the intro.
		returnResult(auto, bind);
		TestSupport.waitFor(() -> text(auto, R.id.tvValue).length() > 0);
		assertFalse(shown(auto, R.id.llIntro));
		assertEquals("2.3456", text(auto, R.id.tvValue).getText().toString());
		// the binding is kept: a new session finds it
		assertEquals("2.3456", text(summary(), R.id.tvValue).getText().toString());
	}

	@Test
	public void boundAccountShowsSummaryInRedWithListButton() {
		server.quant.bind("leo", "80001");
		AutoActivity auto = summary();
		assertEquals("31.20%|2.3456|134.56%|0.45%", text(auto, R.id.tvYears).getText() + "|" + text(auto, R.id.tvValue).getText() + "|"
				+ text(auto, R.id.tvRate).getText() + "|" + text(auto, R.id.tvChange).getText());
		// A positive value and change show red.
		assertEquals(Color.RED, text(auto, R.id.tvValue).getCurrentTextColor());
		assertEquals(Color.RED, text(auto, R.id.tvChange).getCurrentTextColor());
		assertTrue(shown(auto, R.id.ivShare));
		assertTrue(shown(auto, R.id.ivList));
		// A bound account without a trial clears auto_guest, which setUp had set.
		assertFalse(App.auto_guest);
	}

	@Test
	public void summaryColoursFollowValueAndLossShowsNoPlusSign() {
		// the trial account is up (value 1.0087) at under 1% a year: value and rate red
		server.quant.setGuestTrial("leo", now() + 86400);
		AutoActivity trial = summary();
		assertEquals(Color.RED, text(trial, R.id.tvValue).getCurrentTextColor());
		assertEquals(Color.RED, text(trial, R.id.tvRate).getCurrentTextColor());
		// Binding 80003 gives a loss: 0.9596 and -4.04%, in green 0xFF009933 with no plus sign,
		// and the 0.00% change is green too.
		server.quant.bind("leo", "80003");
		AutoActivity auto = summary();
		assertEquals("0.9596|-4.04%|0.00%", text(auto, R.id.tvValue).getText() + "|" + text(auto, R.id.tvRate).getText() + "|"
				+ text(auto, R.id.tvChange).getText());
		assertEquals(0xFF009933, text(auto, R.id.tvValue).getCurrentTextColor());
		assertEquals(0xFF009933, text(auto, R.id.tvChange).getCurrentTextColor());
		AutoAccountActivity account = open(auto, R.id.tvAccount, AutoAccountActivity.class);
		TestSupport.waitFor(() -> text(account, R.id.tvValue).length() > 0);
		// A zero raise prints as 0.00% with no sign.
		assertEquals("0.00%", text(account, R.id.tvRaise).getText().toString());
		assertEquals(0xFF009933, text(account, R.id.tvValue).getCurrentTextColor());
	}

	/** The account summary's fields once loaded, in screen order. */
	private static String accountFields(AutoAccountActivity account) {
		// Waits until the real name has text, taken as all the fields having loaded.
		TestSupport.waitFor(() -> text(account, R.id.tvRealname).length() > 0);
		int[] ids = { R.id.tvRaise, R.id.tvValue, R.id.tvRealname, R.id.tvCompany, R.id.tvAsset, R.id.tvTurnover, R.id.tvHolds, R.id.tvPosition };
		StringBuilder shown = new StringBuilder();
		for (int id : ids)
			shown.append(text(account, id).getText()).append('|');
		return shown.toString();
	}

	@Test
	public void accountSummaryFills() {
		server.quant.bind("leo", "80001");
		AutoAccountActivity account = open(summary(), R.id.tvAccount, AutoAccountActivity.class);
		assertEquals("+0.45%|2.3456|林清远|江海证券|1263050.00|3.25|4|80.00%|", accountFields(account));
		// A raise of 0.45 shows as +0.45% in red.
		assertEquals(Color.RED, text(account, R.id.tvRaise).getCurrentTextColor());
		// a company name shorter than four characters shows whole, and the fields after it fill
		server.accounts.createUser("kai", "pass99", null);
		server.quant.bind("kai", "80003");
		AutoActivity auto = quantTab("kai", "pass99");
		TestSupport.waitFor(() -> text(auto, R.id.tvValue).length() > 0);
		assertEquals("0.00%|0.9596|周慕白|中金所|2105300.00|0.42|1|7.80%|", accountFields(open(auto, R.id.tvAccount, AutoAccountActivity.class)));
	}

	@Test
	public void holdingsFillSortAndOpenStock() {
		server.quant.bind("leo", "80001");
		AutoActivity auto = summary();
		App.width = auto.getResources().getDisplayMetrics().widthPixels; // as StartActivity sets it
		AutoHoldActivity hold = open(auto, R.id.tvHolding, AutoHoldActivity.class);
		ListView list = list(hold, R.id.listviewHold, 4);
		assertEquals("云岭酒业|江海银行|东方数讯|南山置业", column(list, R.id.tvTitle));
		assertEquals("164.41|10.99|22.36|8.36", column(list, R.id.tvPrice));
		// Profit prints one decimal with a sign; the flat holding shows +0.0 and +0.00%.
		assertEquals("+28420.0|-10800.0|+45120.0|+0.0", column(list, R.id.tvProfit));
		assertEquals("+9.46%|-3.17%|+20.22%|+0.00%", column(list, R.id.tvRate));
		assertEquals(0xff009933, ((TextView) row(list, 1).findViewById(R.id.tvRate)).getCurrentTextColor());
		// the losing row's view reused for the flat holding turns grey; header and rows share column widths
		View flat = list.getAdapter().getView(3, row(list, 1), list);
		assertEquals(0xffbbbbbb, ((TextView) flat.findViewById(R.id.tvRate)).getCurrentTextColor());
		for (int id : new int[] { R.id.tvNumber, R.id.tvPrice })
			assertEquals(text(hold, id).getMaxWidth(), ((TextView) flat.findViewById(id)).getMaxWidth());
		// Ascending profit: -10800.0, +0.0, +28420.0, +45120.0; the second tap reverses it.
		hold.findViewById(R.id.tvProfit).performClick();
		assertEquals("江海银行|南山置业|云岭酒业|东方数讯", column(list, R.id.tvTitle));
		hold.findViewById(R.id.tvProfit).performClick();
		assertEquals("东方数讯|云岭酒业|南山置业|江海银行", column(list, R.id.tvTitle));
		tapOpensStock(hold, list, 0, 33854491);
		assertEquals("东方数讯", App.stock);
		// a reply without the Data array keeps the holdings shown
		server.route("out/50000007", q -> "{}");
		hold.refresh();
		long end = System.currentTimeMillis() + 1000; // time for the reply to be handled
		TestSupport.waitFor(() -> System.currentTimeMillis() > end);
		assertEquals(4, list.getAdapter().getCount());
	}

	@Test
	public void ordersFillSortAndOpenStock() {
		server.quant.bind("leo", "80001");
		AutoTradeActivity trade = open(summary(), R.id.tvTrading, AutoTradeActivity.class);
		ListView list = list(trade, R.id.listviewTrade, 3);
		assertEquals("09:31:05|10:15:42|13:48:10", column(list, R.id.tvTime));
		assertEquals("2000|-5000|200", column(list, R.id.tvNumber));
		assertEquals("22.10|11.05|165.00", column(list, R.id.tvPrice1));
		// An order with no matched price shows - in the second price column.
		assertEquals("22.08|-|164.80", column(list, R.id.tvPrice2));
		trade.findViewById(R.id.tvNumber).performClick();
		// Quantity sorts by size regardless of sign: 200, 2000, -5000 ascending, then the reverse.
		assertEquals("200|2000|-5000", column(list, R.id.tvNumber));
		trade.findViewById(R.id.tvNumber).performClick();
		assertEquals("-5000|2000|200", column(list, R.id.tvNumber));
		tapOpensStock(trade, list, 0, 17377216);
		assertEquals("江海银行", App.stock);
	}

	@Test
	public void historyDropsEmptyTradesSortsAndOpensStock() {
		server.quant.bind("leo", "80001");
		AutoHistoryActivity history = open(summary(), R.id.tvHistory, AutoHistoryActivity.class);
		ListView list = list(history, R.id.listviewHistory, 4);
		assertEquals("2024-03-20|2024-03-18|2024-03-14|2024-03-11", column(list, R.id.tvDate));
		assertEquals("买入|卖出|买入|买入", column(list, R.id.tvDirect));
		assertEquals("600519|300059|600000|000002", column(list, R.id.tvTitle));
		history.findViewById(R.id.tvDate).performClick();
		// Rows arrive newest first; the first tap on the date header sorts them ascending.
		assertEquals("2024-03-11|2024-03-14|2024-03-18|2024-03-20", column(list, R.id.tvDate));
		history.findViewById(R.id.tvPrice).performClick();
		history.findViewById(R.id.tvPrice).performClick();
		// Two taps on the price header give descending prices.
		assertEquals("158.60|21.95|11.35|8.36", column(list, R.id.tvPrice));
		tapOpensStock(history, list, 3, 33554434);
	}

	@Test
	public void guestFlagsFollowTrialAndVip() {
		// a running trial: guest, names masked, no list button
		server.quant.setGuestTrial("leo", now() + 86400);
		AutoActivity auto = summary();
		assertTrue(App.auto_guest);
		assertFalse(App.auto_guest_overdue);
		assertFalse(shown(auto, R.id.ivList));
		AutoAccountActivity account = open(auto, R.id.tvAccount, AutoAccountActivity.class);
		TestSupport.waitFor(() -> text(account, R.id.tvRealname).length() > 0);
		// Name and company are masked, reading together as six × marks.
		assertEquals("××××××", text(account, R.id.tvRealname).getText() + "" + text(account, R.id.tvCompany).getText());
		// the trial has ended: overdue panels instead of the lists
		server.quant.setGuestTrial("leo", now() - 60);
		AutoActivity ended = summary();
		assertTrue(App.auto_guest_overdue);
		for (Class<? extends Activity> cls : new Class[] { AutoHoldActivity.class, AutoTradeActivity.class, AutoHistoryActivity.class }) {
			// Each list screen is opened from its own field on the summary.
			int id = cls == AutoHoldActivity.class ? R.id.tvHolding : cls == AutoTradeActivity.class ? R.id.tvTrading : R.id.tvHistory;
			Activity screen = open(ended, id, cls);
			// An ended trial shows llOverdue in place of the list header.
			assertTrue(shown(screen, R.id.llOverdue));
			assertFalse(shown(screen, R.id.llHeader));
		}
		// a VIP is never overdue
		server.accounts.setVip("leo", now() + 86400);
		summary();
		assertFalse(App.auto_guest_overdue);
	}

	@Test
	public void mediatorListsOwnAccountsOrAllForManagerAndPickReloadsTab() {
		server.quant.bind("leo", "80001");
		server.quant.bind("leo", "80003");
		MediatorActivity mediator = open(summary(), R.id.ivList, MediatorActivity.class);
		// A plain user sees only their own two bound accounts.
		ListView list = list(mediator, R.id.lvMediator, 2);
		assertEquals("林清远|周慕白", column(list, R.id.tvRealname));
		// Asset shows in ten-thousands to one decimal: 1263050.00 becomes 126.3, and 2105300.00
		// becomes 210.5.
		assertEquals("126.3|210.5", column(list, R.id.tvAsset));
		assertEquals("+0.45|0.00", column(list, R.id.tvRaise));
		mediator.findViewById(R.id.tvAsset).performClick();
		// Two taps on the asset header give descending order.
		mediator.findViewById(R.id.tvAsset).performClick();
		assertEquals("210.5|126.3", column(list, R.id.tvAsset));

		// As manager the user sees every account on the server, three here.
		server.accounts.setManager("leo", now() + 86400);
		AutoActivity auto = summary();
		MediatorActivity all = open(auto, R.id.ivList, MediatorActivity.class);
		ListView everyone = list(all, R.id.lvMediator, 3);
		assertEquals("林清远|量化体验账|周慕白", column(everyone, R.id.tvRealname));
		// Picking row 2, the 80003 account, finishes the list; its result makes the tab reload for
		// that account, shown by the value 0.9596.
		everyone.performItemClick(row(everyone, 2), 2, 2);
		returnResult(auto, all);
		TestSupport.waitFor(() -> text(auto, R.id.tvValue).getText().toString().equals("0.9596"));
		assertEquals("80003", App.autouser);
	}

	/** The canvas of the last draw. */
	private static ShadowCanvas drawn;

	/** Lays the view out, draws it on a bitmap and returns the texts it drew. */
	private static List<String> draw(View view) {
		// Keeps the canvas so a test can still check a drawn text's paint after reading the texts.
		return drawnTexts(drawn = TestSupport.draw(view));
	}

	@Test
	public void valueChartLoadsAgainstCsi300AndComparesPickedFund() {
		// 30 weekdays: CSI 300 3639.62 -> 3728.44, the account 2.261 -> 2.3456 with no record on the second day
		server.quant.bind("leo", "80001");
		AutoValueActivity value = open(summary(), R.id.rlTotal, AutoValueActivity.class);
		View chart = value.findViewById(R.id.autoview);
		draw(chart);
		TestSupport.waitFor(() -> draw(chart).contains("量化净值"));
		List<String> texts = draw(chart);
		// 3728.44 / 3639.62 ≈ 1.0244 and 2.3456 / 2.261 ≈ 1.0374: both lines are scaled to their
		// first day.
		assertTrue(texts.toString(), texts.contains("沪深300") && texts.contains("1.0244") && texts.contains("1.0374") && !texts.contains("基金净值"));
		// touching the second of the 30 days (x 157): it keeps the first day's value
		chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 157, 500, 0));
		// 1.0000 is the account's first-day ratio, carried over the day that has no record.
		assertTrue(draw(chart).contains("1.0000"));
		FundActivity fund = open(value, R.id.ivSearch, FundActivity.class);
		text(fund, R.id.etKeyword).setText("110011");
		ListView funds = list(fund, R.id.lvStock, 1);
		funds.performItemClick(row(funds, 0), 0, 0);
		returnResult(value, fund);
		// the fund loads behind an opaque loading text
		assertEquals(List.of("正在加载"), draw(chart));
		assertEquals(0xffffffff, drawn.getDrawnTextEvent(0).paint.getColor());
		TestSupport.waitFor(() -> draw(chart).contains("基金净值"));
		assertEquals("110011", App.auto_fund_code);
		// its daily NAV 3.3812 -> 3.4513 on the touched second day, and 3.339 on the last one, shown on release
		texts = draw(chart);
		// 3.4513 / 3.3812 ≈ 1.0207, read from the text drawn right after the fund's label.
		assertEquals("1.0207", texts.get(texts.indexOf("基金净值") + 1));
		chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 157, 500, 0));
		texts = draw(chart);
		// 3.339 / 3.3812 ≈ 0.9875, the last day's ratio, is shown once the finger lifts.
		assertEquals("0.9875", texts.get(texts.indexOf("基金净值") + 1));
	}

	@Test
	public void valueChartLoadsAgainAfterAReplyWithNoPointsAndDropsAFundThatFails() throws Exception {
		server.quant.bind("leo", "80001");
		AutoActivity auto = summary();
		AutoValueActivity value = null;
		// no asset records, then no CSI 300 bars; a later draw asks again
		for (String call : List.of("api/trader.html", "url/35104")) {
			value = open(auto, R.id.rlTotal, AutoValueActivity.class);
			View chart = value.findViewById(R.id.autoview);
			// One body, with both result and Data empty, serves either call.
			server.route(call, q -> "{\"result\":[],\"Data\":[]}");
			server.requested.clear();
			draw(chart);
			// call.substring(4) drops the "api/" or "url/" prefix, leaving trader.html or 35104 to
			// look for in the requested URLs.
			TestSupport.waitFor(() -> server.requested.toString().contains(call.substring(4)));
			StandInServer failed = server;
			// A fresh server answers the retry; the field is reassigned so tearDown stops it, and
			// the failing one is stopped once the chart recovers.
			server = StandInServer.start();
			TestSupport.waitFor(() -> draw(chart).contains("量化净值"));
			failed.stop();
		}
		// a picked fund whose values fail to load is dropped and the chart drawn without it
		FundActivity fund = open(value, R.id.ivSearch, FundActivity.class);
		text(fund, R.id.etKeyword).setText("110011");
		ListView funds = list(fund, R.id.lvStock, 1);
		server.route("api/fund.html", q -> "{}");
		funds.performItemClick(row(funds, 0), 0, 0);
		returnResult(value, fund);
		View chart = value.findViewById(R.id.autoview);
		TestSupport.waitFor(() -> draw(chart).contains("量化净值"));
		assertFalse(draw(chart).contains("基金净值"));
		// Dropping the fund also clears App.auto_fund_code.
		assertEquals("", App.auto_fund_code);
	}

	/** Opens the share dialog with the button and taps item i of its grid. */
	private static void share(Activity a, int i) {
		a.findViewById(R.id.ivShare).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		GridView grid = (GridView) dialog.findViewById(R.id.mygridview);
		grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
		// Each tap closes the dialog, so the next share() opens a new one.
		assertFalse(dialog.isShowing());
	}

	@Test
	public void shareFromHomeAndQuantTabSendsPageToFriendAndMomentsAndCopiesLink() {
		server.quant.bind("leo", "80001");
		AutoActivity auto = summary();
		HomeActivity home = (HomeActivity) tab(main, 0);
		TestSupport.waitFor(() -> shown(home, R.id.ivShare));
		// Home shares a fixed page; the quant tab's page ends with the bound account, 80001.
		String[] pages = { "http://m.fundapp.example/ndq.html", "http://www.fundsite.example/mobile/auto/80001.html" };
		Activity[] from = { home, auto };
		ClipboardManager clip = (ClipboardManager) auto.getSystemService(Context.CLIPBOARD_SERVICE);
		for (int k = 0; k < 2; k++) {
			// Item 0 sends to a friend, item 1 to moments, and item 2 copies the link.
			share(from[k], 0);
			share(from[k], 1);
			share(from[k], 2);
			assertEquals(pages[k], clip.getText().toString());
			waitToast("复制成功,请浏览器粘贴中打开!");
		}
		assertEquals(4, WXAPIFactory.sent.size());
		String[] titles = { "财富如海，有道则通", "历史年化平均收益率高达30%！", "高效投资新手段", "实盘平均收益十年翻6-15倍，复利创造奇迹！" };
		for (int i = 0; i < 4; i++) {
			SendMessageToWX.Req req = WXAPIFactory.sent.get(i);
			// Even requests go to a chat session and odd ones to the timeline; each source sends
			// two, in page order.
			assertEquals(i % 2 == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline, req.scene);
			assertEquals(pages[i / 2], req.message.mediaObject.webpageUrl);
			assertEquals(titles[i], req.message.title);
		}
	}

	/**
	 * Taps the header twice: the rows, named by their idColumn, then stand by rank ascending, then
	 * descending, rows of equal rank each time in the order they stood in before the tap.
	 */
	private static void sortsKeepingTies(Activity screen, int header, ListView list, int idColumn, Map<String, Integer> rank) {
		Comparator<String> ascending = Comparator.comparing(rank::get);
		for (Comparator<String> order : List.of(ascending, ascending.reversed())) {
			// The expected order is built before each tap, and List.sort is stable, so tied rows
			// keep the order they stood in just before the tap.
			List<String> expected = new ArrayList<String>(Arrays.asList(column(list, idColumn).split("\\|")));
			expected.sort(order);
			click(screen, header);
			assertEquals(String.join("|", expected), column(list, idColumn));
		}
	}

	@Test
	public void headerSortsKeepTiedRowsInOrderBothWays() throws Exception {
		// 100 stocks in four groups, 9.90 to 10.20 on a close of 10: a full watchlist, the buy pool, and 40 sectors of one stock each
		JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/market.json")), StandardCharsets.UTF_8));
		JSONArray sectors = new JSONArray(), pool = new JSONArray();
		Map<String, Integer> byCode = new HashMap<String, Integer>(), bySector = new HashMap<String, Integer>();
		for (int i = 0; i < 100; i++) {
			// g cycles through 0 to 3, so 25 stocks share each rank.
			int id = 17377316 + i, g = i % 4; // codes 600100 and on
			data.getJSONArray("stocks").put(new JSONObject().put("id", id).put("title", "股" + i).put("finance", new JSONArray())
					.put("ticks", new JSONArray()).put("bars", new JSONArray())
					.put("quote", new JSONArray(new double[] { 10, 10, 10.5, 9.5, 9.9 + g / 10.0, 1000, (g + 1) * 1e8, 1 })));
			server.market.watchlist("leo").add(id);
			pool.put(id);
			// Ranks are keyed by the code the list shows, because those lists are read by tvCode.
			byCode.put(App.stockid2sn(id), g);
			// Only the first 40 stocks get a sector, one stock each, ranked by the same group.
			if (i < 40) {
				sectors.put(new JSONObject().put("id", 3000 + i).put("code", "88" + (1000 + i)).put("title", "板块" + i).put("bs", 1)
						.put("stocks", new JSONArray().put(id)));
				bySector.put("板块" + i, g);
			}
		}
		data.put("sectors", sectors).getJSONObject("pools").put("buy", pool);
		server.market.load(data.toString());
		// VIP so the buy pool fills; the binding gives the quant lists something to open.
		server.accounts.setVip("leo", now() + 86400);
		server.quant.bind("leo", "80001");
		AutoActivity auto = summary();

		Activity istock = tab(main, 1);
		ListView watchlist = list(istock, R.id.listviewStock, 100);
		// Rows can show 0.00 before they are priced, so the test waits for a real price first.
		TestSupport.waitFor(() -> !"0.00".equals(text(row(watchlist, 0), R.id.tvPrice)));
		for (int header : new int[] { R.id.tvPrice, R.id.tvRate })
			sortsKeepingTies(istock, header, watchlist, R.id.tvCode, byCode);
		Activity service = tab(main, 3), plate = tab(service, 1), buy = tab(service, 2);
		ListView sectorList = list(plate, R.id.listviewStock, 40), buyList = list(buy, R.id.listviewStock, 100);
		for (int header : new int[] { R.id.tvAmount, R.id.tvRate })
			sortsKeepingTies(plate, header, sectorList, R.id.tvTitle, bySector);
		for (int header : new int[] { R.id.tvPrice, R.id.tvRate })
			sortsKeepingTies(buy, header, buyList, R.id.tvCode, byCode);

		// the quant lists, each handed rows of the server's form in three groups, T0-T5 (history's by code, 12 rows, signed in six)
		JSONArray holds = new JSONArray(), orders = new JSONArray(), traders = new JSONArray(), operates = new JSONArray();
		Map<String, Integer> byName = new HashMap<String, Integer>(), bySize = new HashMap<String, Integer>(), bySigned = new HashMap<String, Integer>();
		for (int i = 0; i < 12; i++) {
			// number's sign follows i's parity and its size follows g = i % 3: i = 0 gives -100, 1
			// gives +200, 2 gives -300, 3 gives +100.
			int g = i % 3, number = (i % 2 * 2 - 1) * (g + 1) * 100, stockid = 17377316 + i;
			operates.put(new JSONObject().put("stockid", stockid).put("number", number).put("price", 10 + g).put("date", "2024-03-01"));
			bySize.put(App.stockid2sn(stockid), g);
			bySigned.put(App.stockid2sn(stockid), number);
			// Only the first six rows go into holdings, orders and traders; history gets all
			// twelve.
			if (i >= 6)
				continue;
			byName.put("T" + i, g);
			holds.put(new JSONObject().put("StockID", stockid).put("StockName", "T" + i).put("StockNumber", (g + 1) * 100)
					.put("BuyPrice", 100000).put("LastPrice", (10 + g) * 10000));
			orders.put(new JSONObject().put("StockID", stockid).put("Time", 36000 + i).put("StockName", "T" + i).put("OrderQty", number)
					.put("OrderPrice", (10 + g) * 10000).put("matchedPrice", (10 + g) * 10000));
			traders.put(new JSONObject().put("userid", 90000 + i).put("realname", "T" + i).put("asset", (g + 1) * 1e6).put("position", g)
					.put("value", g).put("raise", g).put("years", g));
		}
		AutoHoldActivity hold = open(auto, R.id.tvHolding, AutoHoldActivity.class);
		ListView holdList = list(hold, R.id.listviewHold, 4);
		((HoldAdapter) holdList.getAdapter()).setData(new JSONObject().put("Data", holds).toString());
		for (int header : new int[] { R.id.tvNumber, R.id.tvPrice, R.id.tvProfit, R.id.tvRate })
			sortsKeepingTies(hold, header, holdList, R.id.tvTitle, byName);
		AutoTradeActivity trade = open(auto, R.id.tvTrading, AutoTradeActivity.class);
		ListView orderList = list(trade, R.id.listviewTrade, 3);
		((AutoTradeActivity.TradeAdapter) orderList.getAdapter()).setData(new JSONObject().put("Data", orders).toString());
		for (int header : new int[] { R.id.tvNumber, R.id.tvPrice1, R.id.tvPrice2 })
			sortsKeepingTies(trade, header, orderList, R.id.tvTitle, byName);
		AutoHistoryActivity history = open(auto, R.id.tvHistory, AutoHistoryActivity.class);
		ListView historyList = list(history, R.id.listviewHistory, 4);
		((AutoHistoryActivity.TradeAdapter) historyList.getAdapter()).setData(new JSONObject().put("result", operates).toString());
		// The direction header sorts by signed quantity, while the number and price headers below
		// sort by group.
		sortsKeepingTies(history, R.id.tvDirect, historyList, R.id.tvTitle, bySigned);
		for (int header : new int[] { R.id.tvNumber, R.id.tvPrice })
			sortsKeepingTies(history, header, historyList, R.id.tvTitle, bySize);
		MediatorActivity mediator = open(auto, R.id.ivList, MediatorActivity.class);
		// The list holds the one bound account until setData replaces it with six traders.
		ListView traderList = list(mediator, R.id.lvMediator, 1);
		((MediatorActivity.MediatorAdapter) traderList.getAdapter()).setData(new JSONObject().put("result", traders).toString());
		for (int header : new int[] { R.id.tvAsset, R.id.tvPosition, R.id.tvValue, R.id.tvRaise, R.id.tvYears })
			sortsKeepingTies(mediator, header, traderList, R.id.tvRealname, byName);
	}
}
