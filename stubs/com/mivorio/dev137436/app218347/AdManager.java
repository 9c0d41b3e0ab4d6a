package com.mivorio.dev137436.app218347;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: loads no ads, the ad container stays empty.
 */
public class AdManager {

	public static void loadAd(Activity activity, LinearLayout container, AdSettings.AdPlacement placement) {
	}

	public static void loadBanner(Activity activity, LinearLayout container) {
	}

	public static void refresh() {
	}
}
