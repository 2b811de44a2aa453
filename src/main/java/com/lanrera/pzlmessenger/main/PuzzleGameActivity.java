/*
 * Shows one puzzle message. It loads the puzzle's cached picture, or a bundled fallback, into an
 * image view. When the window first gains focus, it crops that rendered picture to a square board
 * and hands it to a PuzzleGameView added to the layout. Header buttons switch between a playing
 * state (finish and shuffle shown) and a completed state (play and menu shown): complete() hides
 * the board and fades in the message, and restartGame() reverses that. The menu dialog restarts,
 * saves the picture to external storage, or opens other screens. An intent flag of "0" marks
 * arrival from the puzzle list and changes the header and the back navigation.
 */
package com.lanrera.pzlmessenger.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.lanrera.pzlmessenger.R;
import com.lanrera.pzlmessenger.common.PzlMenuDialog;
import com.lanrera.pzlmessenger.common.PzlUtil;
import com.lanrera.pzlmessenger.help.MoreAppActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * パズルメッセージのメイン処理をしているActivityクラスです。
 */
public class PuzzleGameActivity extends Activity implements View.OnClickListener {
	
	// Menuダイアログ
	private static final int DIALOG_ID_MENU = 1;

	// パズルエンティティ
	private PuzzleListEntity puzzleEntity;

	// 遷移元のFlg
	private String puzzleGameFlg;

	// ユーザー画像のファイル名を保持
	private String filename;

	// パズルメッセージを制御する View クラス。このアプリが主兼としている制御部。
	private PuzzleGameView puzzleGameView;
	
	/**
	 * Started in onCreate; each creation of this screen sends one page view labelled with the
	 * class name and the OS release string.
	 */
	private GoogleAnalyticsTracker tracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start("UA-00000000-1", this);
		tracker.trackPageView(getClass().getSimpleName()+"_"+Build.VERSION.RELEASE);
		tracker.dispatch();
				
		// リソースからレイアウトをロードしてセット
		setContentView(R.layout.puzzle_game);

		// 引数からパズルエンティティとFlgを取得
		Intent intent = getIntent();
		// Both extras are read without checks: puzzleEntity is dereferenced right below, while a
		// missing flag simply counts as not "0".
		puzzleEntity = (PuzzleListEntity) intent.getSerializableExtra("PARAM_PUZZLE_LIST_ENTITY");
		puzzleGameFlg = intent.getStringExtra("PARAM_PUZZLE_GAME_FLG");

		// 表示画像のファイル名を取得
		filename = null;
		// Own and received puzzles are cached under different prefixes with the same id, so id 12
		// gives MY_PUZZLE_PICTURE12.jpg or GIFT_PUZZLE_PICTURE12.jpg; saveImage reads this same
		// name later.
		if (puzzleEntity.isMyPuzzle()) {
			filename = "MY_PUZZLE_PICTURE"
				+ puzzleEntity.getPuzzleId()+ ".jpg";
		} else {
			filename = "GIFT_PUZZLE_PICTURE"
				+ puzzleEntity.getPuzzleId() + ".jpg";

		}

