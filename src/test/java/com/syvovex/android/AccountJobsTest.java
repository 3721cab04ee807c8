/*
 * Runs the account screens in Robolectric against a local StandInServer created by TestSupport.
 * Each test begins with the user alice, password secret1 and phone 13800000001. Saved login fields
 * in the SQLiter config store are deleted after each test. Tests drive the activities by typing
 * and clicking, wait on the main looper for replies, and check where each screen goes next.
 * outOfUrls confirms that passwords and SMS codes never appear in a request URL, raw or encoded.
 */
package com.syvovex.android;

import static com.syvovex.android.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syvovex.android.activity.*;
import com.syvovex.stub.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	/**
	 * Every requested URL is recorded in its requested list, which outOfUrls scans.
	 */
	private StandInServer server;
	private SQLiter sqliter;

	@Before
	public void setUp() throws Exception {
		// A new server per test, so users, VIP state and routes set by one test do not carry over.
		server = TestSupport.server();
		server.accounts.createUser("alice", "secret1", "13800000001");
		sqliter = new SQLiter(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		// The saved login fields are removed so a later test does not start with this one's
		// credentials.
		server.stop();
		for (String title : new String[] { "username", "password", "last_login_time" })
			sqliter.del_config(title);
	}

	/**
	 * Returns the class of the activity this one started next. It consumes that entry from the
	 * shadow.
	 */
	private static Class<?> next(Activity a) {
		return shadowOf(shadowOf(a).getNextStartedActivity()).getIntentClass();
	}

	@Test
	public void startLogsInWithSavedCredentialsOnlyWithinTenDays() {
		server.accounts.setVip("alice", now() + 86400);
		sqliter.set_config("username", "alice");
		sqliter.set_config("password", "secret1");
		sqliter.set_config("last_login_time", String.valueOf(now() - 9 * 86400));
		StartActivity start = Robolectric.setupActivity(StartActivity.class);
		TestSupport.waitFor(() -> start.isFinishing());
		assertEquals(MainActivity.class, next(start));
		assertTrue(App.vip);
		assertEquals("alice", App.username);

		sqliter.set_config("last_login_time", String.valueOf(now() - 11 * 86400));
		StartActivity late = Robolectric.setupActivity(StartActivity.class);
		TestSupport.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			return late.isFinishing();
		});
		assertEquals(LoginActivity.class, next(late));
	}

	/** Whether no request's URL holds the secret, plain or encoded. */
	private boolean outOfUrls(String secret) {
		// Checks both the raw and the Uri.encode form. A value like "a&b+c=1" would otherwise slip
		// past when sent encoded.
		return server.requested.stream().noneMatch(u -> u.contains(secret) || u.contains(android.net.Uri.encode(secret)));
	}

	/** The activity StartActivity goes on to, once it finishes. */
	private Class<?> afterStart() {
		// A fresh StartActivity each call, so the test can change the saved config or the server
		// route between calls.
		StartActivity start = Robolectric.setupActivity(StartActivity.class);
		TestSupport.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			return start.isFinishing();
		});
		return next(start);
	}

	@Test
	public void startSendsPasswordOutsideTheUrlAndFallsBackToLoginOnABadReply() {
		server.accounts.createUser("carol", "a&b+c=1", null);
		sqliter.set_config("username", "carol");
		sqliter.set_config("password", "a&b+c=1");
		sqliter.set_config("last_login_time", String.valueOf(now()));
		assertEquals(MainActivity.class, afterStart());
		assertTrue(outOfUrls("a&b+c=1"));
		sqliter.del_config("last_login_time");
		assertEquals(LoginActivity.class, afterStart());
		sqliter.set_config("last_login_time", String.valueOf(now()));
		server.route("www/login.html", q -> "{\"username\":\"carol\"}");
		assertEquals(LoginActivity.class, afterStart());
		server.route("www/login.html", q -> null);
		assertEquals(LoginActivity.class, afterStart());
	}

	@Test
	public void loginChecksFieldsAndReplyAndKeepsCredentials() {
		// Leaving the password empty gives an immediate toast with no request. A wrong password
		// gives the server's error. Logging in with cbKeep checked saves both name and password,
		// and a plain user gets vip false, manager 0 and cellsure false.
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		type(login, R.id.etUsername, "alice");
		click(login, R.id.bsLogin);
		assertEquals("请输入您的密码", ShadowToast.getTextOfLatestToast());
		type(login, R.id.etPassword, "wrong12");
		click(login, R.id.bsLogin);
		waitToast("错误的用户密码");
		type(login, R.id.etPassword, "secret1");
		click(login, R.id.cbKeep);
		click(login, R.id.bsLogin);
		TestSupport.waitFor(() -> login.isFinishing());
		assertEquals(MainActivity.class, next(login));
		assertEquals("alice", sqliter.get_config("username"));
		assertEquals("secret1", sqliter.get_config("password"));
		assertTrue(!App.vip && App.manager == 0 && !App.cellsure);
		// After locking the account, a new LoginActivity shows the kept name already filled in,
		// and logging in reports the lock.
		server.accounts.lock("alice");
		LoginActivity again = Robolectric.setupActivity(LoginActivity.class);
		assertEquals("alice", ((TextView) again.findViewById(R.id.etUsername)).getText().toString());
		type(again, R.id.etPassword, "secret1");
		click(again, R.id.bsLogin);
		waitToast("此账号已被锁定");
		server.accounts.createUser("carol", "a&b+c=1", null);
		signIn(Robolectric.setupActivity(LoginActivity.class), "carol", "a&b+c=1");
		assertTrue(outOfUrls("a&b+c=1"));
	}

	@Test
	public void registerThenLogInWithTheReturnedNameAndPassword() {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		click(login, R.id.bsRegister);
		// RegisterActivity is built from the very Intent LoginActivity started, so its result can
		// be fed back through receiveResult.
		Intent intent = shadowOf(login).getNextStartedActivityForResult().intent;
		Activity register = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
		type(register, R.id.edittextUsername, "bob_2");
		type(register, R.id.edittextCell, "13800000001");
		type(register, R.id.edittextPassword, "secret2");
		type(register, R.id.edittextRepassword, "secret2");
		click(register, R.id.buttonSubmit);
		// Phone 13800000001 is alice's from setUp, so the server answers existed_cell.
		waitToast("这个手机号码已被注册");
		type(register, R.id.edittextCell, "13800000002");
		click(register, R.id.buttonSubmit);
		TestSupport.waitFor(() -> register.isFinishing());
		// Sending the register result back fills the login password field. The following login
		// then succeeds as bob_2.
		shadowOf(login).receiveResult(intent, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
		assertEquals("secret2", ((TextView) login.findViewById(R.id.etPassword)).getText().toString());
		click(login, R.id.bsLogin);
		TestSupport.waitFor(() -> login.isFinishing());
		assertEquals("bob_2", App.username);
		assertTrue(outOfUrls("secret2"));
	}

	@Test
	public void resetPasswordBySmsCodeInTwoSteps() {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		click(login, R.id.tvGetpassword);
		Intent intent = shadowOf(login).getNextStartedActivityForResult().intent;
		Activity reset = Robolectric.buildActivity(GetPasswordActivity.class, intent).setup().get();
		type(reset, R.id.etUsername, "alice");
		type(reset, R.id.etCell, "13900000000");
		click(reset, R.id.bSend);
		waitToast("此用户注册的手机号不正确");
		type(reset, R.id.etCell, "13800000001");
		click(reset, R.id.bSend);
		TestSupport.waitFor(() -> reset.findViewById(R.id.llStep2).getVisibility() == View.VISIBLE);
		type(reset, R.id.etNewpass, "s&cret+9");
		type(reset, R.id.etCode, "x");
		click(reset, R.id.bSave);
		waitToast("验证码验证不通过");
		type(reset, R.id.etCode, server.accounts.lastCode("13800000001"));
		click(reset, R.id.bSave);
		TestSupport.waitFor(() -> reset.isFinishing());
		assertTrue(server.accounts.checkPassword("alice", "s&cret+9"));
		shadowOf(login).receiveResult(intent, shadowOf(reset).getResultCode(), shadowOf(reset).getResultIntent());
		assertEquals("s&cret+9", ((TextView) login.findViewById(R.id.etPassword)).getText().toString());
		assertTrue(outOfUrls("s&cret+9") && outOfUrls("code=" + server.accounts.lastCode("13800000001")));
	}

	@Test
	public void changePassword() {
		// PasswordActivity takes the account from App.username, so it is set before the screen is
		// built.
		App.username = "alice";
		PasswordActivity password = Robolectric.setupActivity(PasswordActivity.class);
		type(password, R.id.etPassword, "s&cret+0");
		type(password, R.id.etNewpassword, "s&cret+3");
		// The mismatch toast appears at once with no request. After that, a wrong current password
		// is rejected by the server before the right one succeeds.
		type(password, R.id.etRepassword, "secret4");
		click(password, R.id.btnSubmit);
		assertEquals("两次密码不一致", ShadowToast.getTextOfLatestToast());
		type(password, R.id.etRepassword, "s&cret+3");
		click(password, R.id.btnSubmit);
		waitToast("当前密码错误");
		type(password, R.id.etPassword, "secret1");
		click(password, R.id.btnSubmit);
		TestSupport.waitFor(() -> password.isFinishing());
		assertTrue(server.accounts.checkPassword("alice", "s&cret+3"));
		assertTrue(outOfUrls("s&cret+3") && outOfUrls("secret1") && outOfUrls("s&cret+0"));
	}

	/**
	 * Shared by the settingsRow calls within one test, so they all use the same MainActivity.
	 */
	private MainActivity main;

	/** SettingActivity as MainActivity's fifth tab, with its row at position clicked. */
	private SettingActivity settingsRow(int position) {
		if (main == null)
			main = Robolectric.setupActivity(MainActivity.class);
		// Index 4 is the fifth tab.
		SettingActivity setting = (SettingActivity) tab(main, 4);
		ListView rows = (ListView) setting.findViewById(R.id.lvSetting);
		// The row view comes straight from the adapter, since the ListView has no laid-out
		// children in the test.
		rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
		return setting;
	}

	@Test
	public void settingsRowsOpenTheirScreensAndProfileShowsWhatAppHolds() {
		App.username = "alice";
		App.cellsure = true;
		App.duetime = now() + 86400;
		// Rows 1 and 2 open the profile and password screens. Rows 5 and 6 open HelpActivity with
		// subjects 1 and 2, which is why the check uses i - 1 for i of 2 and 3.
		int[] positions = { 1, 2, 5, 6 };
		Class<?>[] screens = { ProfileActivity.class, PasswordActivity.class, HelpActivity.class, HelpActivity.class };
		Intent profile = null;
		for (int i = 0; i < positions.length; i++) {
			Intent intent = shadowOf(settingsRow(positions[i])).getNextStartedActivity();
			assertEquals(screens[i], shadowOf(intent).getIntentClass());
			if (i == 0)
				profile = intent;
			if (i >= 2)
				assertEquals(i - 1, intent.getIntExtra("subject", 0));
		}
		Activity shown = Robolectric.buildActivity(ProfileActivity.class, profile).setup().get();
		ListView rows = (ListView) shown.findViewById(R.id.lvSetting);
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
			text.append(((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.tvContent)).getText()).append('|');
		// The profile rows must show, in order, the name, the verified label and the due date
		// formatted by App.timestamp2ymd.
		assertEquals("alice|已验证|" + App.timestamp2ymd(App.duetime) + "|", text.toString());
	}

	@Test
	public void logoutClearsSavedPasswordAndReturnsToLogin() {
		App.username = "alice";
		sqliter.set_config("username", "alice");
		sqliter.set_config("password", "secret1");
		// Row 3 asks for confirmation in a dialog. Its positive button is pressed next.
		SettingActivity setting = settingsRow(3);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> setting.isFinishing());
		assertEquals(LoginActivity.class, next(setting));
		// Logging out blanks the saved password but keeps the account name.
		assertEquals("", sqliter.get_config("password"));
		assertEquals("alice", sqliter.get_config("username"));
	}

	@Test
	public void updateDownloadsNewerVersionButInstallsNoForeignArchive() throws Exception {
		byte[] apk = new byte[5000];
		apk[0] = 'P';
		// The offered version is one above App.version, so the app treats it as newer and offers
		// the update.
		server.accounts.setVersion(App.version + 1, apk);
		SettingActivity setting = settingsRow(7);
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("\n检测到新的版本，是否现在更新\n", shadowOf(offer).getTitle().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		TestSupport.waitFor(() -> !progress.isShowing());
		// The downloaded file must match the served bytes exactly. No install activity may have
		// been started.
		assertArrayEquals(apk, Files.readAllBytes(new File(App.path, "update.apk").toPath()));
		assertNull(shadowOf(setting).getNextStartedActivity());
	}
}
