package com.garvevio.etchasketch;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;

class MyOpenGLView extends GLSurfaceView implements SensorEventListener {
	/**
	 * These arrays are static, so every instance shares them and each constructor clears them.
	 * Size 11 covers pointer ids 0..10.
	 */
	private static int[] touchx = new int[11];
	private static int[] touchy = new int[11];
	private static long[] toucht = new long[11];

	private final SensorManager mySensorManager;
	private final Sensor myAccelerometer;
	private long myAccelLastTime;
	public MyOpenGLRenderer myRenderer;

	public MyOpenGLView(Context context) {
		super(context);
		myRenderer = new MyOpenGLRenderer(context, this);

		setEGLConfigChooser(false);
		setRenderer(myRenderer);

		for (int i = 0; i < 11; i++) {
			touchx[i] = 0;
			touchy[i] = 0;
			toucht[i] = 0;
		}
		mySensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		myAccelerometer = mySensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		myAccelLastTime = 0;
	}

	public native void storeEvent(int event, int x, int y, int finger);

	//
	// Passes the web view closing from the Java thread on to the GL thread.
	//
	public void onWebClosed() {
		// queueEvent moves the renderer call onto the GL thread, so it is not run on the UI
		// thread.
		queueEvent(new Runnable() {
			public void run() {
				myRenderer.WebClosedPython();
			}
		});
	}

	//
	// callback meant to pass the purchase response to the GL thread
	//
	public void onPurchaseResponse(final int resultCode,
			final String purchaseData) {
		queueEvent(new Runnable() {
			public void run() {
				myRenderer.PurchaseResultPython(resultCode, purchaseData);
			}
		});
	}

	//
	// for when an image is selected from the photo gallery and needs to be
	// loaded at a given size.
	//
	public void onGalleryImageSelected(final Uri uri, final int width, final int height) {
		Log.d("PHOTO GALLERY RESULT", "PASSING URI TO OPENGL THREAD...");
		queueEvent(new Runnable() {
			public void run() {
				myRenderer.CreateTextureFromGallery(uri, width, height);
			}
		});
	}

	public void onBackKeyDown() {
		// Event codes used here: 1 down, 2 move, 3 up, 4 cancel, 5 accelerometer, 6 back key.
		storeEvent(6, 0, 0, 0);
	}

	@Override
	public void onResume() {
		super.onResume();

		queueEvent(new Runnable() {
			// Runs on the GL Thread
			public void run() {
				myRenderer.AppResumePython();
			}
		});

		// Register this class as a listener for the accelerometer sensor
		mySensorManager.registerListener(this, myAccelerometer,
				SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	public void onPause() {

		// The pause is queued before super.onPause(), while the GL thread is still active. On
		// resume it is queued after super.onResume().
		queueEvent(new Runnable() {
			// Runs on the GL Thread
			public void run() {
				myRenderer.AppPausePython();
			}
		});
		super.onPause();

		// Unregister the listener
		mySensorManager.unregisterListener(this);
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// not currently used
	}

	// This converts the device orientation data into accelerometer values
	// and inserts them as events into the stack similar to the keyboard events
	public void onSensorChanged(SensorEvent event) {
		long t = event.timestamp;
		// Timestamps are in nanoseconds, so 10000000 is 10 ms. myAccelLastTime is updated on every
		// call, skipped ones included, so a reading only passes when it comes more than 10 ms
		// after the one before.
		if ((t - myAccelLastTime) > 10000000L) {
			// Casting to int truncates toward zero, so any axis under 1 m/s^2 in size (such as 0.8
			// or -0.9) becomes 0 and is dropped.
			int x = (int) event.values[0];
			int y = (int) event.values[1];
			int z = (int) event.values[2];

			// only post events if a value is non-zero
			// to help prevent flooding the stack with events at rest
			if (x > 0 || x < 0) {
				// For event 5, the x slot carries the axis (1, 2 or 3) and the y slot carries its
				// value.
				storeEvent(5, 1, x, 0);
			}
			if (y > 0 || y < 0) {
				storeEvent(5, 2, y, 0);
			}
			if (z > 0 || z < 0) {
				storeEvent(5, 3, z, 0);
			}
		}
		myAccelLastTime = t;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float logic_w = myRenderer.get_logic_width(); // screen/camera width in the python logic units
		float logic_h = myRenderer.get_logic_height();

		float screen_w = myRenderer.get_screen_width(); // screen width in raw screen units
		float screen_h = myRenderer.get_screen_height();

		long t = ev.getEventTime();

		int action = ev.getAction();
		int actionCode = action & MotionEvent.ACTION_MASK;

		// A pointer down or up belongs to the pointer at the action index alone; the other
		// fingers in that event are left as they are.
		for (int i = 0; i < ev.getPointerCount(); i++) {
			int finger = ev.getPointerId(i);
			if (finger > 10 || finger < 0) {
				continue; // only pointer ids 0..10 are tracked
			}
			// toucht only moves forward on down, accepted move and cancel; up leaves it as it was.
			if (t < toucht[finger]) {
				continue; // ignore older events, as they
							// might have already been processed
			}

			int e = 0; // result event code
			int x = (int) ev.getX(i);
			int y = (int) ev.getY(i);

			if (actionCode == MotionEvent.ACTION_DOWN
					|| (actionCode == MotionEvent.ACTION_POINTER_DOWN && i == ev.getActionIndex())) {
				touchx[finger] = x;
				touchy[finger] = y;
				toucht[finger] = t;
				e = 1;

			}

			else if (actionCode == MotionEvent.ACTION_UP
					|| (actionCode == MotionEvent.ACTION_POINTER_UP && i == ev.getActionIndex())) {
				touchx[finger] = 0;
				touchy[finger] = 0;
				e = 3;
			}

			else if (actionCode == MotionEvent.ACTION_MOVE) {
				int dx = Math.abs(x - touchx[finger]);
				int dy = Math.abs(y - touchy[finger]);
				long dt = t - toucht[finger];
				// make sure we have a minimal change and min time change
				if (dx > 2 || dy > 2) {
					if (dt > 10) {
						touchx[finger] = x;
						touchy[finger] = y;
						toucht[finger] = t;
						e = 2;
					}
				}
			}

			else if (actionCode == MotionEvent.ACTION_CANCEL) {
				touchx[finger] = 0;
				touchy[finger] = 0;
				toucht[finger] = t;
				e = 4;
			}

			// map raw screen coordinates to logic coordinates; when the
			// screen is taller than wide, the coordinates are rotated
			if (e > 0) {
				// Example: screen 480x800 and logic 1024x768 give mapping_x 1024/800=1.28 and
				// mapping_y 768/480=1.6. A touch at (100,200) is stored as ((800-200)*1.28,
				// 100*1.6) = (768,160).
				if (screen_h > screen_w) // check for rotation
				{
					float mapping_x = logic_w / screen_h;
					float mapping_y = logic_h / screen_w;
					storeEvent(e, (int) ((screen_h - y) * mapping_x),
							(int) (x * mapping_y), finger);
				} else {
					float mapping_x = logic_w / screen_w;
					float mapping_y = logic_h / screen_h;
					storeEvent(e, (int) (x * mapping_x),
							(int) (y * mapping_y), finger);
				}
			}
		}

		// Returning true consumes every touch, including ones that produce no event.
		return true;
	}
}
