/*
 * Starts the activity on a Device under Robolectric and checks billing through the exact
 * "PurchaseResultPython" lines that reach the engine log. Tests cover a restore on first start
 * only, the checkout for an unpaid item, an owned item kept across starts, unlock restoring paid
 * items, and a device with no market. Device pays items on its market before a purchase when the
 * test needs an owned item. Lines are read by polling, since the work runs on both the main and GL
 * threads.
 */
package com.garvevio.etchasketch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BillingServiceTest {
	/**
	 * Counted to tell how many restores have run.
	 */
	private static final String RESTORED = "PurchaseResultPython 0 n/a";

	// what GetPurchaseStatus tells, once the activity has read its owned items
	private static String status(Device device, String item) throws InterruptedException {
		// Polls up to 50 times, 20 ms apart, until the owned line appears. For an unowned item it
		// returns whatever was told last after the final try.
		String told = null;
		for (int i = 0; i < 50 && !("PurchaseResultPython 1 " + item).equals(told); i++) {
			Thread.sleep(20);
			device.renderer().GetPurchaseStatus(item);
			told = device.lastTold();
		}
		return told;
	}

	@Test
	public void aFirstStartRestoresOnceAndASecondStartDoesNot() {
		Device device = new Device();
		// The first start restores once and shows the restoring toast.
		assertEquals(1, device.timesTold(RESTORED));
		assertTrue(ShadowToast.showedToast(device.activity.getString(R.string.restoring_transactions)));
		// A second start on the same application finds the restore done, so the log still holds a
		// single line.
		new Device();
		assertEquals(1, device.timesTold(RESTORED));
	}

	@Test
	public void anUnpaidPurchaseOpensTheCheckoutAndEndsCancelled() throws Exception {
		Device device = new Device();
		// The market has not been paid for this item, so a checkout is opened and the purchase
		// does not end owned.
		device.renderer().BeginPurchase("sword_001");
		assertTrue(device.engineTold("PurchaseResultPython -2 sword_001"));
		assertNotNull(shadowOf(device.activity).getLastIntentSenderRequest());
	}

	@Test
	public void aPaidPurchaseIsOwnedAndKeptForTheNextStart() throws Exception {
		Device device = new Device();
		device.market.pay("sword_001");
		device.renderer().BeginPurchase("sword_001");
		assertTrue(device.engineTold("PurchaseResultPython 1 sword_001"));
		assertEquals("PurchaseResultPython 1 sword_001", status(device, "sword_001"));
		assertEquals("PurchaseResultPython 0 potion_001", status(device, "potion_001"));

		// A fresh Device reads the sword from the stored purchases.
		assertEquals("PurchaseResultPython 1 sword_001", status(new Device(), "sword_001"));
	}

	@Test
	public void unlockRestoresThePaidItems() throws Exception {
		Device device = new Device();
		device.market.pay("potion_001");
		device.renderer().BeginUnlock();
		assertTrue(device.engineTold("PurchaseResultPython 1 potion_001"));
		// Two restore lines: the first start's and the unlock's.
		assertEquals(2, device.timesTold(RESTORED));
	}

	@Test
	public void withNoMarketTheDialogsShowAndAPurchaseFailsAtOnce() throws Exception {
		// The market action is unbindable, so binding fails and the purchase is answered at once.
		Device device = new Device(false);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(device.activity.getString(R.string.cannot_connect_title), shadowOf(dialog).getTitle());
		device.renderer().BeginPurchase("sword_001");
		assertTrue(device.engineTold("PurchaseResultPython -3 sword_001"));
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(device.activity.getString(R.string.billing_not_supported_title), shadowOf(dialog).getTitle());
	}
}
