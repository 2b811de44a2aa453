/*
 * Runs PuzzleTwitterActivity against a local HTTPS server from TwitterStandIn, which accepts the
 * account "painter" with the password "secret". startServer points twitter4j at that server before
 * each test, and stopServer shuts it down afterwards. The activity reads its tokens from
 * TWITTER_TOKEN_KEY and TWITTER_TOKEN_SECRET_KEY in "PUZZLE_SHEARED_KEY"; with a token stored it
 * opens on the tweet view, and without one it opens on the login view. Login and tweet results
 * arrive asynchronously, so the tests poll with waitFor instead of asserting at once.
 */
package com.lanrera.pzlmessenger.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.lanrera.pzlmessenger.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import twitterstub.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
public class PuzzleTwitterActivityTest {

	private final SharedPreferences pref = RuntimeEnvironment.getApplication()
			.getSharedPreferences("PUZZLE_SHEARED_KEY", Context.MODE_PRIVATE);
	private TwitterStandIn server;
	private PuzzleTwitterActivity activity;

	/**
	 * This runs before start in each test, so the twitter4j settings are in place before the
	 * activity is built.
	 */
	@Before
	public void startServer() throws Exception {
		server = new TwitterStandIn("painter", "secret");
		server.configureTwitter4j();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private void start() {
		PuzzleListEntity entity = new PuzzleListEntity();
		entity.setPuzzleName("Deby");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PuzzleTwitterActivity.class)
				.putExtra("PARAM_PUZZLE_LIST_ENTITY", entity);
		activity = Robolectric.buildActivity(PuzzleTwitterActivity.class, intent).setup().get();
	}

	private void login(String password) {
		((EditText) activity.findViewById(R.id.puzzle_twitter_twitterid)).setText("painter");
		((EditText) activity.findViewById(R.id.puzzle_twitter_password)).setText(password);
		activity.findViewById(R.id.puzzle_twitter_login_btn).performClick();
	}

	/**
	 * Polls up to 500 times with 10 ms sleeps, idling the main looper each time so that results
	 * posted back to it are handled; the final assertion fails if the condition is still false.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private void waitForAlert(int message) throws InterruptedException {
		String text = activity.getString(message);
		// A match needs both an alert dialog to exist and its message to equal the given string
		// resource.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& text.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
	}

	private String count() {
		return ((TextView) activity.findViewById(R.id.puzzle_twitter_message_count)).getText().toString();
	}

	@Test
	public void loginStoresTheTokenAndTheTweetCarriesTheHashtag() throws Exception {
		start();
		login("secret");
		// The tweet button only exists once a successful login has switched the view.
		waitFor(() -> activity.findViewById(R.id.puzzle_twitter_tweet_btn) != null);

		assertNotNull(pref.getString("TWITTER_TOKEN_KEY", null));
		assertNotNull(pref.getString("TWITTER_TOKEN_SECRET_KEY", null));
		String message = activity.getString(R.string.twitter_message, "Deby");
		assertEquals(message, ((EditText) activity.findViewById(R.id.puzzle_twitter_message)).getText().toString());
		// The hashtag is on by default and " #PzlMsger" takes 10 characters, so a 40-character
		// message shows "90 / 140".
		assertEquals((140 - message.length() - 10) + " / 140", count());

		activity.findViewById(R.id.puzzle_twitter_tweet_btn).performClick();
		waitForAlert(R.string.twitter_tweet);
		// The server receives the message with the hashtag appended.
		assertEquals(message + " #PzlMsger", server.getStatuses().get(0));
	}

	@Test
	public void theCountFollowsTheHashtagToggleAndTypingAndReturnGoesToTheList() {
		// Any stored token takes the activity straight to the tweet view; this test makes no
		// request to the server.
		pref.edit().putString("TWITTER_TOKEN_KEY", "token").commit();
		start();
		activity.findViewById(R.id.puzzle_twitter_hashtag_btn).performClick();
		int length = ((EditText) activity.findViewById(R.id.puzzle_twitter_message)).getText().length();
		// With the hashtag toggled off the count is 140 minus the message length, so typing "abc"
		// gives 137.
		assertEquals((140 - length) + " / 140", count());

		((EditText) activity.findViewById(R.id.puzzle_twitter_message)).setText("abc");
		assertEquals("137 / 140", count());

		activity.findViewById(R.id.puzzle_twitter_return_btn).performClick();
		Intent list = shadowOf(activity).getNextStartedActivity();
		assertEquals(PuzzleListActivity.class.getName(), list.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, list.getFlags());
	}

	@Test
	public void aWrongPasswordShowsTheAuthErrorAndKeepsTheLoginView() throws Exception {
		start();
		login("wrong");
		// The server answers a wrong password with 401, which shows the authentication error.
		waitForAlert(R.string.twitter_tweet_auth_error);

		assertNotNull(activity.findViewById(R.id.puzzle_twitter_login_btn));
		// No token is stored, and the login view stays.
		assertNull(pref.getString("TWITTER_TOKEN_KEY", null));
	}

	@Test
	public void aFailedTweetShowsTheErrorAndLogoutRemovesBothKeys() throws Exception {
		// The "1-" form matches the tokens the server issues, but this one was never issued, so
		// the status update is refused with 401.
		pref.edit().putString("TWITTER_TOKEN_KEY", "1-unknown").putString("TWITTER_TOKEN_SECRET_KEY", "secret").commit();
		start();
		activity.findViewById(R.id.puzzle_twitter_tweet_btn).performClick();
		waitForAlert(R.string.twitter_tweet_error);
		assertTrue(server.getStatuses().isEmpty());

		activity.findViewById(R.id.puzzle_twitter_logout_btn).performClick();
		assertNull(pref.getString("TWITTER_TOKEN_KEY", null));
		assertNull(pref.getString("TWITTER_TOKEN_SECRET_KEY", null));
		// Logout removes both keys and brings the login view back.
		assertNotNull(activity.findViewById(R.id.puzzle_twitter_login_btn));
	}
}
