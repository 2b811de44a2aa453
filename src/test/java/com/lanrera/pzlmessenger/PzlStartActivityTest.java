/*
 * Starts PzlStartActivity on a fresh app and checks its first-start work and its navigation. The
 * sample gift's fields go into gift slot 0 of the shared preferences, and its picture is saved.
 * Each of the three buttons then starts its own screen.
 */
package com.lanrera.pzlmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.Context;

import com.lanrera.pzlmessenger.common.PzlUtil;
import com.lanrera.pzlmessenger.help.HelpActivity;
import com.lanrera.pzlmessenger.help.MoreAppActivity;
import com.lanrera.pzlmessenger.main.PuzzleListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PzlStartActivityTest {

	@Test
	public void firstBootStoresTheSampleGiftAndTheButtonsOpenTheirScreens() {
		PzlStartActivity activity = Robolectric.setupActivity(PzlStartActivity.class);

		// Every value is stored as a string, so type and flags compare as "3" and "1".
		SharedPreferences pref = activity.getSharedPreferences("PUZZLE_SHEARED_KEY", Context.MODE_PRIVATE);
		assertEquals(activity.getString(R.string.puzzle_deby_title), pref.getString("GIFT_PUZZLE_NAME0", null));
		assertEquals("3", pref.getString("GIFT_PUZZLE_TYPE0", null));
		assertEquals("1", pref.getString("GIFT_PUZZLE_HINT0", null));
		assertEquals("1", pref.getString("GIFT_PUZZLE_HTMLFLG0", null));
		// Only that the picture exists is checked, not its content.
		assertNotNull(PzlUtil.getTempImage(activity, "GIFT_PUZZLE_PICTURE0.jpg"));

		int[] buttons = { R.id.pzl_start_start_btn, R.id.pzl_start_help_btn, R.id.pzl_start_moreapp_btn };
		Class<?>[] screens = { PuzzleListActivity.class, HelpActivity.class, MoreAppActivity.class };
		// getNextStartedActivity removes the intent it returns, so each click is matched to its
		// own screen in turn.
		for (int i = 0; i < buttons.length; i++) {
			activity.findViewById(buttons[i]).performClick();
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
		}
	}
}
