// Stand-in for the analytics tracker: keeps the page names it is given and sends nothing.
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {

	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	private final List<String> pageViews = new ArrayList<String>();

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void start(String accountId, Context context) {
	}

	public void trackPageView(String pageName) {
		pageViews.add(pageName);
	}

	/**
	 * There is no server here, so the queued page views stay where they are.
	 */
	public void dispatch() {
	}
}
