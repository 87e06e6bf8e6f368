package com.amazon.inapp.purchasing;

import android.content.Context;

/**
 * Stand-in for the other store's purchasing SDK (not served): the observer that the app extends.
 * PurchasingManager, the store's stand-in, calls these on the main thread.
 */
public class BasePurchasingObserver {

	public BasePurchasingObserver(Context context) {
	}

	public void onSdkAvailable(boolean isSandboxMode) {
	}

	public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
	}

	public void onItemDataResponse(ItemDataResponse itemDataResponse) {
	}

	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
	}

	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
	}
}
