/*
 * Helpers for Robolectric tests of the app. server() must run before anything that reads App.path,
 * and waitFor() repeatedly runs the main looper so replies that arrive on background threads get
 * handled. signIn() chains typing, a tap, waiting and started() into one step. tab() reaches into
 * a hosting ActivityGroup, and draw() with drawnTexts() record what a view paints.
 */
package com.syvovex.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.syvovex.android.activity.MainActivity;
import com.syvovex.stub.StandInServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

/** What the tests share: the stand-in server, App's state as StartActivity leaves it, waiting for replies, and screen shorthands. */
public class TestSupport {

	/** Starts the stand-in server, points App at it and sets App.path as StartActivity does. */
	public static StandInServer server() throws Exception {
		// App.path must be set before a test builds any activity that reads it. The mkdirs result
		// is ignored, so a directory left by an earlier test does no harm.
		App.path = Environment.getExternalStorageDirectory().getPath() + "/Syvovex";
		new File(App.path).mkdirs();
		return StandInServer.start();
	}

	/** Runs the main looper until the condition holds (App.getJson answers on a background thread). */
	public static void waitFor(BooleanSupplier condition) {
		// The ten-second deadline is fixed at the first call. Each round runs the main looper
		// before checking, so posted callbacks run first, and a condition that is already true
		// returns after one round without sleeping.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			try {
				// The 20 ms pause lets the background thread make progress between checks. An
				// interrupt fails the test rather than being swallowed.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits until the latest toast says text. */
	public static void waitToast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The time now in seconds, as the server's due times count it. */
	public static int now() {
		// Integer division truncates, so 5999 ms gives 5.
		return (int) (System.currentTimeMillis() / 1000);
	}

	/** Types text into the view. */
	public static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** Taps the view. */
	public static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/** The TextView with the id. */
	public static TextView text(Activity a, int id) {
		return (TextView) a.findViewById(id);
	}

	/** The text the view's child shows. */
	public static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Signs the user in on the login screen and creates the MainActivity it starts. */
	public static MainActivity signIn(Activity login, String user, String password) {
		type(login, R.id.etUsername, user);
		type(login, R.id.etPassword, password);
		click(login, R.id.bsLogin);
		// The login screen finishing shows that the sign-in reply was handled. Only then has it
		// fired the intent that started() reads, so this order matters.
		waitFor(login::isFinishing);
		return started(login, MainActivity.class);
	}

	/** Selects tab i of MainActivity or ServiceActivity and returns its activity. */
	public static Activity tab(Activity group, int i) {
		((TabHost) group.findViewById(group instanceof MainActivity ? android.R.id.tabhost : R.id.tabhost)).setCurrentTab(i);
		// The local activity is looked up by the id "tab" + i, so tab 2 is "tab2". The group must
		// have registered its tabs under those ids.
		return ((ActivityGroup) group).getLocalActivityManager().getActivity("tab" + i);
	}

	/** The activity a started last, checked to be a cls and created as the system would. */
	public static <T extends Activity> T started(Activity a, Class<T> cls) {
		Intent intent = shadowOf(a).getNextStartedActivity();
		// If a different activity was started, this fails and names both classes. If nothing was
		// started, the intent is null and this line throws a NullPointerException.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Lays the view out at 1060x1000 and draws it on a bitmap, as the screen would. */
	public static ShadowCanvas draw(View view) {
		// EXACTLY specs force the 1060x1000 size whatever the view's own layout params say. Layout
		// must follow measure before the view can draw.
		view.measure(View.MeasureSpec.makeMeasureSpec(1060, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 1060, 1000);
		Canvas canvas = new Canvas(Bitmap.createBitmap(1060, 1000, Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		// The shadow keeps the draw calls made on the canvas, which drawnTexts() then reads.
		return shadowOf(canvas);
	}

	/** The texts a draw put on the canvas. */
	public static List<String> drawnTexts(ShadowCanvas canvas) {
		List<String> texts = new ArrayList<String>();
		// Texts come back in the order they were drawn, one per drawText event.
		for (int i = 0; i < canvas.getTextHistoryCount(); i++)
			texts.add(canvas.getDrawnTextEvent(i).text);
		return texts;
	}
}
