/*
 * Checks PreActivity's splash: a fullscreen, untitled window with a centred image, the hand-off to
 * the next activity, unpacking of every entry in the nc.so asset zip, and copying the ROM asset to
 * targetFile. Further tests check that existing files survive a launch, that a failed ROM copy
 * leaves no file, and that readBytes drains and closes its stream. The tests use Launch's helpers,
 * and removeInstall wipes the install directory after each test so no test sees another's unpacked
 * files.
 */
package com.game.nc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreActivityTest {
	/**
	 * Asset name of the ROM, which is also the file name the copy gets under external storage.
	 */
	static final String ROM = "究极绿Ⅳ小智版.gba";

	@After
	public void removeInstall() {
		Launch.delete(Launch.INSTALL_DIR);
	}

	/**
	 * Asserting here makes a looper timeout fail at launch rather than in a later check.
	 */
	static PreActivity launch() throws InterruptedException {
		PreActivity activity = Robolectric.buildActivity(PreActivity.class).setup().get();
		Launch.runUntilFinishing(activity);
		assertTrue(activity.isFinishing());
		return activity;
	}

	@Test
	public void launchShowsSplashUnpacksCopiesRomAndHandsOff() throws Exception {
		PreActivity activity = launch();

		Window window = activity.getWindow();
		assertTrue((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue(window.hasFeature(Window.FEATURE_NO_TITLE));
		ViewGroup content = activity.findViewById(android.R.id.content);
		// Walks content, then the first child RelativeLayout, then its first child ImageView; the
		// casts fail if the splash's view tree changes shape.
		RelativeLayout layout = (RelativeLayout) content.getChildAt(0);
		ImageView image = (ImageView) layout.getChildAt(0);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) image.getLayoutParams();
		// getRules holds 0 for an unset verb and RelativeLayout.TRUE (-1) when set, so any nonzero
		// value means centred.
		assertNotEquals(0, params.getRules()[RelativeLayout.CENTER_IN_PARENT]);
		assertEquals("com.fastemulator.gba.MainActivity",
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		int entries = 0;
		try (ZipInputStream zip = new ZipInputStream(activity.getAssets().open("nc.so"))) {
			// Each entry's bytes must equal the file at the same relative path under the install
			// directory.
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null; entries++) {
				File file = new File(Launch.INSTALL_DIR, entry.getName());
				assertArrayEquals(entry.getName(), zip.readAllBytes(), Files.readAllBytes(file.toPath()));
			}
		}
		// With the per-entry checks, this proves both archive entries were unpacked.
		assertEquals(2, entries);

		try (InputStream rom = activity.getAssets().open(ROM)) {
			assertArrayEquals(rom.readAllBytes(), Files.readAllBytes(PreActivity.targetFile.toPath()));
		}
	}

	@Test
	public void launchKeepsFilesAlreadyThere() throws Exception {
		// Seeds one unpacked file and the ROM target with marker text; unchanged text after launch
		// shows neither was overwritten.
		File unpacked = new File(Launch.INSTALL_DIR, "nc.cfg");
		File rom = new File(Environment.getExternalStorageDirectory(), "NiucooGBA/com.game.nc/" + ROM);
		for (File file : new File[] { unpacked, rom }) {
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), "already here".getBytes(StandardCharsets.UTF_8));
		}

		launch();

		assertEquals(rom, PreActivity.targetFile);
		assertEquals("already here", new String(Files.readAllBytes(unpacked.toPath()), StandardCharsets.UTF_8));
		assertEquals("already here", new String(Files.readAllBytes(rom.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void romCopyThatFailsIsRemoved() throws Exception {
		PreActivity activity = launch();
		File rom = PreActivity.targetFile;
		rom.delete();
		// Writing to /dev/full fails as on a full storage.
		Files.createSymbolicLink(rom.toPath(), Paths.get("/dev/full"));

		// Called directly on the finished activity, outside the looper.
		activity.copyRom();

		assertFalse(rom.exists());
	}

	@Test
	public void readBytesReadsWholeStreamAndClosesIt() throws IOException {
		byte[] data = new byte[3000];
		// Seed 1 makes the 3000 bytes repeatable between runs.
		new Random(1).nextBytes(data);
		// A one-element array lets the anonymous subclass record the close.
		boolean[] closed = { false };
		InputStream in = new ByteArrayInputStream(data) {
			@Override
			public void close() {
				closed[0] = true;
			}
		};
		assertArrayEquals(data, PreActivity.readBytes(in));
		assertTrue(closed[0]);
		// An empty stream yields a zero-length array, not null.
		assertEquals(0, PreActivity.readBytes(new ByteArrayInputStream(new byte[0])).length);
	}
}