		// キャッシュから画像を取得。存在しない場合は既定画像をセット
		Bitmap pzlImage = PzlUtil.getTempImage(this, filename);
		if (pzlImage == null) {
			// 指定壁紙
			pzlImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.back);
		}
		// This view only holds the picture until onWindowFocusChanged captures it as rendered to
		// build the board.
		ImageView gameImage = (ImageView) findViewById(R.id.puzzle_game_image);
		gameImage.setImageBitmap(pzlImage);

		// タッチイベント。各種ボタンをタッチしたときのイベントを設定する
		findViewById(R.id.puzzle_game_header_back_btn).setOnClickListener(this);
		findViewById(R.id.puzzle_game_header_clear_btn).setOnClickListener(this);
		findViewById(R.id.puzzle_game_header_play_btn).setOnClickListener(this);
		findViewById(R.id.puzzle_game_header_shuffle_btn).setOnClickListener(this);
		findViewById(R.id.puzzle_game_header_menu_btn).setOnClickListener(this);
		findViewById(R.id.puzzle_game_frm_open_btn).setOnClickListener(this);
		findViewById(R.id.puzzle_game_frm_close_btn).setOnClickListener(this);
		findViewById(R.id.puzzle_game_complete_layout).setOnClickListener(this);

		// 遷移元がリストの場合は、ヘッダー中央部を隠す
		if ("0".equals(puzzleGameFlg)) {
			// INVISIBLE rather than GONE keeps the centre's space, so the other header buttons
			// stay in place.
			findViewById(R.id.puzzle_game_header_center_layout).setVisibility(View.INVISIBLE);
		} else {
			findViewById(R.id.puzzle_game_header_center_layout).setVisibility(View.VISIBLE);
		}

		// 初期表示ボタンをセット
		findViewById(R.id.puzzle_game_header_clear_btn).setVisibility(View.VISIBLE);
		// Start in the playing state; complete() and restartGame() flip these same four buttons
		// between the two states.
		findViewById(R.id.puzzle_game_header_play_btn).setVisibility(View.INVISIBLE);
		findViewById(R.id.puzzle_game_header_shuffle_btn).setVisibility(View.VISIBLE);
		findViewById(R.id.puzzle_game_header_menu_btn).setVisibility(View.INVISIBLE);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		//ゲームビューの生成
		if (puzzleGameView == null) {
			// This runs on every focus change, but the null check builds the board only once. By
			// the time of focus the layout is measured, so the image view can render into a
			// drawing cache.
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			int screenWidth = display.getWidth();
			int viewSize;

			// 盤の作成
			if (screenWidth % 60 == 0) {
				// The board is a multiple of 60 px. A width of 480 divides evenly and gives (8 -
				// 2) * 60 = 360, while 500 gives 8 * 60 = 480, so exact multiples lose two extra
				// cells.
				viewSize = (screenWidth / 60 - 2) * 60;
			} else {
				viewSize = (screenWidth / 60) * 60;
			}

			// gameImageはresizeするためにBitmapを取得
			ImageView gameImage = (ImageView) findViewById(R.id.puzzle_game_image);
			// The cache holds the picture as the ImageView displays it, after its own scaling, and
			// that is what gets cropped.
			gameImage.setDrawingCacheEnabled(true);

			// リサイズした状態でviewを作成する
			Bitmap pzlImage = gameImage.getDrawingCache();
			int type = puzzleEntity.getType();
			boolean hint = puzzleEntity.isHint();
			// resizeBitmap draws into a new bitmap before the cache is switched off below, so the
			// game view keeps its own copy.
			puzzleGameView = new PuzzleGameView(this, viewSize, type, hint, resizeBitmap(pzlImage, viewSize, viewSize));

			gameImage.setDrawingCacheEnabled(false);

			// レイアウトにPuzzleGameViewを追加
			ViewGroup gameLayout = (ViewGroup) findViewById(R.id.puzzle_game_layout);
			gameLayout.addView(puzzleGameView, new ViewGroup.LayoutParams(viewSize, viewSize));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * 取得した画像の中央部分を指定サイズで切り出す
	 *
	 * @param image 元画像（nullの場合は空の画像を返す）
	 * @param resizeWidth 切り出す幅
	 * @param resizeHeight 切り出す高さ
	 * @return 切り出した画像
	 */
	private Bitmap resizeBitmap(Bitmap image, int resizeWidth, int resizeHeight) {
		// The method crops the centre rather than scaling. A 480x800 source cropped to 360x360
		// starts at left (480-360)/2 = 60 and top (800-360)/2 = 220, and a side no larger than the
		// target keeps offset 0.
		Bitmap newImage = null;
		if (image != null) {

			// 現在のサイズ
			int width = image.getWidth();
			int height = image.getHeight();

			// IMGを中央に持っていく
			int left = 0;
			int top = 0;
			if (width > resizeWidth) {
				left = (width - resizeWidth) / 2;
			}
			if (height > resizeHeight) {
				top = (height - resizeHeight) / 2;
			}

			// サイズを指定して新しく作る
			newImage = Bitmap.createBitmap(resizeWidth, resizeHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(newImage);
			canvas.drawBitmap(image,
					new Rect(left, top, left + resizeWidth, top + resizeHeight),
					new Rect(0, 0, resizeWidth, resizeHeight), null);
		} else {
			newImage = Bitmap.createBitmap(resizeWidth, resizeHeight, Bitmap.Config.ARGB_8888);
		}
		return newImage;
	}

	@Override
	public void onClick(View view) {
		// All header, frame and overlay taps arrive here and are dispatched by view id.
		if (view.getId() == R.id.puzzle_game_frm_open_btn) {
			// パズル画像の拡大表示
			findViewById(R.id.puzzle_game_open_btn_layout).setVisibility(View.GONE);
			// Open and close swap between two layouts, so exactly one of them is shown after
			// either tap.
			findViewById(R.id.puzzle_game_close_btn_layout).setVisibility(View.VISIBLE);
		} else if (view.getId() == R.id.puzzle_game_frm_close_btn) {
			// パズル画像の縮小表示
			findViewById(R.id.puzzle_game_open_btn_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.puzzle_game_close_btn_layout).setVisibility(View.GONE);
		} else if (view.getId() == R.id.puzzle_game_header_back_btn) {
			// Backボタン
			if ("0".equals(puzzleGameFlg)) {
				// Listからの場合
				Intent intent = new Intent(
						PuzzleGameActivity.this, PuzzleListActivity.class);
				// CLEAR_TOP brings back the existing list screen and closes the activities above
				// it; this screen then finishes itself as well.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			} else {
				// MessageList からの場合
				finish();
			}
		} else if (view.getId() == R.id.puzzle_game_header_clear_btn) {
			// 終了ボタンを押した時:

			// 「終了」ボタンを隠して「プレイ」ボタンを表示
			findViewById(R.id.puzzle_game_header_clear_btn).setVisibility(View.GONE);
			// complete() then sets the finish button INVISIBLE, replacing the GONE set here.
			findViewById(R.id.puzzle_game_header_play_btn).setVisibility(View.VISIBLE);

			// Puzzle終了の処理をする
			complete();

		} else if (view.getId() == R.id.puzzle_game_header_play_btn) {
			// プレイボタンを押した時:

			// 終了ボタンを表示してプレイボタンを隠す
			findViewById(R.id.puzzle_game_header_clear_btn).setVisibility(View.VISIBLE);
			findViewById(R.id.puzzle_game_header_play_btn).setVisibility(View.GONE);

			// PUZZLEの再スタートをする
			restartGame();

		} else if (view.getId() == R.id.puzzle_game_header_shuffle_btn) {
			// シャッフルボタンを押した時:

			// 再スタートする
			puzzleGameView.loadPicture();

		} else if (view.getId() == R.id.puzzle_game_header_menu_btn) {
			// The menu button is only visible in the completed state, so the dialog opens after
			// the puzzle has ended.
			showDialog(DIALOG_ID_MENU);
		} else if (view.getId() == R.id.puzzle_game_complete_layout
				&& ((ViewGroup) view).getChildCount() > 0) {
			// Tapping the overlay toggles its single child, the message view added by complete(),
			// so the finished picture can be seen. The child-count check covers the layout emptied
			// by restartGame().
			View child = ((ViewGroup) view).getChildAt(0);
			if (child.getVisibility() == View.VISIBLE) {
				child.setVisibility(View.INVISIBLE);
			} else {
				child.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_ID_MENU:
			// Each action ends with removeDialog, so the managed dialog is discarded and the next
			// showDialog builds a fresh one through this method.
			dialog = new PzlMenuDialog.Builder(this)
				.setRetryButton(new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Puzzle再生成
						restartGame();
						// Retry resets the layout and buttons first, then asks the game view to
						// reload and start its thread, in that order.
						puzzleGameView.loadPicture();
						puzzleGameView.startThread();
						removeDialog(DIALOG_ID_MENU);
					}
				})
				.setImageSaveButton(new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Puzzle画像保存
						if (saveImage()) {
							// The confirmation appears only when saveImage reports success; a
							// failed save shows nothing.
							PzlUtil.showAlert(
									PuzzleGameActivity.this,
									R.string.puzzle_save_title,
									R.string.puzzle_save_message,
									R.string.common_ok_btn);
						}
						removeDialog(DIALOG_ID_MENU);
					}
				})
				.setTwitterButton(new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// つぶやき画面に遷移
						Intent intent = new Intent(
								PuzzleGameActivity.this, PuzzleTwitterActivity.class);
						// Forwards the same entity under the same extra key that was used to open
						// this screen.
						intent.putExtra("PARAM_PUZZLE_LIST_ENTITY", puzzleEntity);
						startActivity(intent);
						removeDialog(DIALOG_ID_MENU);
					}
				})
				.setMoreAppButton(new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// 別のアプリ紹介画面に遷移
						Intent intent = new Intent(
								PuzzleGameActivity.this, MoreAppActivity.class);
						startActivity(intent);
						removeDialog(DIALOG_ID_MENU);
					}
				})
				.create();
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/*
	 * 注）ダイアログが表示されるたびにコールされる
	 * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_ID_MENU:
			// The menu needs no update each time it is shown.
			break;
		default:
			super.onPrepareDialog(id, dialog);
			break;
		}
	}

	/**
	 * パズルの再スタート処理
	 */
	public void restartGame() {
		// 完成画像を隠してGame画像を表示
		ViewGroup completeLayout = (ViewGroup) findViewById(R.id.puzzle_game_complete_layout);
		completeLayout.setVisibility(View.GONE);
		// Dropping the old message view means the next complete() leaves exactly one child, which
		// the overlay toggle in onClick relies on.
		completeLayout.removeAllViews();
		ViewGroup gameLayout = (ViewGroup) findViewById(R.id.puzzle_game_layout);
		gameLayout.setVisibility(View.VISIBLE);

		// シャッフルボタンを表示してメニューボタンを隠す
		findViewById(R.id.puzzle_game_header_shuffle_btn).setVisibility(View.VISIBLE);
		findViewById(R.id.puzzle_game_header_menu_btn).setVisibility(View.INVISIBLE);
	}

	/**
	 * パズルが完成した時の処理。基本的な動きは
	 * 以下の通り。
	 * <ol>
	 * <li>パズルの盤を消す。</li>
	 * <li>メッセージ文字を表示する。</li>
	 * <li>フェードインアニメーションの実行。</li>
	 * </ol>
	 */
	public void complete() {
		// 画像表示領域を取得し、盤を隠す。
		findViewById(R.id.puzzle_game_layout).setVisibility(View.GONE);

		// 画像表示領域の取得
		ViewGroup completeLayout = (ViewGroup) findViewById(R.id.puzzle_game_complete_layout);
		completeLayout.setVisibility(View.VISIBLE);

		// Alpha設定
		AlphaAnimation animation = new AlphaAnimation(0, 0.7f);
		animation.setDuration(1000);

		// メッセージを表示する
		View clearView = null;
		// The message shows as plain text or, when the HTML flag is set, wrapped in a minimal
		// html/head block and rendered by a WebView.
		if (!puzzleEntity.isHtmlflg()) {
			clearView = new TextView(this);
			((TextView) clearView).setText(puzzleEntity.getMessage());
			((TextView) clearView).setTextSize(32);
			((TextView) clearView).setTextColor(Color.WHITE);

			// A grey with alpha 128 of 255 leaves the picture partly visible behind the white 32
			// sp text.
			clearView.setBackgroundColor(
					Color.argb(128, 55, 55, 55));
			((TextView) clearView).setGravity(Gravity.CENTER);
			clearView.startAnimation(animation);
		} else {

			clearView = new WebView(this);

			String pre = "<html><head>"
				+ "<meta http-equiv=\"content-type\" content=\"text/html;charset=UTF-8\">"
				+ "</head>";
			String post = "</html>";
			// Loaded as raw HTML, so '%' and '#' in the message are not read as URL escapes.
			((WebView) clearView).loadDataWithBaseURL(null, pre + puzzleEntity.getMessage() + post, "text/html", "UTF-8", null);
			clearView.startAnimation(animation);
		}
		// The message is sized to the board's current dimensions, so complete() needs the board to
		// exist, which happens once the window has gained focus.
		completeLayout.addView(clearView, puzzleGameView.getWidth(),
				puzzleGameView.getHeight());

		// 「終了」と「シャッフル」ボタンを隠して「プレイ」と「メニュー」ボタンを表示
		findViewById(R.id.puzzle_game_header_clear_btn).setVisibility(View.INVISIBLE);
		findViewById(R.id.puzzle_game_header_play_btn).setVisibility(View.VISIBLE);
		findViewById(R.id.puzzle_game_header_shuffle_btn).setVisibility(View.INVISIBLE);
		findViewById(R.id.puzzle_game_header_menu_btn).setVisibility(View.VISIBLE);
	}

	/**
	 * パズル画像をSDカードに保存する処理
	 * @return			true when the picture was written
	 */
	public boolean saveImage() {
		boolean saved = false;
		Bitmap trgBmp = null;
		Canvas tempCanvas = null;

		// 保存画像を生成
		Bitmap src = PzlUtil.getTempImage(this, filename);
		// With nothing cached the screen shows the bundled image, as onCreate sets it.
		if (src == null) {
			src = BitmapFactory.decodeResource(getResources(), R.drawable.back);
		}

		// Temp画像を保存用のBitmapに描画する。
		trgBmp = Bitmap.createBitmap(src.getWidth(), src.getHeight(),
				Bitmap.Config.ARGB_8888);
		// The saved picture uses the full cached image at its own size, not the cropped board.
		tempCanvas = new Canvas(trgBmp);
		tempCanvas.drawBitmap(src, null, new Rect(0, 0, src.getWidth(),
				src.getHeight()), null);

		// 完成画像状態の時には完成画像を上から描画。
		ViewGroup completeLayout = (ViewGroup) findViewById(R.id.puzzle_game_complete_layout);

		if (completeLayout.getVisibility() == View.VISIBLE) {
			completeLayout.setDrawingCacheEnabled(true);
			// The overlay snapshot is stretched to the source size: a 360x360 completed layout
			// over a 480x800 source is drawn at 480x800.
			tempCanvas.drawBitmap(completeLayout.getDrawingCache(), null,
					new Rect(0, 0, src.getWidth(), src.getHeight()), null);
		}

		// 保存先ディレクトリ
		String path = "/sdcard/lanrera/pzlmsg";
		OutputStream fileStream = null;
		try {
			// フォルダ作成
			PzlUtil.mkdirs(path);

			// createName has second resolution, so two saves in the same second get the same name
			// and the FileOutputStream replaces the earlier file.
			File file = new File(path, createName() + ".jpg");
			fileStream = new FileOutputStream(file);
			if (trgBmp != null) {
				// saved stays false if the file could not be opened (the caught
				// FileNotFoundException) or compress returns false; 100 is the highest JPEG
				// quality.
				saved = trgBmp.compress(Bitmap.CompressFormat.JPEG, 100, fileStream);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (fileStream != null) {
				try {
					fileStream.close();
				} catch (Throwable ignore) {
				}
			}
		}

		// The cache is disabled under the same visibility check that enabled it above.
		if (completeLayout.getVisibility() == View.VISIBLE) {
			completeLayout.setDrawingCacheEnabled(false);
		}
		return saved;
	}

	/**
	 * 画像名を作成する処理
	 * @return			画像名
	 */
	private static String createName() {
		long dateTaken = System.currentTimeMillis();
		// The pattern gives the date and the 24-hour time joined by an underscore, with dots
		// between the time fields.
		return DateFormat.format("yyyy-MM-dd_kk.mm.ss",
				dateTaken).toString();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The hardware Back key follows the same route as the header back button. Returning true
		// on key-down consumes the press, so the default handling does not also run.
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// 戻るが押された時の処理
			if ("0".equals(puzzleGameFlg)) {
				// Listの場合
				Intent intent = new Intent(
						PuzzleGameActivity.this, PuzzleListActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			} else {
				// MessageList からの場合
				finish();
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
}
