/*
 * Runs purchases through PurchasingManager, the other store, instead of the market, by setting
 * MyAndroidAppActivity's static store flag before each test and clearing it after. Entitlements
 * recorded with PurchasingManager.entitle decide what is restored and what a purchase returns.
 * Results reach the engine as PurchaseResultPython with 1 or 0 and the SKU.
 */
package com.garvevio.etchasketch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazon.inapp.purchasing.PurchasingManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OtherStoreTest {

	@Before
	public void useTheOtherStore() {
		MyAndroidAppActivity.AmazonPurchaseSupportedFlag = 1;
	}

	@After
	public void useTheMarket() {
		// The flag is static and outlives the test, so it must be reset before the next test runs.
		MyAndroidAppActivity.AmazonPurchaseSupportedFlag = 0;
	}

	/**
	 * Asks the renderer for a SKU's status and returns what the engine was told last.
	 */
	private static String status(Device device, String sku) {
		device.renderer().GetPurchaseStatus(sku);
		return device.lastTold();
	}

	@Test
	public void theFirstStartRestoresEveryPageAndTellsTheEngineOnceAtTheEnd() {
		// One more entitlement than PAGE_SIZE forces the restore onto a second page.
		for (int i = 0; i <= PurchasingManager.PAGE_SIZE; i++) {
			PurchasingManager.entitle("restored_" + i);
		}
		Device device = new Device(false); // no market, so only the other store restores
		// The n/a result is sent once, after the last page, not once per page.
		assertEquals(1, device.timesTold("PurchaseResultPython 0 n/a"));
		for (int i = 0; i <= PurchasingManager.PAGE_SIZE; i++) {
			assertEquals("PurchaseResultPython 1 restored_" + i, status(device, "restored_" + i));
		}
		assertEquals("PurchaseResultPython 0 never_bought", status(device, "never_bought"));

		device.renderer().BeginUnlock();
		// BeginUnlock sends the same n/a result again.
		assertEquals(2, device.timesTold("PurchaseResultPython 0 n/a"));
	}

	@Test
	public void anUnpaidPurchaseFailsAndAnEntitledOneIsKept() throws Exception {
		Device device = new Device();
		device.renderer().BeginPurchase("ecth001");
		// Without an entitlement the purchase fails and the SKU stays unowned.
		assertTrue(device.engineTold("PurchaseResultPython 0 n/a - purchase failed"));
		assertEquals("PurchaseResultPython 0 ecth001", status(device, "ecth001"));

		PurchasingManager.entitle("ecth002");
		device.renderer().BeginPurchase("ecth002");
		assertTrue(device.engineTold("PurchaseResultPython 1 ecth002"));
		assertEquals("PurchaseResultPython 1 ecth002", status(device, "ecth002"));
	}
}
