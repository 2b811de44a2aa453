/*
 * Drives PuzzleGameActivity under Robolectric on a puzzle built from a cached 300 x 300 picture.
 * It reads the game view's private board by reflection, and it moves pieces with synthetic
 * touch-down events at cell centres. start must run first in every test, because board, tap and
 * every findViewById use the activity and view fields it sets. The tests cover solving by touch,
 * the clear, play and shuffle header buttons, the menu dialog's save, share and retry actions, the
 * frame toggle, and back navigation for both game flags.
 */
package com.lanrera.pzlmessenger.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanrera.pzlmessenger.R;
import com.lanrera.pzlmessenger.common.PzlUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PuzzleGameActivityTest {

	/**
	 * Both fields are replaced on each call to start, so a test that restarts works on the new
	 * activity from then on.
	 */
	private PuzzleGameActivity activity;
	private PuzzleGameView view;

	/**
	 * The helpers below assume nine cells in three rows of three for this puzzle type, so type 3
	 * has to stay in step with them.
	 */
	private void start(String flag, boolean html) {
		PuzzleListEntity entity = new PuzzleListEntity();
		entity.setMyPuzzle(true);
		entity.setType(3);
		entity.setHint(true);
		// The HTML message holds '%' and '#' so that the WebView test can see them come through
		// unchanged.
		entity.setMessage(html ? "<b>Bravo 100% #1</b>" : "Bravo");
		entity.setHtmlflg(html);
		// The picture is cached under this name before the activity starts; the bundled-image test
		// deletes it again afterwards.
		PzlUtil.saveTempImage(RuntimeEnvironment.getApplication(),
				Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888), "MY_PUZZLE_PICTURE0.jpg");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PuzzleGameActivity.class)
				.putExtra("PARAM_PUZZLE_LIST_ENTITY", entity).putExtra("PARAM_PUZZLE_GAME_FLG", flag);
		// setup runs the activity to resumed, and it then gets window focus as a shown window
		// would; idling the main looper lets posted work finish before the view is read.
		activity = Robolectric.buildActivity(PuzzleGameActivity.class, intent).setup().windowFocusChanged(true).get();
		shadowOf(Looper.getMainLooper()).idle();
		// The game view is taken as the first child of puzzle_game_layout, and tap sizes its
		// touches from this view's layout width.
		view = (PuzzleGameView) ((ViewGroup) activity.findViewById(R.id.puzzle_game_layout)).getChildAt(0);
	}

	/**
	 * The copy keeps one snapshot of the board, so later moves can't change an array a test
	 * compares against; an empty cell is stored as -1.
	 */
	private int[] board() throws Exception {
		Field field = PuzzleGameView.class.getDeclaredField("board");
		field.setAccessible(true);
		return ((int[]) field.get(view)).clone();
	}

	/**
	 * The touch lands at the centre of the cell; for a width of 300 each piece is 100, so cell 5
	 * is hit at x = 2 * 100 + 50 = 250 and y = 1 * 100 + 50 = 150. Only ACTION_DOWN is sent, so
	 * the view has to move a piece on the down event alone.
	 */
	private void tap(int cell) {
		int piece = view.getLayoutParams().width / 3;
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
				cell % 3 * piece + piece / 2, cell / 3 * piece + piece / 2, 0));
	}

	/** Breadth-first search over 3 x 3 boards: the cells to tap, from the goal back to the start. */
	private static ArrayDeque<Integer> solution(int[] board) {
		// The empty cell is written as '8', so the goal reads "012345678"; for example the board
		// {0,1,2,3,4,5,6,-1,7} becomes "012345687".
		StringBuilder start = new StringBuilder();
		for (int piece : board) {
			start.append(piece == -1 ? 8 : piece);
		}
		// Each reached state maps to the state it was reached from, and the start maps to null,
		// which is where the walk back stops.
		Map<String, String> previous = new HashMap<String, String>();
		ArrayDeque<String> queue = new ArrayDeque<String>();
		previous.put(start.toString(), null);
		queue.add(start.toString());
		// The board must be solvable, since the loop only ends once the goal is reached; a start
		// that is already solved skips the loop and gives no taps.
		while (!previous.containsKey("012345678")) {
			String state = queue.poll();
			int empty = state.indexOf('8');
			// The candidates are the cells above, below, left and right of the empty cell, with -1
			// standing in for a side move off the edge column. For empty = 3 they are 0, 6, -1 and
			// 4.
			for (int next : new int[] { empty - 3, empty + 3, empty % 3 > 0 ? empty - 1 : -1, empty % 3 < 2 ? empty + 1 : -1 }) {
				if (next >= 0 && next < 9) {
					char[] moved = state.toCharArray();
					moved[empty] = moved[next];
					moved[next] = '8';
					// A state is queued only the first time it is reached, so the breadth-first
					// order gives a shortest list of taps.
					if (!previous.containsKey(new String(moved))) {
						previous.put(new String(moved), state);
						queue.add(new String(moved));
					}
				}
			}
		}
		ArrayDeque<Integer> taps = new ArrayDeque<Integer>();
		// push puts each tap at the head, so the tap nearest the start comes out first when the
		// deque is iterated.
		for (String state = "012345678"; previous.get(state) != null; state = previous.get(state)) {
			// The tapped piece moved into the old empty cell, so the new empty cell is the one tapped.
			taps.push(state.indexOf('8'));
		}
		return taps;
	}

	/**
	 * Up to 500 polls of 10 ms, each of which idles the main looper, give the completion about
	 * five seconds to become visible before the final assertion fails.
	 */
	private void waitForVisible(int id) throws InterruptedException {
		for (int i = 0; i < 500 && activity.findViewById(id).getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
	}

	@Test
	public void solvingByTouchShowsTheMessageOverTheBoard() throws Exception {
		start("0", false);
		// With flag "0" the header's centre layout starts hidden.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.puzzle_game_header_center_layout).getVisibility());

		for (int cell : solution(board())) {
			tap(cell);
		}
		waitForVisible(R.id.puzzle_game_complete_layout);

		// On completion the board layout is gone, a plain message sits in a TextView as the
		// completion layout's first child, and the menu button is visible.
		assertEquals(View.GONE, activity.findViewById(R.id.puzzle_game_layout).getVisibility());
		ViewGroup complete = (ViewGroup) activity.findViewById(R.id.puzzle_game_complete_layout);
		assertEquals("Bravo", ((TextView) complete.getChildAt(0)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.puzzle_game_header_menu_btn).getVisibility());
	}

	@Test
	public void clearShowsTheHtmlMessageInAWebViewAndPlayReturnsToTheBoard() {
		// Flag "1" with an HTML message; the clear button shows the message without the puzzle
		// being solved.
		start("1", true);
		activity.findViewById(R.id.puzzle_game_header_clear_btn).performClick();

		WebView message = (WebView) ((ViewGroup) activity.findViewById(R.id.puzzle_game_complete_layout)).getChildAt(0);
		// Raw HTML keeps '%' and '#', which loadData would read as URL escapes.
		assertTrue(shadowOf(message).getLastLoadDataWithBaseURL().data.contains("<b>Bravo 100% #1</b>"));

		activity.findViewById(R.id.puzzle_game_header_play_btn).performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.puzzle_game_complete_layout).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.puzzle_game_layout).getVisibility());
	}

	@Test
	public void shuffleLeavesAnUnsolvedSolvableBoard() throws Exception {
		start("1", false);
		activity.findViewById(R.id.puzzle_game_header_shuffle_btn).performClick();

		// The board counts as solved when cells 0 to 7 hold their own numbers, whatever sits in
		// cell 8.
		int[] board = board();
		int inversions = 0;
		boolean solved = true;
		for (int i = 0; i < 9; i++) {
			solved &= i == 8 || board[i] == i;
			for (int j = i + 1; j < 9; j++) {
				// Pairs whose later cell is the empty -1 are skipped, and an empty earlier cell
				// never counts as larger. On a board three cells wide a position is solvable only
				// with an even count; {1,0,2,...} has one inversion and can't be solved.
				inversions += board[i] > board[j] && board[j] != -1 ? 1 : 0;
			}
		}
		assertFalse(solved);
		assertEquals(0, inversions % 2);
	}

	@Test
	public void aTouchOffTheEmptyCellsRowAndColumnMovesNothing() throws Exception {
		start("1", false);
		int[] before = board();
		int empty = 0;
		while (before[empty] != -1) {
			empty++;
		}
		tap(empty);
		// This cell is one row down and one column right, wrapping around, so it never shares a
		// row or column with the empty cell. For empty = 4 it is 8, and for empty = 8 it is 0.
		tap((empty / 3 + 1) % 3 * 3 + (empty % 3 + 1) % 3);

		// Neither tap, on the empty cell itself or on the cell off its lines, may change the
		// board.
		assertArrayEquals(before, board());
	}

	@Test
	public void theMenuSavesThePictureAndRetryPlaysAgain() throws Exception {
		start("0", false);
		for (int cell : solution(board())) {
			tap(cell);
		}
		waitForVisible(R.id.puzzle_game_header_menu_btn);
		// The second of slack allows for file systems that store modification times at a coarse
		// resolution.
		long before = System.currentTimeMillis() - 1000;

		activity.findViewById(R.id.puzzle_game_header_menu_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.pzl_menu_dialog_content_imgsave_btn).performClick();
		// The test expects the save to have written a .jpg file into this directory after the test
		// began.
		File[] saved = new File("/sdcard/lanrera/pzlmsg").listFiles((dir, name) -> new File(dir, name).lastModified() >= before);
		assertTrue(saved.length > 0 && saved[0].getName().endsWith(".jpg"));
		assertEquals(activity.getString(R.string.puzzle_save_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		activity.findViewById(R.id.puzzle_game_header_menu_btn).performClick();
		// The share button opens PuzzleTwitterActivity with the same entity, which still has type
		// 3.
		ShadowDialog.getLatestDialog().findViewById(R.id.pzl_menu_dialog_content_twitter_btn).performClick();
		Intent twitter = shadowOf(activity).getNextStartedActivity();
		assertEquals(PuzzleTwitterActivity.class.getName(), twitter.getComponent().getClassName());
		assertEquals(3, ((PuzzleListEntity) twitter.getSerializableExtra("PARAM_PUZZLE_LIST_ENTITY")).getType());

		activity.findViewById(R.id.puzzle_game_header_menu_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.pzl_menu_dialog_content_retry_btn).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.puzzle_game_layout).getVisibility());
		int[] shuffled = board();
		// peek is the first move of a shortest solution, so the board has to change. The retry
		// board must be unsolved, because an empty deque's peek gives null here.
		tap(solution(shuffled).peek());
		assertFalse(Arrays.equals(shuffled, board()));
	}

	@Test
	public void savingWithNoCachedPictureSavesTheBundledImage() {
		start("1", false);
		// The cached picture is removed after the activity has started; saving must still report
		// success.
		PzlUtil.deleteTempImage(activity, "MY_PUZZLE_PICTURE0.jpg");
		activity.findViewById(R.id.puzzle_game_header_menu_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.pzl_menu_dialog_content_imgsave_btn).performClick();

		assertEquals(activity.getString(R.string.puzzle_save_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void closingTheFrameLeavesOnlyItsOpenButton() {
		start("1", false);
		activity.findViewById(R.id.puzzle_game_frm_close_btn).performClick();
		// Closing the frame hides its close button layout and shows the open one, and opening
		// brings the close layout back.
		assertEquals(View.GONE, activity.findViewById(R.id.puzzle_game_close_btn_layout).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.puzzle_game_open_btn_layout).getVisibility());

		activity.findViewById(R.id.puzzle_game_frm_open_btn).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.puzzle_game_close_btn_layout).getVisibility());
	}

	@Test
	public void backGoesToTheListFromTheListAndElseFinishes() {
		start("0", false);
		activity.findViewById(R.id.puzzle_game_header_back_btn).performClick();
		Intent list = shadowOf(activity).getNextStartedActivity();
		assertEquals(PuzzleListActivity.class.getName(), list.getComponent().getClassName());
		// The list is started with FLAG_ACTIVITY_CLEAR_TOP as its only flag, and the game
		// finishes.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, list.getFlags());
		assertTrue(activity.isFinishing());

		// start is called again with flag "1"; the hardware back key then finishes the game
		// without starting any activity.
		start("1", false);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(activity.isFinishing());
	}
}
