/*
 * Launches the activity through Device under Robolectric and checks what start-up leaves behind: a
 * full-screen window, the GL view as the first child of the shared view group, the asset zips
 * copied into private files, the reported paths, and the order in which the engine hears of the
 * app's life. Later tests use the same Device to drive pause, resume, the back key and
 * StopApplication, and read the engine's last message after each.
 */
package com.garvevio.etchasketch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MyAndroidAppActivityTest {

	@Test
	public void launchCopiesTheZipsKeepsThePathsAndStartsTheEngineOnTheFirstSurface() throws Exception {
		Device device = new Device();
		MyAndroidAppActivity activity = device.activity;

		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(device.view(), MyAndroidAppActivity.myViewGroup.getChildAt(0));
		for (String zip : new String[] { "pylib1.zip", "pylib2.zip" }) {
			assertArrayEquals(Files.readAllBytes(new File("assets", zip).toPath()),
					Files.readAllBytes(activity.getFileStreamPath(zip).toPath()));
		}
		assertEquals(activity.getApplicationInfo().sourceDir, activity.GetApkFilePath());
		assertEquals(activity.getApplicationInfo().dataDir, new String(activity.GetDataPath()));
		assertTrue(new String(activity.GetStoragePath()).endsWith("/com.garvevio.etchasketch"));
		// The engine hears BeginPython and then AppResumePython before any surface exists.
		assertEquals(Arrays.asList("BeginPython", "AppResumePython"), device.engine().subList(0, 2));

		device.surface(320, 470);
		assertTrue(device.engine().containsAll(Arrays.asList("ResizePython", "AppStartPython", "UpdatePython", "RenderPython")));
		// the next surface change only tells the engine the new size
		device.onGL(() -> device.renderer().onSurfaceChanged(device.gpu.gl, 470, 320));
		assertEquals("ResizePython", device.lastTold());
	}

	@Test
	public void anExistingZipIsNotCopiedAgain() throws Exception {
		File zip = new Device().activity.getFileStreamPath("pylib1.zip");
		// Overwriting the copy with a single byte marks it, so a second launch that copied the
		// asset again would bring its full bytes back and fail the check.
		Files.write(zip.toPath(), new byte[] { 1 });
		new Device();
		assertArrayEquals(new byte[] { 1 }, Files.readAllBytes(zip.toPath()));
	}

	@Test
	public void pauseAndResumeReachTheEngineAndBackIsAnEvent() throws Exception {
		Device device = new Device();
		device.controller.pause();
		assertEquals("AppPausePython", device.lastTold());
		device.controller.resume();
		assertEquals("AppResumePython", device.lastTold());

		device.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The back key reaches the engine as event kind 6, with the three other fields zero.
		assertEquals("storeEvent 6 0 0 0", device.lastTold());
	}

	@Test
	public void stopApplicationClosesBillingAndFinishes() throws Exception {
		Device device = new Device();
		device.renderer().StopApplication();
		// Idling the main looper lets work posted by StopApplication run before the checks.
		Device.idle();
		assertTrue(device.activity.isFinishing());
		// Closing billing shows here as one unbound service connection.
		assertEquals(1, shadowOf(device.app).getUnboundServiceConnections().size());
	}
}
