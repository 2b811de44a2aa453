/*
 * Opens PuzzleSettingActivity on own puzzle 2 and checks what its save, preview and back buttons
 * write to preferences and which game intent each one starts. press makes the same edits every
 * time, so the three tests differ only in the button pressed last. The stored keys end in the
 * puzzle id, so puzzle 2 writes MY_PUZZLE_NAME2 and the rest.
 */
package com.lanrera.pzlmessenger.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ImageView;

import com.lanrera.pzlmessenger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PuzzleSettingActivityTest {

	/**
	 * This is the preferences file the activity writes, read here so the stored strings can be
	 * checked directly.
	 */
	private final SharedPreferences pref = RuntimeEnvironment.getApplication()
			.getSharedPreferences("PUZZLE_SHEARED_KEY", Context.MODE_PRIVATE);

	private PuzzleSettingActivity start() {
		PuzzleListEntity entity = new PuzzleListEntity();
		entity.setPuzzleId(2);
		entity.setPuzzleName("Old name");
		entity.setMessage("Old message");
		// The puzzle starts at type 4, so choosing type 5 in press is a real change.
		entity.setType(4);
		entity.setMyPuzzle(true);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PuzzleSettingActivity.class)
				.putExtra("PARAM_PUZZLE_LIST_ENTITY", entity);
		return Robolectric.buildActivity(PuzzleSettingActivity.class, intent).setup().get();
	}

	private Intent press(PuzzleSettingActivity activity, int button) {
		((EditText) activity.findViewById(R.id.puzzle_setting_puzzle_name)).setText("New name");
		((EditText) activity.findViewById(R.id.puzzle_setting_puzzle_message)).setText("New message");
		activity.findViewById(R.id.puzzle_setting_detail_type5_btn).performClick();
		// Toggling the slider turns the hint on, which the save test expects to be stored as "1".
		activity.findViewById(R.id.puzzle_setting_detail_slider_btn).performClick();
		activity.findViewById(button).performClick();
		// This is null when the button started no activity.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void saveStoresThePuzzleAndStartsTheGameWithFlag0() {
		PuzzleSettingActivity activity = start();
		assertEquals("Old name", ((EditText) activity.findViewById(R.id.puzzle_setting_puzzle_name)).getText().toString());
		Intent game = press(activity, R.id.puzzle_setting_save_btn);

		assertEquals(R.drawable.btn_type5_on, shadowOf(((ImageView) activity.findViewById(R.id.puzzle_setting_detail_type5_btn)).getDrawable()).getCreatedFromResId());
		assertEquals("New name", pref.getString("MY_PUZZLE_NAME2", null));
		assertEquals("New message", pref.getString("MY_PUZZLE_MESSAGE2", null));
		assertEquals("5", pref.getString("MY_PUZZLE_TYPE2", null));
		assertEquals("1", pref.getString("MY_PUZZLE_HINT2", null));
		assertEquals(PuzzleGameActivity.class.getName(), game.getComponent().getClassName());
		// Save starts the game with flag "0".
		assertEquals("0", game.getStringExtra("PARAM_PUZZLE_GAME_FLG"));
	}

	@Test
	public void previewStoresThePuzzleAndStartsTheGameWithFlag1() {
		Intent game = press(start(), R.id.puzzle_setting_preview_btn);

		assertEquals("New name", pref.getString("MY_PUZZLE_NAME2", null));
		// Preview stores the puzzle too, but it starts the game with flag "1", and the entity
		// carries the new type 5.
		assertEquals("1", game.getStringExtra("PARAM_PUZZLE_GAME_FLG"));
		assertEquals(5, ((PuzzleListEntity) game.getSerializableExtra("PARAM_PUZZLE_LIST_ENTITY")).getType());
	}

	@Test
	public void backStoresNothing() {
		PuzzleSettingActivity activity = start();
		press(activity, R.id.puzzle_setting_prev_btn);

		assertTrue(activity.isFinishing());
		// The edits were made, yet going back writes nothing for puzzle 2 and finishes the
		// activity.
		assertNull(pref.getString("MY_PUZZLE_NAME2", null));
	}
}
