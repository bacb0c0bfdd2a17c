// Stand-in for the analytics library's GoogleAnalyticsTracker: records nothing and sends nothing.
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {

	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void start(String accountId, Context context) {
	}

	public void trackPageView(String page) {
	}

	public void trackEvent(String category, String action, String label, int value) {
	}

	/**
	 * Always false here; the library returns true once sending starts.
	 */
	public boolean dispatch() {
		return false;
	}

	public void stop() {
	}
}
