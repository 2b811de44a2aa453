/*
 * Drives the picture editor through its menu bars and touches, and checks the edit bitmap, the
 * saved picture and the stored puzzle. start() opens PuzzleEditActivity for own slot 0 and finds
 * its PuzzleEditView. tool() clicks a lower-bar button by index, stroke() draws one horizontal
 * line, and saveDialogButton() opens the save dialog and clicks one of its buttons. Gallery
 * answers the media path query, so a picked image resolves to a file the test wrote.
 */
package com.lanrera.pzlmessenger.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanrera.pzlmessenger.R;
import com.lanrera.pzlmessenger.common.PzlUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PuzzleEditActivityTest {

	/**
	 * Positions of the buttons in the lower menu bar, which tool() clicks by index.
	 */
	private static final int PEN = 0, ERASE = 1, SIZE = 2, COLOR = 3, STAMP = 4, UNDO = 5, GUIDE = 6, MOVE = 7, IMAGE = 8, SAVE = 9;

	private PuzzleEditActivity activity;
	private PuzzleEditView editView;

	/** The gallery's answer to a query for an image's file path. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static so a test can set it before each pick; null checks an item that has no file path.
		 */
		static String path;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Returns one row with one DATA column, whatever uri or projection is asked for.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private void start() {
		// A camera file under 3 s old would become the base picture.
		new File("/sdcard/lanrera/temp/tmp_camera.jpg").delete();
		PuzzleListEntity entity = new PuzzleListEntity();
		entity.setPuzzleId(0);
		entity.setPuzzleName("Drawn");
		entity.setType(4);
		entity.setMessage("Hi");
		entity.setMyPuzzle(true);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PuzzleEditActivity.class)
				.putExtra("PARAM_PUZZLE_LIST_ENTITY", entity);
		activity = Robolectric.buildActivity(PuzzleEditActivity.class, intent).setup().get();
		// Relies on the edit view being the first child of the first child of the edit layout.
		editView = (PuzzleEditView) ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.puzzle_edit_edit_layout)).getChildAt(0)).getChildAt(0);
	}

	private View menu(int barId, int index) {
		return ((ViewGroup) activity.findViewById(barId)).getChildAt(index);
	}

	private void tool(int index) {
		menu(R.id.puzzle_edit_under_menu_layout, index).performClick();
	}

	private void touch(int action, float x, float y) {
		// Dispatching through the view runs its own touch handling, with zero times and no meta
		// state.
		editView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/**
	 * Down, two moves and up along row y from x 20 to 280, so the pixel at (150, y) lies on the
	 * line.
	 */
	private void stroke(float y) {
		touch(MotionEvent.ACTION_DOWN, 20, y);
		touch(MotionEvent.ACTION_MOVE, 150, y);
		touch(MotionEvent.ACTION_MOVE, 280, y);
		touch(MotionEvent.ACTION_UP, 280, y);
	}

	private void pickFromGrid(int gridId, int position) {
		GridView grid = (GridView) activity.findViewById(gridId);
		// performItemClick needs the item's view, so the adapter builds one for that position.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
	}

	private void saveDialogButton(int id) {
		tool(SAVE);
		// The latest dialog is the save dialog that SAVE just opened.
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
	}

	private static Bitmap picture() {
		// Own slot 0's saved picture, which is null when nothing was saved, as the discard test
		// expects.
		return PzlUtil.getTempImage(RuntimeEnvironment.getApplication(), "MY_PUZZLE_PICTURE0.jpg");
	}

	private static String writeJpeg(File file, int color) throws Exception {
		file.getParentFile().mkdirs();
		// A single solid colour, so any pixel checked after loading should show it.
		Bitmap bitmap = Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		return file.getAbsolutePath();
	}

	/**
	 * Each channel may differ by up to 23, to allow for JPEG loss and anti-aliasing.
	 */
	private static boolean near(int pixel, int color) {
		return Math.abs(Color.red(pixel) - Color.red(color)) < 24 && Math.abs(Color.green(pixel) - Color.green(color)) < 24
				&& Math.abs(Color.blue(pixel) - Color.blue(color)) < 24;
	}

	@Test
	public void aPenStrokeChangesTheSavedPictureAndSaveStoresThePuzzle() {
		start();
		tool(PEN);
		stroke(100);
		saveDialogButton(R.id.pzl_save_dialog_content_save_btn);

		// In the saved picture, the pixel on the stroke is black and the one at y 300, well off
		// it, is white.
		assertTrue(near(picture().getPixel(150, 100), Color.BLACK));
		assertTrue(near(picture().getPixel(150, 300), Color.WHITE));
		assertEquals("Drawn", activity.getSharedPreferences("PUZZLE_SHEARED_KEY", Context.MODE_PRIVATE).getString("MY_PUZZLE_NAME0", null));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theEraserClearsAndUndoSwapsBack() {
		start();
		tool(PEN);
		stroke(100);
		tool(ERASE);
		stroke(100);
		// The eraser leaves full transparency on the edit bitmap rather than painting white.
		assertEquals(0, Color.alpha(editView.getBitmap().getPixel(150, 100)));

		tool(UNDO);
		// One undo brings back the pen stroke's opaque pixel.
		assertEquals(255, Color.alpha(editView.getBitmap().getPixel(150, 100)));
	}

	@Test
	public void aStampFromTheGridIsPrintedWhereTouched() {
		start();
		tool(STAMP);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.puzzle_edit_under_submenu_stamp_layout).getVisibility());
		// Picking item 8 hides the submenu, and a single down touch is enough to print the stamp.
		pickFromGrid(R.id.puzzle_edit_under_submenu_stamp, 8);
		touch(MotionEvent.ACTION_DOWN, 100, 100);

		assertEquals(View.GONE, activity.findViewById(R.id.puzzle_edit_under_submenu_layout).getVisibility());
		assertTrue(near(editView.getBitmap().getPixel(100, 100), Color.parseColor("#29B6F6")));
		assertEquals(0, Color.alpha(editView.getBitmap().getPixel(100, 200)));
	}

	@Test
	public void sizeColourGuideAndMoveFollowInBothBars() {
		start();
		tool(SIZE);
		((SeekBar) activity.findViewById(R.id.puzzle_edit_under_submenu_pen_bar)).setProgress(30);
		assertEquals(30, ((SeekBar) activity.findViewById(R.id.puzzle_edit_above_submenu_pen_bar)).getProgress());
		assertEquals("30px", ((TextView) activity.findViewById(R.id.puzzle_edit_above_submenu_pen_size)).getText().toString());

		tool(COLOR);
		// With size 30 set above, a point 12 pixels below the line's centre still falls inside the
		// stroke, so the stroke's colour is checked there.
		pickFromGrid(R.id.puzzle_edit_under_submenu_color, 0);
		tool(PEN);
		stroke(100);
		assertTrue(near(editView.getBitmap().getPixel(150, 100 + 12), Color.rgb(204, 0, 0)));

		tool(GUIDE);
		activity.findViewById(R.id.puzzle_edit_under_submenu_guide3_btn).performClick();
		assertEquals(R.drawable.guide3, shadowOf(((ImageView) activity.findViewById(R.id.puzzle_edit_guide_image)).getDrawable()).getCreatedFromResId());

		tool(MOVE);
		// Move hides the lower bar and shows the upper one.
		assertEquals(View.GONE, activity.findViewById(R.id.puzzle_edit_under_layout).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.puzzle_edit_above_layout).getVisibility());
	}

	@Test
	public void aGalleryPictureBecomesTheBaseAndNextOpensTheSettings() throws Exception {
		Robolectric.buildContentProvider(Gallery.class).create("media");
		start();
		// An item with no file path is passed over; the next pick still becomes the base.
		for (String path : new String[] { null, writeJpeg(new File("target/gallery.jpg"), Color.BLUE) }) {
			Gallery.path = path;
			tool(IMAGE);
			ShadowDialog.getLatestDialog().findViewById(R.id.pzl_image_dialog_content_folder_btn).performClick();
			// The folder button starts an ACTION_PICK, and its result is fed back as a pick of
			// image 1.
			Intent pick = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_PICK, pick.getAction());
			shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
					new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		}

		saveDialogButton(R.id.pzl_save_dialog_content_next_btn);

		// Blue at the centre shows the second pick became the base; Next saves and opens the
		// settings screen with the same entity.
		assertTrue(near(picture().getPixel(150, 200), Color.BLUE));
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(PuzzleSettingActivity.class.getName(), settings.getComponent().getClassName());
		assertEquals("Drawn", ((PuzzleListEntity) settings.getSerializableExtra("PARAM_PUZZLE_LIST_ENTITY")).getPuzzleName());
	}

	@Test
	public void theCameraFileBecomesTheBase() throws Exception {
		start();
		tool(IMAGE);
		ShadowDialog.getLatestDialog().findViewById(R.id.pzl_image_dialog_content_camera_btn).performClick();
		Intent capture = shadowOf(activity).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// The output extra names the file the camera would write; the test writes it, then returns
		// RESULT_OK with no data.
		Uri output = capture.getParcelableExtra("output");
		writeJpeg(new File(output.getPath()), Color.GREEN);
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);

		saveDialogButton(R.id.pzl_save_dialog_content_next_btn);

		// This is the same file start() deletes, so a capture left from one test can't become
		// another test's base.
		assertEquals("/sdcard/lanrera/temp/tmp_camera.jpg", output.getPath());
		assertTrue(near(picture().getPixel(150, 200), Color.GREEN));
	}

	@Test
	public void aViewMadeFromALayoutDrawsOnTheDisplaysSize() {
		// Built with no attributes, as when inflated from a layout; its bitmap width follows the
		// display's width.
		PuzzleEditView view = new PuzzleEditView(RuntimeEnvironment.getApplication(), null);
		assertEquals(RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels, view.getBitmap().getWidth());
	}

	@Test
	public void discardClosesAndStoresNothing() {
		start();
		tool(PEN);
		stroke(100);
		// Delete finishes without storing the picture or the name, even though a stroke was drawn.
		saveDialogButton(R.id.pzl_save_dialog_content_delete_btn);

		assertTrue(activity.isFinishing());
		assertNull(picture());
		assertNull(activity.getSharedPreferences("PUZZLE_SHEARED_KEY", Context.MODE_PRIVATE).getString("MY_PUZZLE_NAME0", null));
	}
}
