/*
 * Tests PuzzleListActivity by seeding its preferences file before the activity is built, then
 * checking the grid of own puzzles, the grid of gift puzzles, the dialog opened from a slot and
 * the delete confirmation. Puzzle data lives in "PUZZLE_SHEARED_KEY" under keys made of a prefix,
 * a field name and a slot number, so storePuzzle has to commit before setupActivity loads the
 * grids. storePuzzle and tap are public and static, so other tests can reuse them.
 */
package com.lanrera.pzlmessenger.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.lanrera.pzlmessenger.R;
import com.lanrera.pzlmessenger.common.PzlDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PuzzleListActivityTest {

	/**
	 * For prefix "MY" and slot 2 the keys are MY_PUZZLE_NAME2, MY_PUZZLE_TYPE2, MY_PUZZLE_HINT2
	 * and MY_PUZZLE_MESSAGE2, with type "5" and hint "1". commit writes before it returns, so the
	 * values are there when the activity reads them.
	 */
	public static void storePuzzle(String prefix, int slot, String name) {
		RuntimeEnvironment.getApplication().getSharedPreferences("PUZZLE_SHEARED_KEY", Context.MODE_PRIVATE).edit()
				.putString(prefix + "_PUZZLE_NAME" + slot, name)
				.putString(prefix + "_PUZZLE_TYPE" + slot, "5")
				.putString(prefix + "_PUZZLE_HINT" + slot, "1")
				.putString(prefix + "_PUZZLE_MESSAGE" + slot, "Hi")
				.commit();
	}

	public static PzlDialog tap(PuzzleListActivity activity, int gridId, int position) {
		GridView grid = (GridView) activity.findViewById(gridId);
		// performItemClick needs a row view, so one is built from the adapter; the position also
		// serves as the row id.
		View row = grid.getAdapter().getView(position, null, grid);
		grid.performItemClick(row, position, position);
		// The cast throws if the latest dialog the click opened is not a PzlDialog.
		return (PzlDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Gives the resource id that the button's drawable was made from, so a test can tell which on
	 * or off image is shown.
	 */
	private static int imageOf(PzlDialog dialog, int id) {
		return shadowOf(((ImageView) dialog.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void listsTwelveOwnSlotsAndTheGiftsAndTheTabsSwitchTheGrids() {
		storePuzzle("MY", 2, "Mine");
		storePuzzle("GIFT", 3, "Gift");
		PuzzleListActivity activity = Robolectric.setupActivity(PuzzleListActivity.class);

		GridView mine = (GridView) activity.findViewById(R.id.puzzle_list_mypuzzle_grid);
		// The own grid has twelve entries even though only slot 2 holds data; empty slot 0 appears
		// as a new puzzle.
		assertEquals(12, mine.getAdapter().getCount());
		assertEquals("Mine", ((PuzzleListEntity) mine.getAdapter().getItem(2)).getPuzzleName());
		assertTrue(((PuzzleListEntity) mine.getAdapter().getItem(0)).isNewPuzzle());
		GridView gifts = (GridView) activity.findViewById(R.id.puzzle_list_giftpuzzle_grid);
		// The gift grid lists only the stored gifts, and an entry's puzzle id is the slot number
		// it was stored under, 3 here.
		assertEquals(1, gifts.getAdapter().getCount());
		assertEquals(3, ((PuzzleListEntity) gifts.getAdapter().getItem(0)).getPuzzleId());

		activity.findViewById(R.id.puzzle_list_giftpuzzle_tab2_btn).performClick();
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.puzzle_list_mypuzzle_layout).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.puzzle_list_giftpuzzle_layout).getVisibility());
		activity.findViewById(R.id.puzzle_list_mypuzzle_tab2_btn).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.puzzle_list_mypuzzle_layout).getVisibility());
	}

	@Test
	public void dialogTypeAndHintChangeTheEntityAndPlayStartsTheGame() {
		PuzzleListActivity activity = Robolectric.setupActivity(PuzzleListActivity.class);
		PzlDialog dialog = tap(activity, R.id.puzzle_list_mypuzzle_grid, 0);
		// A new slot's dialog starts on type 4 with the slider off.
		assertEquals(R.drawable.btn_type4_on, imageOf(dialog, R.id.pzl_dialog_content_type4_btn));
		assertEquals(R.drawable.slider_off, imageOf(dialog, R.id.pzl_dialog_content_slider_btn));

		dialog.findViewById(R.id.pzl_dialog_content_type3_btn).performClick();
		dialog.findViewById(R.id.pzl_dialog_content_slider_btn).performClick();
		assertEquals(R.drawable.btn_type3_on, imageOf(dialog, R.id.pzl_dialog_content_type3_btn));
		assertEquals(R.drawable.btn_type4_off, imageOf(dialog, R.id.pzl_dialog_content_type4_btn));
		assertEquals(R.drawable.slider_on, imageOf(dialog, R.id.pzl_dialog_content_slider_btn));
		// Choosing the type and toggling the slider update the images in place and leave the
		// dialog open.
		assertTrue(dialog.isShowing());

		dialog.findViewById(R.id.pzl_dialog_content_play_btn).performClick();
		Intent game = shadowOf(activity).getNextStartedActivity();
		assertEquals(PuzzleGameActivity.class.getName(), game.getComponent().getClassName());
		PuzzleListEntity entity = (PuzzleListEntity) game.getSerializableExtra("PARAM_PUZZLE_LIST_ENTITY");
		assertEquals(3, entity.getType());
		assertTrue(entity.isHint());
		// Play passes the chosen type 3 and the hint to the game, with flag "0", and it closes the
		// dialog.
		assertEquals("0", game.getStringExtra("PARAM_PUZZLE_GAME_FLG"));
		assertFalse(dialog.isShowing());

		// Slot 1 is empty as well; its dialog's edit button opens PuzzleEditActivity.
		tap(activity, R.id.puzzle_list_mypuzzle_grid, 1).findViewById(R.id.pzl_dialog_content_edit_btn).performClick();
		assertEquals(PuzzleEditActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void deleteAfterConfirmationEmptiesTheSlotAndReloadsTheGrids() {
		storePuzzle("GIFT", 0, "Gift");
		PuzzleListActivity activity = Robolectric.setupActivity(PuzzleListActivity.class);
		tap(activity, R.id.puzzle_list_giftpuzzle_grid, 0).findViewById(R.id.pzl_dialog_content_format_btn).performClick();

		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The format button only asks first; the gift is removed once the positive button is
		// pressed.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the looper lets posted work, such as the reload, run before the checks.
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(activity.getSharedPreferences("PUZZLE_SHEARED_KEY", Context.MODE_PRIVATE).getString("GIFT_PUZZLE_NAME0", null));
		assertEquals(0, ((GridView) activity.findViewById(R.id.puzzle_list_giftpuzzle_grid)).getAdapter().getCount());
	}
}
