package com.garvevio.etchasketch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.MarketBillingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.GLStandIn;

//
// plays the device for the start and the tests: the market's stand-in registered for the billing
// bind Intent (or no market at all), MyAndroidAppActivity launched, and the GL part played on the
// GL thread with the GL stand-in
//
class Device {
	final Application app = RuntimeEnvironment.getApplication();
	final MarketBillingService market = new MarketBillingService(app);
	final GLStandIn gpu = new GLStandIn();
	final ActivityController<MyAndroidAppActivity> controller;
	final MyAndroidAppActivity activity;

	Device() {
		this(true);
	}

	Device(boolean withMarket) {
		Intent bind = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE);
		if (withMarket) {
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
					new ComponentName(Consts.MARKET_PACKAGE, "MarketBillingService"), market);
		} else {
			shadowOf(app).declareActionUnbindable(Consts.MARKET_BILLING_SERVICE_ACTION);
		}
		controller = Robolectric.buildActivity(MyAndroidAppActivity.class).setup();
		activity = controller.get();
		idle();
	}

	MyOpenGLView view() {
		return MyAndroidAppActivity.myView;
	}

	MyOpenGLRenderer renderer() {
		return view().myRenderer;
	}

	// the surface is made and changed to w x h, then a frame is drawn
	void surface(int w, int h) {
		onGL(() -> {
			renderer().onSurfaceCreated(gpu.gl, null);
			renderer().onSurfaceChanged(gpu.gl, w, h);
			renderer().onDrawFrame(gpu.gl);
		});
	}

	// runs on the GL thread, after what was queued there before, and waits for it
	void onGL(Runnable work) {
		Throwable[] failure = new Throwable[1];
		CountDownLatch done = new CountDownLatch(1);
		view().queueEvent(() -> {
			try {
				work.run();
			} catch (Throwable e) {
				failure[0] = e;
			}
			done.countDown();
		});
		try {
			if (!done.await(10, TimeUnit.SECONDS)) {
				throw new AssertionError("the GL thread did not run");
			}
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		if (failure[0] != null) {
			throw new AssertionError(failure[0]);
		}
	}

	// the GL calls that work makes on the GL thread, as text
	List<String> glCalls(Runnable work) {
		int before = gpu.calls.size();
		onGL(work);
		List<String> calls = new ArrayList<>();
		for (GLStandIn.Call call : gpu.calls.subList(before, gpu.calls.size())) {
			calls.add(call.toString());
		}
		return calls;
	}

	// runs what is posted to the main thread
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// what the engine stand-in was told, in order, once the main and GL threads are done
	List<String> engine() {
		idle();
		onGL(() -> { });
		idle();
		onGL(() -> { });
		List<String> told = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ENGINE")) {
			told.add(item.msg);
		}
		return told;
	}

	// the last thing the engine was told
	String lastTold() {
		List<String> told = engine();
		return told.get(told.size() - 1);
	}

	// how often the engine was told this line
	long timesTold(String line) {
		return engine().stream().filter(line::equals).count();
	}

	// waits until the engine was told this line (work done off both threads may take a moment)
	boolean engineTold(String line) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			if (engine().contains(line)) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}
}
