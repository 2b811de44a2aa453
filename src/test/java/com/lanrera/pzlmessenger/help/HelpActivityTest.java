/*
 * Checks the help and more-apps screens. Each back button finishes its activity, and the more-apps
 * web view loads its page with JavaScript on. Creating a screen adds its page view to the
 * analytics tracker. The last test reaches the tracker singleton's private pageViews list by
 * reflection and clears it first, so only views from this test are counted.
 */
package com.lanrera.pzlmessenger.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.webkit.WebView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.lanrera.pzlmessenger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

	@Test
	public void helpBackFinishes() {
		HelpActivity activity = Robolectric.setupActivity(HelpActivity.class);
		activity.findViewById(R.id.help_back_btn).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void moreAppsLoadsThePageAndBackFinishes() {
		MoreAppActivity activity = Robolectric.setupActivity(MoreAppActivity.class);
		WebView page = (WebView) activity.findViewById(R.id.more_app_webview);
		assertEquals("http://www.vendor.example/moreapp/app02.htm", shadowOf(page).getLastLoadedUrl());
		assertTrue(page.getSettings().getJavaScriptEnabled());
		activity.findViewById(R.id.more_app_back_btn).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aScreensPageViewReachesTheTracker() throws Exception {
		// The tracker on the test classpath keeps its page views in this private field; if the
		// field is absent this throws NoSuchFieldException.
		Field field = GoogleAnalyticsTracker.class.getDeclaredField("pageViews");
		field.setAccessible(true);
		List<String> pageViews = (List<String>) field.get(GoogleAnalyticsTracker.getInstance());
		pageViews.clear();

		Robolectric.setupActivity(HelpActivity.class);

		// The last entry is checked, since the tracker is a singleton that other screens also
		// report to.
		assertEquals("HelpActivity_" + Build.VERSION.RELEASE, pageViews.get(pageViews.size() - 1));
	}
}
