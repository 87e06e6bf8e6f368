package com.amazon.inapp.purchasing;

import java.util.Set;

/**
 * Stand-in (the store's SDK is not served): one page of the user's past purchases.
 */
public class PurchaseUpdatesResponse {
	public enum PurchaseUpdatesRequestStatus { SUCCESSFUL, FAILED }

	private final String userId;
	private final Set<Receipt> receipts;
	private final Offset offset;
	private final boolean more;

	PurchaseUpdatesResponse(String userId, Set<Receipt> receipts, Offset offset, boolean more) {
		this.userId = userId;
		this.receipts = receipts;
		this.offset = offset;
		this.more = more;
	}

	/**
	 * Always SUCCESSFUL in this stub, while the store's SDK reports FAILED when the request fails.
	 */
	public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
		return PurchaseUpdatesRequestStatus.SUCCESSFUL;
	}

	public String getUserId() {
		return userId;
	}

	public Set<Receipt> getReceipts() {
		return receipts;
	}

	public Offset getOffset() {
		return offset;
	}

	public boolean isMore() {
		return more;
	}
}
