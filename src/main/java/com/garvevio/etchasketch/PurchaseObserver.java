package com.garvevio.etchasketch;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.util.Log;

import com.garvevio.etchasketch.Consts.PurchaseState;
import com.garvevio.etchasketch.Consts.ResponseCode;

/**
 * What the market answers, as the activity wants to hear it. ResponseHandler runs each callback on
 * the Handler given here.
 */
public abstract class PurchaseObserver {
	private static final String TAG = "PurchaseObserver";

	private final Activity mActivity;
	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			ResponseCode responseCode);

	void post(Runnable callback) {
		mHandler.post(callback);
	}

	// the market's checkout runs in the market's own activity
	void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
		try {
			mActivity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			Log.e(TAG, "the checkout could not be started", e);
		}
	}
}
