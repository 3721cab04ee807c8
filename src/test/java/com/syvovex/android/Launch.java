package com.syvovex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvovex.android.activity.LoginActivity;
import com.syvovex.android.activity.StartActivity;
import com.syvovex.stub.StandInServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start (mvn test -Dtest=Launch, kept out of the default run): brings up the stand-in
 * server on loopback, points App at it, runs the launcher StartActivity under Robolectric and prints
 * each screen the user reaches with the text on it. With -Duser=NAME -Dpassword=PASS it also signs in
 * on the login screen (the stand-in server then holds that account).
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() throws Exception {
		StandInServer server = TestSupport.server();
		// Both properties default to empty, and an empty user skips both the account creation and
		// the sign-in step below.
		String user = System.getProperty("user", "");
		String password = System.getProperty("password", "");
		if (!user.isEmpty())
			server.accounts.createUser(user, password, "13800000000");
		Activity screen = Robolectric.setupActivity(StartActivity.class);
		show(screen);
		// Advances the paused main looper by two seconds, so main-thread work posted with a delay
		// of up to that long runs before TestSupport.started looks for the LoginActivity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		screen = TestSupport.started(screen, LoginActivity.class);
		show(screen);
		if (!user.isEmpty()) {
			screen = TestSupport.signIn(screen, user, password);
			show(screen);
		}
		server.stop();
	}

	private static void show(Activity screen) {
		System.out.println("== screen: " + screen.getClass().getSimpleName());
		if (screen instanceof ActivityGroup) {
			Activity tab = ((ActivityGroup) screen).getCurrentActivity();
			if (tab != null)
				screen = tab;
			System.out.println("== tab: " + screen.getClass().getSimpleName());
		}
		// Lets 1.5 s of wall-clock time pass through TestSupport.waitFor, so replies still in
		// flight can land before the tree is printed.
		long end = System.currentTimeMillis() + 1500;
		TestSupport.waitFor(() -> System.currentTimeMillis() > end);
		print(screen.getWindow().getDecorView(), "");
	}

	private static void print(View view, String indent) {
		// A view that is not VISIBLE, whether invisible or gone, ends the walk for its whole
		// subtree.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty field prints its hint in square brackets instead; with no hint either,
			// nothing is printed for it.
			String shown = text.getText().length() > 0 ? text.getText().toString() : text.getHint() == null ? "" : "[" + text.getHint() + "]";
			if (!shown.isEmpty())
				System.out.println(indent + shown);
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
