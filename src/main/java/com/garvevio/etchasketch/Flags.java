/*
 * Static constants for the app: a beta-check value, a key string and 0/1 store flags, with only
 * GOOGLE_MARKET set to 1.
 */
package com.garvevio.etchasketch;

public class Flags
{
	public static final int BETA_CHECK = 0;

	public static final String FLURRY_KEY = "YOUR_FLURRY_API_KEY";
	public static final int VERIZON_STORE = 0;
    public static final int GOOGLE_MARKET = 1;
    public static final int NOOK_STORE = 0;
    public static final int AMAZON_STORE = 0;
}
