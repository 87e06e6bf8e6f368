package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Stand-in for the other store and its purchasing SDK, which can't be had here. It answers unpaid:
 * a purchase fails and the purchase updates hold no receipts, unless a test's own call to entitle
 * has entitled that sku. Each answer reaches the registered observer on the main thread, as the
 * store's do; purchase updates come in pages of PAGE_SIZE receipts.
 */
public class PurchasingManager {
	public static final int PAGE_SIZE = 2;

	private static final String userId = "user-" + UUID.randomUUID();
	private static final Set<String> entitledSkus = new TreeSet<String>();
	private static BasePurchasingObserver observer;

	public static void registerObserver(BasePurchasingObserver purchasingObserver) {
		observer = purchasingObserver;
		deliver(new Answer() {
			void to(BasePurchasingObserver o) {
				o.onSdkAvailable(true);
			}
		});
	}

	public static String initiateGetUserIdRequest() {
		return deliver(new Answer() {
			void to(BasePurchasingObserver o) {
				o.onGetUserIdResponse(new GetUserIdResponse(userId));
			}
		});
	}

	public static String initiateItemDataRequest(Set<String> skus) {
		return deliver(new Answer() {
			void to(BasePurchasingObserver o) {
				o.onItemDataResponse(new ItemDataResponse(ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL));
			}
		});
	}

	public static String initiatePurchaseRequest(final String sku) {
		final boolean paid = entitledSkus.contains(sku);
		return deliver(new Answer() {
			void to(BasePurchasingObserver o) {
				o.onPurchaseResponse(paid
						? new PurchaseResponse(userId, PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL, new Receipt(sku))
						: new PurchaseResponse(userId, PurchaseResponse.PurchaseRequestStatus.FAILED, null));
			}
		});
	}

	public static String initiatePurchaseUpdatesRequest(Offset offset) {
		List<String> skus = new ArrayList<String>(entitledSkus);
		final int end = Math.min(offset.position + PAGE_SIZE, skus.size());
		final Set<Receipt> page = new HashSet<Receipt>();
		for (String sku : skus.subList(Math.min(offset.position, end), end)) {
			page.add(new Receipt(sku));
		}
		final boolean more = end < skus.size();
		return deliver(new Answer() {
			void to(BasePurchasingObserver o) {
				o.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(userId, page, new Offset(end), more));
			}
		});
	}

	/** A test's own call: the user has bought this sku. */
	public static void entitle(String sku) {
		entitledSkus.add(sku);
	}

	private abstract static class Answer {
		abstract void to(BasePurchasingObserver o);
	}

	private static String deliver(final Answer answer) {
		final BasePurchasingObserver o = observer;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (o != null) {
					answer.to(o);
				}
			}
		});
		return UUID.randomUUID().toString();
	}
}
