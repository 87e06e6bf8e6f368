package com.amazon.inapp.purchasing;

/**
 * Stand-in (the store's SDK is not served): the answer to an item data request.
 */
public class ItemDataResponse {
	public enum ItemDataRequestStatus { SUCCESSFUL, FAILED }

	private final ItemDataRequestStatus status;

	ItemDataResponse(ItemDataRequestStatus status) {
		this.status = status;
	}

	public ItemDataRequestStatus getItemDataRequestStatus() {
		return status;
	}
}
