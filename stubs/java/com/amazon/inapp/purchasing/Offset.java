package com.amazon.inapp.purchasing;

/**
 * Stand-in (the store's SDK is not served): where a page of purchase updates starts.
 */
public class Offset {
	public static final Offset BEGINNING = new Offset(0);

	final int position;

	Offset(int position) {
		this.position = position;
	}
}
