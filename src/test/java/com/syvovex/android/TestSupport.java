package com.syvovex.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.syvovex.stub.StandInServer;

import java.io.File;
import java.util.function.BooleanSupplier;

/** What the tests share: the stand-in server, App's state as StartActivity leaves it, and waiting for replies. */
public class TestSupport {

	/** Starts the stand-in server, points App at it and sets App.path as StartActivity does. */
	public static StandInServer server() throws Exception {
		App.path = Environment.getExternalStorageDirectory().getPath() + "/Syvovex";
		new File(App.path).mkdirs();
		return StandInServer.start();
	}

	/** Runs the main looper until the condition holds (App.getJson answers on a background thread). */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
