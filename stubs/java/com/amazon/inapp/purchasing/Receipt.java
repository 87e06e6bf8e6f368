package com.amazon.inapp.purchasing;

/**
 * Stand-in (the store's SDK is not served): the proof of one purchased sku.
 */
public class Receipt {
	private final String sku;

	Receipt(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
