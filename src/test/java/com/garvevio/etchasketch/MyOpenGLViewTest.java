/*
 * Feeds touch and accelerometer events into the GL view and checks the storeEvent lines the engine
 * receives: an event kind, two values and a finger index. Down, move, up and cancel arrive as
 * kinds 1 to 4, and tilt as kind 5. Screen coordinates are scaled into the logic area, and on a
 * tall surface they are turned a quarter first. Moves and tilts that are too small or too close in
 * time are dropped.
 */
package com.garvevio.etchasketch;

import static org.junit.Assert.assertEquals;

import android.hardware.Sensor;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyOpenGLViewTest {

	/**
	 * Sends each event as a single-finger MotionEvent and returns only the engine lines added
	 * after those already there, which leaves out the launch and surface messages.
	 */
	private static List<String> touches(Device device, int[]... events) {
		int before = device.engine().size();
		for (int[] e : events) { // action, x, y, time
			device.view().dispatchTouchEvent(MotionEvent.obtain(0, e[3], e[0], e[1], e[2], 0));
		}
		List<String> told = device.engine();
		return told.subList(before, told.size());
	}

	@Test
	public void aTallScreenIsTurnedIntoTheLogicArea() {
		Device device = new Device();
		device.surface(320, 470); // logic 1280 x 760: x from the bottom edge, y from the left
		// (100, 200) on 320 by 470: x = (470 − 200) × 1280 / 470 = 735 and y = 100 × 760 / 320 =
		// 237, both cut down to whole numbers.
		assertEquals(Arrays.asList("storeEvent 1 735 237 0", "storeEvent 3 735 237 0"),
				touches(device, new int[] { MotionEvent.ACTION_DOWN, 100, 200, 1000 },
						new int[] { MotionEvent.ACTION_UP, 100, 200, 1100 }));
	}

	@Test
	public void aWideScreenIsScaledIntoTheLogicArea() {
		Device device = new Device();
		device.surface(470, 320);
		// On 470 by 320 the axes stay put: 100 × 1280 / 470 = 272 and 200 × 760 / 320 = 475. A
		// cancel is sent as kind 4 with zeros, whatever its position.
		assertEquals(Arrays.asList("storeEvent 1 272 475 0", "storeEvent 4 0 0 0"),
				touches(device, new int[] { MotionEvent.ACTION_DOWN, 100, 200, 1000 },
						new int[] { MotionEvent.ACTION_CANCEL, 0, 0, 1100 }));
	}

	@Test
	public void smallOrQuickMovesAreDropped() {
		Device device = new Device();
		device.surface(470, 320);
		// Only the last move passes, and its 10 pixels scale to 10 × 1280 / 470 = 27.
		assertEquals(Arrays.asList("storeEvent 1 0 0 0", "storeEvent 2 27 0 0"),
				touches(device, new int[] { MotionEvent.ACTION_DOWN, 0, 0, 1000 },
						new int[] { MotionEvent.ACTION_MOVE, 2, 2, 1100 }, // too small
						new int[] { MotionEvent.ACTION_MOVE, 10, 0, 1005 }, // older than the last event
						new int[] { MotionEvent.ACTION_MOVE, 10, 0, 1010 }, // too quick
						new int[] { MotionEvent.ACTION_MOVE, 10, 0, 1020 }));
	}

	@Test
	public void aSecondFingerGoesDownAndUpAloneWhileTheFirstStaysDown() {
		Device device = new Device();
		device.surface(470, 320);
		int[] fingers = { 0, 1 };
		MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		at[1].x = 300;
		at[1].y = 200;
		// The pointer index in the action's upper bits marks the second finger as the one going
		// down and up.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		int before = device.engine().size();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | second,
				MotionEvent.ACTION_POINTER_UP | second }) {
			int count = action == MotionEvent.ACTION_DOWN ? 1 : 2;
			device.view().dispatchTouchEvent(MotionEvent.obtain(0, 1000, action, count, fingers, at, 0, 1, 1, 0, 0, 0, 0));
		}
		List<String> told = device.engine();
		// The second finger is sent alone, with index 1, at 300 × 1280 / 470 = 817 and 475.
		assertEquals(Arrays.asList("storeEvent 1 0 0 0", "storeEvent 1 817 475 1", "storeEvent 3 817 475 1"),
				told.subList(before, told.size()));
	}

	@Test
	public void tiltSendsEachWholeNonZeroAxisAndDropsReadingsWithin10ms() {
		Device device = new Device();
		int before = device.engine().size();
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		device.view().onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setTimestamp(20000000L).setValues(new float[] { 1.5f, 0.9f, -9.8f }).build());
		device.view().onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setTimestamp(25000000L).setValues(new float[] { 5f, 5f, 5f }).build());
		List<String> told = device.engine();
		// Only whole parts are sent. 1.5 gives 1 on axis 1; 0.9 gives 0 and is skipped; −9.8 gives
		// −9 on axis 3. The second reading comes 5 ms later by its nanosecond timestamp and is
		// dropped.
		assertEquals(Arrays.asList("storeEvent 5 1 1 0", "storeEvent 5 3 -9 0"), told.subList(before, told.size()));
	}
}
