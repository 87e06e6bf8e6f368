package com.amazon.inapp.purchasing;

/**
 * Stand-in (the store's SDK is not served): the answer to a purchase request.
 */
public class PurchaseResponse {
	public enum PurchaseRequestStatus { SUCCESSFUL, FAILED, ALREADY_ENTITLED }

	private final String userId;
	private final PurchaseRequestStatus status;
	private final Receipt receipt;

	PurchaseResponse(String userId, PurchaseRequestStatus status, Receipt receipt) {
		this.userId = userId;
		this.status = status;
		this.receipt = receipt;
	}

	public String getUserId() {
		return userId;
	}

	public PurchaseRequestStatus getPurchaseRequestStatus() {
		return status;
	}

	public Receipt getReceipt() {
		return receipt;
	}
}
