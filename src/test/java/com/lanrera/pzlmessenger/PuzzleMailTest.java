/*
 * Tests the mail path end to end. mail() stores own slot 0, opens that puzzle's dialog from the
 * list and clicks mail, which writes the puzzle file and returns the send intent. receive() opens
 * a uri in PzlStartActivity, which stores the puzzle in a gift slot, and assertReceived reads that
 * slot back. Preferences and card files persist across receives within a test, so each receive
 * fills the next free slot. Slot 0 already holds the sample gift stored on first start, so the
 * first receive lands in slot 1.
 */
package com.lanrera.pzlmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.lanrera.pzlmessenger.common.PzlUtil;
import com.lanrera.pzlmessenger.main.PuzzleListActivity;
import com.lanrera.pzlmessenger.main.PuzzleListActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import jp.hishidama.zip.ZipEntry;
import jp.hishidama.zip.ZipOutputStream;

/**
 * Native graphics mode keeps real pixels through the JPEG save and load that assertReceived
 * checks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PuzzleMailTest {

	private static final File PUZZLE = new File("/sdcard/lanrera/temp/PuzzleData.puzzle");

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The app's own preference file, read to see which gift slots an import filled.
	 */
	private final SharedPreferences pref = context.getSharedPreferences("PUZZLE_SHEARED_KEY", Context.MODE_PRIVATE);

	/** Mails own slot 0 (type 5, hint on, message "Hi", a red picture) from the list's dialog. */
	private Intent mail(String name) {
		Bitmap picture = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		// Saved under the name slot 0's picture is read from, so the mailed file carries it.
		PzlUtil.saveTempImage(context, picture, "MY_PUZZLE_PICTURE0.jpg");
		PuzzleListActivityTest.storePuzzle("MY", 0, name);
		// Deleted first so the length check after mailing only passes for a file this mail wrote.
		PUZZLE.delete();
		PuzzleListActivity list = Robolectric.setupActivity(PuzzleListActivity.class);
		PuzzleListActivityTest.tap(list, R.id.puzzle_list_mypuzzle_grid, 0)
				.findViewById(R.id.pzl_dialog_content_mail_btn).performClick();
		// The mail click starts the send activity; this is its intent.
		return shadowOf(list).getNextStartedActivity();
	}

	private void receive(Uri uri) {
		// Opens the start screen with a VIEW intent, as another app opening the file would;
		// setup() brings it to resumed, so the import is done when this returns.
		Robolectric.buildActivity(PzlStartActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup();
	}

	private void assertReceived(int slot, String name) {
		assertEquals(name, pref.getString("GIFT_PUZZLE_NAME" + slot, null));
		assertEquals("5", pref.getString("GIFT_PUZZLE_TYPE" + slot, null));
		assertEquals("1", pref.getString("GIFT_PUZZLE_HINT" + slot, null));
		assertEquals("Hi", pref.getString("GIFT_PUZZLE_MESSAGE" + slot, null));
		Bitmap picture = PzlUtil.getTempImage(context, "GIFT_PUZZLE_PICTURE" + slot + ".jpg");
		assertEquals(60, picture.getWidth());
		// JPEG is lossy, so the centre pixel is checked as strongly red by range rather than
		// exactly.
		assertTrue(Color.red(picture.getPixel(30, 30)) > 240 && Color.green(picture.getPixel(30, 30)) < 16);
	}

	@Test
	public void mailWritesThePuzzleFileAndSendsItAttached() {
		Intent send = mail("Mailed");

		assertTrue(PUZZLE.length() > 0);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(PUZZLE), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void aMailedFileLandsInTheFirstFreeGiftSlotFromEachKindOfUri() throws Exception {
		// A quote and a pipe in the name check that the setting file's quoting carries them
		// through unchanged.
		String name = "Say \"hi\" | twice";
		mail(name);

		receive(Uri.fromFile(PUZZLE));
		assertReceived(1, name);
		// The same path with /mnt in front is also read, and fills slot 2 since slot 1 is taken.
		receive(Uri.parse("file:///mnt" + PUZZLE.getPath()));
		assertReceived(2, name);

		// A receiver's first start: no folder of the app's yet, the file comes from a provider.
		byte[] bytes = Files.readAllBytes(PUZZLE.toPath());
		// Reverse order deletes the deepest paths first, so each folder is empty before it is
		// deleted.
		try (Stream<Path> files = Files.walk(Paths.get("/sdcard/lanrera"))) {
			files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		}
		Uri content = Uri.parse("content://mail.attachments/1");
		// The shadow resolver serves these bytes for the uri, so this import has to read through
		// the content resolver, not a file path.
		shadowOf(context.getContentResolver()).registerInputStream(content, new ByteArrayInputStream(bytes));
		receive(content);
		assertReceived(3, name);

		// A mail app opens the attachment with its MIME type set; the manifest sends it here.
		Uri attachment = Uri.parse("content://mail.attachments/x.puzzle");
		shadowOf(context.getContentResolver()).registerInputStream(attachment, new ByteArrayInputStream(bytes));
		Intent typed = new Intent(Intent.ACTION_VIEW).setDataAndType(attachment, "application/octet-stream");
		// Resolved through the manifest's intent filters; with no matching activity target is null
		// and the test stops here.
		ResolveInfo target = context.getPackageManager().resolveActivity(typed, 0);
		Robolectric.buildActivity(Class.forName(target.activityInfo.name).asSubclass(Activity.class), typed).setup();
		assertReceived(4, name);
	}

	@Test
	public void aFileWithAnotherPasswordOrABrokenFileChangesNoSlot() throws Exception {
		// One zip under a different password holding a well-formed setting entry, and one file
		// that is not a zip at all.
		File other = new File("target/other.puzzle");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(other), "UTF-8");
		zip.setPassword("another".getBytes("UTF-8"));
		zip.putNextEntry(new ZipEntry("setting.txt"));
		zip.write("\"Other\"|\"3\"|\"0\"|\"Hi\"|\"0\"|".getBytes("UTF-8"));
		zip.closeEntry();
		zip.close();
		File broken = new File("target/broken.puzzle");
		Files.write(broken.toPath(), "not a zip".getBytes("UTF-8"));

		receive(Uri.fromFile(other.getAbsoluteFile()));
		receive(Uri.fromFile(broken.getAbsoluteFile()));

		// Slot 0 still has the sample gift and slot 1 is empty, so neither file was stored.
		assertEquals(context.getString(R.string.puzzle_deby_title), pref.getString("GIFT_PUZZLE_NAME0", null));
		assertNull(pref.getString("GIFT_PUZZLE_NAME1", null));
	}
}
