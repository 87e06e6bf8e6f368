/*
 * Sends in-app billing requests to the market's service and routes the answers back through
 * ResponseHandler. Each public request method builds a BillingRequest and runs it. The request is
 * either sent to the bound service at once, or the service is bound and the request waits in
 * mPendingRequests until onServiceConnected sends it. A reply carrying a request id parks the
 * request in mSentRequests until the RESPONSE_CODE broadcast with that id reaches onReceive. An
 * IN_APP_NOTIFY broadcast starts GET_PURCHASE_INFORMATION, whose answer arrives as
 * PURCHASE_STATE_CHANGED and is recorded and confirmed. setContext must run before any request,
 * since sending, binding and registering all use mContext.
 */
package com.garvevio.etchasketch;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;
import com.garvevio.etchasketch.Consts.PurchaseState;
import com.garvevio.etchasketch.Consts.ResponseCode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Talks to the market's in-app billing service for the activity: binds it, sends each request once
 * it is bound, and while bound takes the market's broadcasts, each matched to the request it
 * answers. What the market answers reaches the PurchaseObserver through ResponseHandler.
 */
public class BillingService extends BroadcastReceiver implements ServiceConnection {
	private static final String TAG = "BillingService";

	/**
	 * Supplies the package name, binds the service, registers this receiver and is handed to
	 * ResponseHandler for the database.
	 */
	private Context mContext;
	/**
	 * Non-null only from onServiceConnected until disconnection, unbind or a failed remote call;
	 * runRequest uses it to choose between sending now and queueing.
	 */
	private IMarketBillingService mService;
	/**
	 * True from a successful bindService until unbind; the receiver is registered exactly while
	 * this is true, which is why unbind unregisters only then.
	 */
	private boolean mBound = false;
	// requests waiting for the market to be bound, and sent requests waiting for their response code
	private LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();
	/**
	 * Keyed by the request id from the synchronous reply; each entry is removed when its
	 * RESPONSE_CODE broadcast arrives, and a broadcast with an unknown id finds nothing and is
	 * ignored.
	 */
	private HashMap<Long, BillingRequest> mSentRequests = new HashMap<Long, BillingRequest>();
	/**
	 * Gives a fresh nonce to every RESTORE_TRANSACTIONS and notification request when it is
	 * actually sent.
	 */
	private SecureRandom mRandom = new SecureRandom();

	//---------------------------------------------------------------------------------------------
	// one request to the market
	abstract class BillingRequest {
		private final String mMethod;

		public BillingRequest(String method) {
			mMethod = method;
		}

		// Sends the request now if the market is bound, else queues it until the market is bound.
		// False when the market can't be bound.
		public boolean runRequest() {
			if (mService != null) {
				return runIfConnected();
			}
			// This returns true also when the service is already bound but not yet connected, so a
			// second request made meanwhile queues behind the first and both are sent in order.
			if (bindToMarketBillingService()) {
				mPendingRequests.add(this);
				return true;
			}
			return false;
		}

