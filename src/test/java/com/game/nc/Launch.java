/*
 * Walks the app's launch path under Robolectric: it resolves the package's launch intent, builds
 * PreActivity with it, pumps the main looper until the splash finishes, prints the unpacked
 * install files and the ROM copy, then builds whichever activity the splash started. The static
 * helpers are shared with PreActivityTest, and delete runs last because it wipes the files print
 * reports.
 */
package com.game.nc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does the launcher's part for the app under Robolectric and prints what it did.
 * Run with {@code mvn -q test -Dtest=Launch}.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	/**
	 * Directory the splash unpacks into; PreActivityTest checks files against it and wipes it
	 * after each test.
	 */
	static final File INSTALL_DIR = new File("/data/data/com.game.nc");

	@Test
	public void launch() throws Exception {
		// Sends android.util.Log output to stdout so the app's log lines appear alongside the
		// printed report.
		ShadowLog.stream = System.out;
		Intent launchIntent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.game.nc");
		System.out.println("launched: " + launchIntent.getComponent().getClassName());
		ActivityController<PreActivity> splash = Robolectric.buildActivity(PreActivity.class, launchIntent).setup();
		// setup() only drives create, start and resume; the splash's later work runs only when
		// runUntilFinishing idles the looper.
		runUntilFinishing(splash.get());
		print(INSTALL_DIR);
		System.out.println("ROM copy: " + PreActivity.targetFile + " (" + PreActivity.targetFile.length() + " bytes)");

		// The shadow records the intent the splash passed to startActivity instead of launching
		// it.
		Intent started = shadowOf(splash.get()).getNextStartedActivity();
		splash.pause().stop().destroy();
		// asSubclass throws ClassCastException if the named class is not an Activity.
		Class<? extends Activity> next = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
		Activity emulator = Robolectric.buildActivity(next, started).setup().get();
		System.out.println("started and resumed: " + emulator.getClass().getName());
		delete(INSTALL_DIR);
	}

	/** Runs the main looper in real time until the activity is finishing, for ten seconds at most. */
	static void runUntilFinishing(Activity activity) throws InterruptedException {
		// Sleeping between idles lets work on other threads advance; on timeout it returns
		// silently, so callers must check isFinishing themselves.
		for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Only regular files are printed, with their sizes; directories just recurse.
	 */
	static void print(File file) {
		if (file.isDirectory()) {
			for (File child : file.listFiles()) {
				print(child);
			}
		} else {
			System.out.println("unpacked: " + file + " (" + file.length() + " bytes)");
		}
	}

	/**
	 * Children go first because File.delete fails on a non-empty directory; listFiles is null for
	 * plain or missing files, so an absent install is fine.
	 */
	static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
