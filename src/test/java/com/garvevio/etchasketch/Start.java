package com.garvevio.etchasketch;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

//
// The start (mvn test -Dtest=Start): launches the app under Robolectric, plays the device's GL part
// with the GL stand-in (surface made and changed to the screen size, a few frames drawn), puts a
// few touches in and prints what the engine stand-in was told.
//
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		Device device = new Device();
		device.surface(MyAndroidAppActivity.displayWidth, MyAndroidAppActivity.displayHeight);
		for (int frame = 0; frame < 3; frame++) {
			device.onGL(() -> device.renderer().onDrawFrame(device.gpu.gl));
		}
		int[][] touches = { { MotionEvent.ACTION_DOWN, 40, 60 }, { MotionEvent.ACTION_MOVE, 80, 90 },
				{ MotionEvent.ACTION_UP, 80, 90 } };
		for (int i = 0; i < touches.length; i++) {
			device.view().dispatchTouchEvent(MotionEvent.obtain(0, 1000 + 50 * i, touches[i][0], touches[i][1], touches[i][2], 0));
		}
		System.out.println("screen " + MyAndroidAppActivity.displayWidth + " x " + MyAndroidAppActivity.displayHeight
				+ ", " + device.gpu.calls.size() + " GL calls; the engine was told:");
		for (String line : device.engine()) {
			System.out.println("  " + line);
		}
	}
}
