package com.fyber;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the FairBid ad SDK: start only logs the app id; no network.
 */
public final class FairBid {
	public static void start(String appId, Activity activity) {
		Log.i("FairBid", "start " + appId);
	}
}