		/**
		 * Builds the Bundle from method, API version 1 and package name, then the subclass's keys,
		 * and sends it synchronously; true means sent, whatever the response code.
		 */
		public boolean runIfConnected() {
			if (mService == null) {
				return false;
			}
			Bundle request = new Bundle();
			request.putString(Consts.BILLING_REQUEST_METHOD, mMethod);
			request.putInt(Consts.BILLING_REQUEST_API_VERSION, Consts.BILLING_API_VERSION);
			request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, mContext.getPackageName());
			addParameters(request);
			try {
				Bundle reply = mService.sendBillingRequest(request);
				// Bundle.getInt gives 0 for a missing key, so a reply without a code reads as
				// RESULT_OK.
				ResponseCode code = ResponseCode.valueOf(reply.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE));
				handleReply(reply, code);
				// A request id means the outcome comes later, as a RESPONSE_CODE broadcast.
				if (reply.containsKey(Consts.BILLING_RESPONSE_REQUEST_ID)) {
					mSentRequests.put(reply.getLong(Consts.BILLING_RESPONSE_REQUEST_ID), this);
				} else if (code != ResponseCode.RESULT_OK) {
					// Without a request id no broadcast follows, so a failing code is the final
					// answer and is delivered now; an OK code without an id gets no callback.
					responseCodeReceived(code);
				}
				return true;
			} catch (RemoteException e) {
				Log.w(TAG, "the market's billing service is gone", e);
				// With mService null but mBound still true, the next runRequest queues its request
				// until onServiceConnected runs again.
				mService = null;
				return false;
			}
		}

		/**
		 * Hooks for subclasses, each a no-op by default: extra request keys, the synchronous
		 * reply, and the final response code.
		 */
		protected void addParameters(Bundle request) {
		}

		protected void handleReply(Bundle reply, ResponseCode code) {
		}

		protected void responseCodeReceived(ResponseCode code) {
		}
	}

	class CheckBillingSupported extends BillingRequest {
		public CheckBillingSupported() {
			super("CHECK_BILLING_SUPPORTED");
		}

		@Override
		protected void handleReply(Bundle reply, ResponseCode code) {
			// Billing counts as supported only when the synchronous code is RESULT_OK.
			ResponseHandler.checkBillingSupportedResponse(code == ResponseCode.RESULT_OK);
		}
	}

	class RequestPurchase extends BillingRequest {
		public final String mProductId;
		public final String mDeveloperPayload;

		public RequestPurchase(String itemId, String developerPayload) {
			super("REQUEST_PURCHASE");
			mProductId = itemId;
			mDeveloperPayload = developerPayload;
		}

		@Override
		protected void addParameters(Bundle request) {
			request.putString(Consts.BILLING_REQUEST_ITEM_ID, mProductId);
			// Without a payload the key is left out of the request rather than sent as null.
			if (mDeveloperPayload != null) {
				request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
			}
		}

		@Override
		protected void handleReply(Bundle reply, ResponseCode code) {
			PendingIntent pendingIntent = reply.getParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT);
			if (pendingIntent != null) {
				// The empty Intent is the fill-in handed to startIntentSender.
				ResponseHandler.buyPageIntentResponse(pendingIntent, new Intent());
			}
		}

		@Override
		protected void responseCodeReceived(ResponseCode code) {
			ResponseHandler.responseCodeReceived(mContext, this, code);
		}
	}

	class RestoreTransactions extends BillingRequest {
		public RestoreTransactions() {
			super("RESTORE_TRANSACTIONS");
		}

		@Override
		protected void addParameters(Bundle request) {
			// The nonce is drawn when the request is sent, so a queued request gets it only after
			// the service connects.
			request.putLong(Consts.BILLING_REQUEST_NONCE, mRandom.nextLong());
		}

		@Override
		protected void responseCodeReceived(ResponseCode code) {
			ResponseHandler.responseCodeReceived(mContext, this, code);
		}
	}

	// asks for the purchase states that IN_APP_NOTIFY announced (GET_PURCHASE_INFORMATION), or
	// confirms that they were handled (CONFIRM_NOTIFICATIONS)
	class NotificationsRequest extends BillingRequest {
		private final String[] mNotifyIds;

		public NotificationsRequest(String method, String[] notifyIds) {
			super(method);
			mNotifyIds = notifyIds;
		}

		@Override
		protected void addParameters(Bundle request) {
			request.putLong(Consts.BILLING_REQUEST_NONCE, mRandom.nextLong());
			request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
		}
	}

	//---------------------------------------------------------------------------------------------
	public void setContext(Context context) {
		mContext = context;
	}

	/**
	 * For each entry point, true means sent or queued, and false means the market could not be
	 * bound.
	 */
	public boolean checkBillingSupported() {
		return new CheckBillingSupported().runRequest();
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		return new RequestPurchase(productId, developerPayload).runRequest();
	}

	public boolean restoreTransactions() {
		return new RestoreTransactions().runRequest();
	}

	/**
	 * mService is cleared even when not bound; queued and sent requests are left in their
	 * collections.
	 */
	public void unbind() {
		if (mBound) {
			mContext.unregisterReceiver(this);
			mContext.unbindService(this);
			mBound = false;
		}
		mService = null;
	}

	/**
	 * Binds at most once; while bound, further calls just return true.
	 */
	private boolean bindToMarketBillingService() {
		if (!mBound) {
			Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE);
			try {
				// A false result or a SecurityException leaves mBound false, so no receiver is
				// registered.
				mBound = mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
			} catch (SecurityException e) {
				Log.e(TAG, "the market's billing service can't be bound", e);
			}
			if (mBound) {
				IntentFilter filter = new IntentFilter(Consts.ACTION_RESPONSE_CODE);
				filter.addAction(Consts.ACTION_NOTIFY);
				filter.addAction(Consts.ACTION_PURCHASE_STATE_CHANGED);
				// Exported so the market's broadcasts from its own process reach this receiver;
				// registered only after a successful bind.
				mContext.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
			}
		}
		return mBound;
	}

	public void onServiceConnected(ComponentName name, IBinder service) {
		mService = IMarketBillingService.Stub.asInterface(service);
		// Without a service the queued requests can't be sent and are dropped.
		while (!mPendingRequests.isEmpty()) {
			mPendingRequests.removeFirst().runIfConnected();
		}
	}

	public void onServiceDisconnected(ComponentName name) {
		// Later requests then queue, since mBound stays true, until the service connects again.
		mService = null;
	}

	//---------------------------------------------------------------------------------------------
	// the market's broadcasts
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Consts.ACTION_RESPONSE_CODE.equals(action)) {
			// A broadcast without the id extra reads as -1 and so matches no request.
			BillingRequest request = mSentRequests.remove(intent.getLongExtra(Consts.INAPP_REQUEST_ID, -1));
			if (request != null) {
				request.responseCodeReceived(ResponseCode.valueOf(
						intent.getIntExtra(Consts.INAPP_RESPONSE_CODE, ResponseCode.RESULT_ERROR.ordinal())));
			}
		} else if (Consts.ACTION_NOTIFY.equals(action)) {
			String[] notifyIds = { intent.getStringExtra(Consts.NOTIFICATION_ID) };
			// Each IN_APP_NOTIFY carries one id; the purchase details come back later as
			// PURCHASE_STATE_CHANGED.
			new NotificationsRequest("GET_PURCHASE_INFORMATION", notifyIds).runRequest();
		} else if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
			purchaseStateChanged(intent.getStringExtra(Consts.INAPP_SIGNED_DATA));
		}
	}

	// Each order is recorded and told to the observer; the notifications are then confirmed.
	private void purchaseStateChanged(String signedData) {
		ArrayList<String> notifyIds = new ArrayList<String>();
		try {
			// Data without an "orders" array gives null, and the loop then records nothing.
			JSONArray orders = new JSONObject(signedData).optJSONArray("orders");
			for (int i = 0; orders != null && i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				// A missing required field throws and ends the loop. Orders before it stay
				// recorded and their ids are still confirmed, since confirmation runs after the
				// catch.
				ResponseHandler.purchaseResponse(mContext, PurchaseState.valueOf(order.getInt("purchaseState")),
						order.getString("productId"), order.getString("orderId"),
						order.getLong("purchaseTime"), order.optString("developerPayload", null));
				if (order.has("notificationId")) {
					notifyIds.add(order.getString("notificationId"));
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, "unreadable purchase state", e);
		}
		if (!notifyIds.isEmpty()) {
			// Example: two orders, only the first with "notificationId":"n1", give two
			// purchaseResponse calls and one CONFIRM_NOTIFICATIONS with ["n1"].
			new NotificationsRequest("CONFIRM_NOTIFICATIONS", notifyIds.toArray(new String[0])).runRequest();
		}
	}
}
