/*
 * Relays the market's answers from BillingService to the single registered PurchaseObserver. Most
 * callbacks are posted to the observer's Handler and are dropped when no observer is registered.
 * purchaseResponse writes the database before looking for an observer, so an order is kept even
 * with no activity listening. The checkout is started directly on the calling thread.
 */
package com.garvevio.etchasketch;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.garvevio.etchasketch.Consts.PurchaseState;
import com.garvevio.etchasketch.Consts.ResponseCode;

/**
 * Hands what the market answers to the registered PurchaseObserver, on the observer's Handler.
 * Purchase state changes are recorded in the PurchaseDatabase first, observer or not.
 */
public class ResponseHandler {
	private static final String TAG = "ResponseHandler";

	/**
	 * Only one observer at a time; register replaces any earlier one.
	 */
	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		// Only the current observer can clear itself, so an old observer unregistering late leaves
		// a newer one registered.
		if (sPurchaseObserver == observer) {
			sPurchaseObserver = null;
		}
	}

	public static void checkBillingSupportedResponse(final boolean supported) {
		// The observer is read once, so the one checked for null is the one the posted callback
		// calls.
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) {
			observer.post(new Runnable() {
				public void run() {
					observer.onBillingSupported(supported);
				}
			});
		}
	}

	// starts the market's checkout from the observer's activity
	public static void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
		if (sPurchaseObserver == null) {
			Log.d(TAG, "no observer to start the checkout");
			return;
		}
		sPurchaseObserver.startBuyPageActivity(pendingIntent, intent);
	}

	public static void purchaseResponse(Context context, final PurchaseState purchaseState,
			final String productId, String orderId, final long purchaseTime, final String developerPayload) {
		PurchaseDatabase db = new PurchaseDatabase(context);
		// The quantity is the item's PURCHASED order count after this update; for example, a
		// refund of its only order gives 0.
		final int quantity = db.updatePurchase(orderId, productId, purchaseState, purchaseTime, developerPayload);
		db.close();

		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) {
			observer.post(new Runnable() {
				public void run() {
					observer.onPurchaseStateChange(purchaseState, productId, quantity, purchaseTime, developerPayload);
				}
			});
		}
	}

	/**
	 * The overload is picked by the request's static type, purchase or restore, and each reaches
	 * its own observer callback.
	 */
	public static void responseCodeReceived(Context context, final BillingService.RequestPurchase request,
			final ResponseCode responseCode) {
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) {
			observer.post(new Runnable() {
				public void run() {
					observer.onRequestPurchaseResponse(request, responseCode);
				}
			});
		}
	}

	public static void responseCodeReceived(Context context, final BillingService.RestoreTransactions request,
			final ResponseCode responseCode) {
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) {
			observer.post(new Runnable() {
				public void run() {
					observer.onRestoreTransactionsResponse(request, responseCode);
				}
			});
		}
	}
}
