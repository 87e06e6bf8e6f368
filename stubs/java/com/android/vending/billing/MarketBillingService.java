package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the market's billing service (version 1), which can't be had here. It answers
 * unpaid: billing is supported; a purchase ends cancelled by the user unless a test's own call to
 * pay has paid that item; a restore returns the paid items. Whoever plays the device registers it
 * for the bind Intent. Answers that come later are broadcasts to the asking package, sent from the
 * main thread.
 */
public class MarketBillingService extends IMarketBillingService.Stub {
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_DEVELOPER_ERROR = 5;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<String, JSONObject> paidOrders = new HashMap<String, JSONObject>();
	private final Map<String, JSONObject> notifications = new HashMap<String, JSONObject>();
	private long lastRequestId = 0;

	public MarketBillingService(Context context) {
		this.context = context;
	}

	/** A test's own call: the user has paid for this item. */
	public synchronized void pay(String itemId) throws JSONException {
		paidOrders.put(itemId, new JSONObject()
				.put("orderId", UUID.randomUUID().toString())
				.put("packageName", context.getPackageName())
				.put("productId", itemId)
				.put("purchaseTime", System.currentTimeMillis())
				.put("purchaseState", 0));
	}

	public synchronized Bundle sendBillingRequest(Bundle request) {
		String method = request.getString("BILLING_REQUEST");
		String packageName = request.getString("PACKAGE_NAME");
		long nonce = request.getLong("NONCE");
		Bundle reply = new Bundle();
		reply.putInt("RESPONSE_CODE", RESULT_OK);
		// Billing is always reported supported in this stub, whereas the market can answer that it
		// is not.
		if ("CHECK_BILLING_SUPPORTED".equals(method)) {
			return reply;
		}
		long requestId = ++lastRequestId;
		reply.putLong("REQUEST_ID", requestId);
		try {
			if ("REQUEST_PURCHASE".equals(method)) {
				Intent checkout = new Intent("com.android.vending.billing.CHECKOUT").setPackage("com.android.vending");
				reply.putParcelable("PURCHASE_INTENT",
						PendingIntent.getActivity(context, 0, checkout, PendingIntent.FLAG_IMMUTABLE));
				// The result is broadcast without the checkout ever being shown, while in the
				// market it follows only once the user acts in the checkout that PURCHASE_INTENT
				// opens.
				JSONObject order = paidOrders.get(request.getString("ITEM_ID"));
				if (order == null) {
					answer(packageName, responseCode(requestId, RESULT_USER_CANCELED));
				} else {
					String notificationId = UUID.randomUUID().toString();
					notifications.put(notificationId, new JSONObject(order.toString())
							.put("notificationId", notificationId)
							.put("developerPayload", request.getString("DEVELOPER_PAYLOAD")));
					answer(packageName, responseCode(requestId, RESULT_OK),
							new Intent("com.android.vending.billing.IN_APP_NOTIFY").putExtra("notification_id", notificationId));
				}
			} else if ("GET_PURCHASE_INFORMATION".equals(method)) {
				JSONArray orders = new JSONArray();
				for (String notificationId : request.getStringArray("NOTIFY_IDS")) {
					if (notifications.containsKey(notificationId)) {
						orders.put(notifications.get(notificationId));
					}
				}
				answer(packageName, stateChanged(nonce, orders), responseCode(requestId, RESULT_OK));
			} else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
				notifications.keySet().removeAll(Arrays.asList(request.getStringArray("NOTIFY_IDS")));
				answer(packageName, responseCode(requestId, RESULT_OK));
			} else if ("RESTORE_TRANSACTIONS".equals(method)) {
				JSONArray orders = new JSONArray(paidOrders.values());
				answer(packageName, stateChanged(nonce, orders), responseCode(requestId, RESULT_OK));
			} else {
				reply.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
			}
		} catch (JSONException e) {
			reply.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
		}
		return reply;
	}

	private static Intent responseCode(long requestId, int responseCode) {
		return new Intent("com.android.vending.billing.RESPONSE_CODE")
				.putExtra("request_id", requestId)
				.putExtra("response_code", responseCode);
	}

	private static Intent stateChanged(long nonce, JSONArray orders) throws JSONException {
		// The signature sent with this data is empty in this stub, while the market signs the data
		// with the developer's key.
		String signedData = new JSONObject().put("nonce", nonce).put("orders", orders).toString();
		return new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
				.putExtra("inapp_signed_data", signedData)
				.putExtra("inapp_signature", "");
	}

	// the broadcasts go out in order, after the request has returned
	private void answer(final String packageName, final Intent... answers) {
		handler.post(new Runnable() {
			public void run() {
				for (Intent answer : answers) {
					context.sendBroadcast(answer.setPackage(packageName));
				}
			}
		});
	}
}
