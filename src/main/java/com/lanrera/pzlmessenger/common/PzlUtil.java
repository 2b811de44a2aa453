/*
 * Static helpers for keeping puzzles on the device. Pictures go into app-private files, and puzzle
 * fields go into SharedPreferences. Both use keys made from a MY_ or GIFT_ prefix plus the puzzle
 * id. An export path writes a quoted, pipe-separated settings file to external storage and zips it
 * with the puzzle picture into a password-protected archive. readSettingFile parses that same
 * quoted format back into a list of strings. A dialog helper and directory creation sit alongside.
 */
package com.lanrera.pzlmessenger.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lanrera.pzlmessenger.main.PuzzleListEntity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import jp.hishidama.zip.ZipEntry;
import jp.hishidama.zip.ZipOutputStream;

public class PzlUtil {

	/**
	 * Private mode overwrites the file. A null bitmap still leaves an empty file behind.
	 */
	public static void saveTempImage(Context c, Bitmap bmp, String fileName) {
		PrintStream output = null;
		try {
			output = new PrintStream(c.openFileOutput(fileName, Context.MODE_PRIVATE));
			if (bmp != null) {
				// The output is always JPEG at quality 100, whatever extension the file name
				// carries.
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, output);
			}
		} catch (FileNotFoundException fe) {
		} finally {
			if (output != null) {
				output.close();
			}
		}
	}

	public static void deleteTempImage(Context c, String fileName) {
		c.deleteFile(fileName);
	}

	/**
	 * Returns null when the file is absent, and BitmapFactory also yields null for data it cannot
	 * decode, so callers must check the result.
	 */
	public static Bitmap getTempImage(Context c, String fileName) {
		Bitmap bmp = null;
		try {
			FileInputStream in = c.openFileInput(fileName);
			bmp = BitmapFactory.decodeStream(in);
			in.close();
		} catch (FileNotFoundException fe) {
			bmp = null;
		} catch (IOException e) {
		}
		return bmp;
	}

	/**
	 * Putting null into SharedPreferences removes that key, so this clears all five fields for the
	 * id in the personal or gift namespace and then deletes the matching picture file; the key
	 * prefixes must stay in step with createPuzzle.
	 */
	public static void deletePuzzle(Context c, SharedPreferences prefs, PuzzleListEntity pzlList) {
		SharedPreferences.Editor editor = prefs.edit();
		int pzlIndex = pzlList.getPuzzleId();
		if (pzlList.isMyPuzzle()) {
			editor.putString("MY_PUZZLE_NAME" + pzlIndex, null);
			editor.putString("MY_PUZZLE_TYPE" + pzlIndex, null);
			editor.putString("MY_PUZZLE_HINT" + pzlIndex, null);
			editor.putString("MY_PUZZLE_MESSAGE" + pzlIndex, null);
			editor.putString("MY_PUZZLE_HTMLFLG" + pzlIndex, null);
			editor.commit();
			PzlUtil.deleteTempImage(c, "MY_PUZZLE_PICTURE" + pzlIndex + ".jpg");
		} else {
			editor.putString("GIFT_PUZZLE_NAME" + pzlIndex, null);
			editor.putString("GIFT_PUZZLE_TYPE" + pzlIndex, null);
			editor.putString("GIFT_PUZZLE_HINT" + pzlIndex, null);
			editor.putString("GIFT_PUZZLE_MESSAGE" + pzlIndex, null);
			editor.putString("GIFT_PUZZLE_HTMLFLG" + pzlIndex, null);
			editor.commit();
			PzlUtil.deleteTempImage(c, "GIFT_PUZZLE_PICTURE" + pzlIndex + ".jpg");
		}
	}

	/**
	 * Every field is stored as a string: the type as its decimal text, and the hint and gift HTML
	 * flag as "1" or "0". For a personal puzzle the HTMLFLG key is removed rather than written. No
	 * picture is written here.
	 */
	public static void createPuzzle(Context c, SharedPreferences prefs, PuzzleListEntity pzlList) {
		SharedPreferences.Editor editor = prefs.edit();
		int pzlIndex = pzlList.getPuzzleId();
		if (pzlList.isMyPuzzle()) {
			editor.putString("MY_PUZZLE_NAME" + pzlIndex, pzlList.getPuzzleName());
			editor.putString("MY_PUZZLE_TYPE" + pzlIndex, String.valueOf(pzlList.getType()));
			editor.putString("MY_PUZZLE_HINT" + pzlIndex, pzlList.isHint() ? "1" : "0");
			editor.putString("MY_PUZZLE_MESSAGE" + pzlIndex, pzlList.getMessage());
			editor.putString("MY_PUZZLE_HTMLFLG" + pzlIndex, null);
			editor.commit();
		} else {
			editor.putString("GIFT_PUZZLE_NAME" + pzlIndex, pzlList.getPuzzleName());
			editor.putString("GIFT_PUZZLE_TYPE" + pzlIndex, String.valueOf(pzlList.getType()));
			editor.putString("GIFT_PUZZLE_HINT" + pzlIndex, pzlList.isHint() ? "1" : "0");
			editor.putString("GIFT_PUZZLE_MESSAGE" + pzlIndex, pzlList.getMessage());
			editor.putString("GIFT_PUZZLE_HTMLFLG" + pzlIndex, pzlList.isHtmlflg() ? "1" : "0");
			editor.commit();
		}
	}

	/**
	 * Exports a personal puzzle. Each field is wrapped in double quotes with inner quotes doubled
	 * and is followed by '|', and the HTML flag is always "0". The text is then zipped with the
	 * private picture file. E.g. name Hi"x, type 2, hint on and message ok give
	 * "Hi""x"|"2"|"1"|"ok"|"0"|. I/O errors are swallowed.
	 */
	public static void saveTempfile(Context c, PuzzleListEntity puzzle) {
		FileOutputStream fout = null;
		BufferedWriter writer = null;
		try {
			mkdirs("/sdcard/lanrera/temp");
			StringBuilder sb = new StringBuilder();
			sb.append("\"");
			sb.append(puzzle.getPuzzleName().replaceAll("\"", "\"\""));
			sb.append("\"|\"");
			sb.append(puzzle.getType());
			sb.append("\"|\"");
			sb.append(puzzle.isHint() ? "1" : "0");
			sb.append("\"|\"");
			sb.append(puzzle.getMessage().replaceAll("\"", "\"\""));
			sb.append("\"|\"");
			sb.append("0");
			sb.append("\"|");
			File settingFile = new File("/sdcard/lanrera/temp", "setting.txt");
			fout = new FileOutputStream(settingFile);
			writer = new BufferedWriter(new OutputStreamWriter(fout, "UTF-8"));
			writer.write(sb.toString());
			// The writer must be flushed before zipping, because createZipFile reads the settings
			// back from disk.
			writer.flush();
			String pictureFile = "MY_PUZZLE_PICTURE" + puzzle.getPuzzleId() + ".jpg";
			createZipFile(c, settingFile, pictureFile);

		} catch (IOException e) {
		} finally {
			if (fout != null) {
				try {
					fout.close();
				} catch (Exception e) {
				}
			}
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Parses the format written by saveTempfile with three states: BLANK before a field, HOLD
	 * inside quotes, and END just after a quote. A quote seen in END is an escaped quote, a '|' in
	 * END ends the field, and a '|' in HOLD is kept as text. Each line break adds "\n", so quoted
	 * values may span lines. Trace "a""b"|"1"| : 'a' is kept, the doubled quote becomes one quote,
	 * 'b' is kept, and the '|' emits a"b; then 1 is emitted.
	 */
	public static List<String> readSettingFile(InputStream inputStream) {
		List<String> list = new ArrayList<String>();
		InputStreamReader inputStreamReader = null;
		BufferedReader reader = null;
		final int BLANK = -1;
		final int HOLD = 0;
		final int END = 1;

		try {
			inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
			reader = new BufferedReader(inputStreamReader);

			String tempString = null;
			StringBuilder sb = new StringBuilder();
			int flg = BLANK;
			while ((tempString = reader.readLine()) != null) {
				for (int a = 0; a < tempString.length(); a++) {
					if (tempString.charAt(a) == '"') {
						if (flg == BLANK) {
							flg = HOLD;
						} else if (flg == HOLD) {
							flg = END;
						} else if (flg == END) {
							sb.append(tempString.charAt(a));
							flg = HOLD;
						}
					} else if (tempString.charAt(a) == '|') {
						if (flg == HOLD) {
							sb.append(tempString.charAt(a));
							flg = HOLD;
						} else if (flg == END) {
							list.add(sb.toString());
							sb = new StringBuilder();
							flg = BLANK;
						}
					} else {
						if (flg == END) {
							flg = HOLD;
						}
						sb.append(tempString.charAt(a));
					}
				}
				sb.append("\n");
			}
			// Drops the last appended newline and adds whatever text is left. For input ending in
			// '|' this is an empty final element, so the trace above yields [a"b, 1, ""]. On an
			// empty stream the substring throws, and the catch leaves the list empty.
			list.add(sb.toString().substring(0, sb.length() - 1));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
				if (inputStreamReader != null) {
					inputStreamReader.close();
				}
			} catch (IOException e1) {
			}
		}
		return list;
	}

	/**
	 * Writes PuzzleData.puzzle in the temp directory, protected by a fixed password. It holds the
	 * settings file under its own name and the private picture as picture.jpg, both copied one
	 * byte at a time. If the picture file is missing, the exception comes after the first entry is
	 * closed, so the archive keeps only the settings.
	 */
	public static void createZipFile(Context c, File settingFile, String pictureFile) {
		ZipOutputStream zo = null;
		FileInputStream setting = null;
		FileInputStream picture = null;
		try {
			zo = new ZipOutputStream(new FileOutputStream(new File("/sdcard/lanrera/temp", "PuzzleData.puzzle")), "UTF-8");
			zo.setPassword("PMPuzzleDataFile".getBytes("UTF-8"));
			setting = new FileInputStream(settingFile);
			ZipEntry ze = new ZipEntry(settingFile.getName());
			zo.putNextEntry(ze);
			byte[] buff = new byte[1];
			while (setting.read(buff) > 0) {
				zo.write(buff);
			}
			zo.closeEntry();

			picture = c.openFileInput(pictureFile);
			ze = new ZipEntry("picture.jpg");
			zo.putNextEntry(ze);
			buff = new byte[1];
			while (picture.read(buff) > 0) {
				zo.write(buff);
			}
			zo.closeEntry();
		} catch (UnsupportedEncodingException ue) {
			ue.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (setting != null) {
					setting.close();
				}
				if (picture != null) {
					picture.close();
				}
				if (zo != null) {
					zo.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Shows a cancelable dialog built from string resource ids; its single button only dismisses
	 * it.
	 */
	public static void showAlert(Context c, int titleId, int messageId, int btnNameId) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(c);
		alertDialogBuilder.setTitle(titleId);
		alertDialogBuilder.setMessage(messageId).setPositiveButton(btnNameId, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialogBuilder.setCancelable(true);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Creates both working directories under /sdcard/lanrera; mkdirs(String) skips any that
	 * already exists.
	 */
	public static void mkdirs() {
		mkdirs("/sdcard/lanrera/temp");
		mkdirs("/sdcard/lanrera/pzlmsg");
	}

	public static void mkdirs(String dirName) {
		File filedir = new File(dirName);
		if (!filedir.exists()) {
			filedir.mkdirs();
		}
	}
}
