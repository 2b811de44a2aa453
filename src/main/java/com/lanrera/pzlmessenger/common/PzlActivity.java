package com.lanrera.pzlmessenger.common;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

/**
 * Base of every screen but the game. Each screen reports a page view of its name to the analytics
 * tracker when it is created, as PuzzleGameActivity does for the game.
 */
public class PzlActivity extends Activity {

	private GoogleAnalyticsTracker tracker;

	/**
	 * Reports the page view under the class's simple name.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		onCreate(savedInstanceState, getClass().getSimpleName());
	}

	/**
	 * The page name carries the OS release so views can be split by platform version.
	 */
	public void onCreate(Bundle savedInstanceState, String pageName) {
		super.onCreate(savedInstanceState);
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start("UA-00000000-1", this);
		tracker.trackPageView(pageName + "_" + Build.VERSION.RELEASE);
		tracker.dispatch();
	}
}
