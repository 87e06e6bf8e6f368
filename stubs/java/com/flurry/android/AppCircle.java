package com.flurry.android;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

/**
 * Stand-in for the ads SDK's banner catalogue, which is not served. A hook is a plain view
 * showing the no-ads message, for the app to place; opening the catalogue is only logged.
 */
public class AppCircle {
	private String noAdsMessage = "";

	public void setDefaultNoAdsMessage(String message) {
		noAdsMessage = message;
	}

	public void launchCatalogOnBannerClicked(boolean launch) {
		Log.d(FlurryAgent.TAG, "catalog on banner click " + launch);
	}

	public View getHook(Context context, String hookName, int size) {
		TextView hook = new TextView(context);
		hook.setText(noAdsMessage);
		return hook;
	}

	public void openCatalog(Context context, String hookName) {
		Log.d(FlurryAgent.TAG, "catalog opened " + hookName);
	}
}
