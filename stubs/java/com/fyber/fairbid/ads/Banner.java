package com.fyber.fairbid.ads;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the FairBid ad SDK's banner: show only logs the placement id; nothing is drawn.
 */
public final class Banner {
	public static void show(String placementId, Activity activity) {
		Log.i("FairBid", "banner " + placementId);
	}
}
