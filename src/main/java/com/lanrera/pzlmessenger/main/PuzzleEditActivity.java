/*
 * Runs the screen where a puzzle picture is drawn. A background photo sits in an ImageView, and a
 * PuzzleEditView on top receives every touch; both are sized to one computed width and height. Two
 * copies of one toolbar, an under bar and an above bar, are built from the same icon list, so
 * child index i means the same tool in both, and the move tool swaps which bar is shown. Toolbar
 * taps go through onClick to selectMode, which forwards drawing choices to the edit view and opens
 * or closes sub-panels, while color and stamp grid taps go through onItemClick. Pictures from the
 * gallery or camera arrive in onActivityResult, are downsampled by resize and center-cropped by
 * trimmingBitmap, and saveImage merges the background and the drawing into a JPEG named by the
 * puzzle id, which setLayout loads again on the next open.
 */
package com.lanrera.pzlmessenger.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.lanrera.pzlmessenger.R;
import com.lanrera.pzlmessenger.common.PzlActivity;
import com.lanrera.pzlmessenger.common.PzlImageDialog;
import com.lanrera.pzlmessenger.common.PzlSaveDialog;
import com.lanrera.pzlmessenger.common.PzlUtil;
import com.lanrera.pzlmessenger.common.PzlUtilEclair;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PuzzleEditActivity extends PzlActivity implements
		OnClickListener, OnItemClickListener, OnTouchListener
{
	/**
	 * Request codes passed to startActivityForResult; onActivityResult compares against them to
	 * tell a gallery pick from a camera capture.
	 */
	private static final int SELECT_IMAGE = 123;
	private static final int SELECT_CAMERA = 124;
	/**
	 * Ids passed to showDialog and built in onCreateDialog. Every button handler calls
	 * removeDialog with the same id, so the built dialog is discarded and the next showDialog
	 * creates a fresh one.
	 */
	private static final int DIALOG_ID_IMAGE = 1;
	private static final int DIALOG_ID_SAVE = 2;

	/**
	 * Puzzle being edited, read from the launching intent. Its id names the saved picture file,
	 * and the whole entity is passed on to createPuzzle or to the settings screen.
	 */
	private PuzzleListEntity puzzleEntity;

	/**
	 * Drawing layer: every touch reaches it through onTouch, and every tool, size, color, stamp
	 * and undo choice is forwarded to it.
	 */
	private PuzzleEditView editView;
	/**
	 * Background picture layer with a white background. saveImage reads its drawing cache as the
	 * bottom of the merged picture.
	 */
	private ImageView baseView;

	/**
	 * Canvas size in pixels, shared by both layers, resize and trimmingBitmap. It is set once in
	 * onCreate and never changes afterwards.
	 */
	private int screenWidth;
	private int screenHeight;

	/**
	 * Toolbar icon ids in toolbar order. allMenuOff and menuOff index it by child position, so it
	 * must match the order in which setLayout added the rows.
	 */
	private List<Integer> iconList;

	 // カメラで撮影した画像を格納する一時ファイル
    private File mTmpFile;
    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Hands the simple class name to the PzlActivity variant of onCreate together with the
		// saved state.
		super.onCreate(savedInstanceState, this.getClass().getSimpleName());
		setContentView(R.layout.puzzle_edit);

		Intent intent = getIntent();
		// Same extra key that the Next button of the save dialog uses when it forwards the entity.
		puzzleEntity = (PuzzleListEntity) intent
				.getSerializableExtra("PARAM_PUZZLE_LIST_ENTITY");

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		screenWidth = display.getWidth();
		// The height comes from whole multiples of 160 px of width: ratio = width / 160 with
		// integer division, then height = ratio * 240 - ratio * 25 = ratio * 215. For example 480
		// gives 3 and 645, and 320 gives 2 and 430. A width of 540 still gives ratio 3 and height
		// 645, so width beyond a multiple of 160 never raises the height.
		int ratio = screenWidth / 160;
		screenHeight = (ratio * 240) - (ratio * 25);

		// Both view fields start null on a new instance, so each layer is created and added once
		// per activity.
		if (baseView == null)
		{
			baseView = new ImageView(this);
			baseView.setBackgroundColor(Color.WHITE);

			ViewGroup group = (ViewGroup) this
					.findViewById(R.id.puzzle_edit_base_layout);
			// Sized to the same width and height as the edit layer, so the two pictures line up
			// pixel for pixel.
			group.addView(baseView, new ViewGroup.LayoutParams(screenWidth, screenHeight));
		}

		// 編集View
		if (editView == null)
		{
			editView = new PuzzleEditView(this, null, screenWidth,
					screenHeight);
			editView.setVisibility(View.VISIBLE);
			// Touches on the edit layer come back to onTouch here, which hands them to
			// editView.onTouch.
			editView.setOnTouchListener(this);

			// The edit view is wrapped in a FrameLayout of the same fixed size before it goes into
			// the edit container.
			FrameLayout editLayout = new FrameLayout(this);
			editLayout.setLayoutParams(new ViewGroup.LayoutParams(screenWidth,
					screenHeight));
			editLayout.addView(editView, new ViewGroup.LayoutParams(
					screenWidth, screenHeight));

			ViewGroup group = (ViewGroup) this
					.findViewById(R.id.puzzle_edit_edit_layout);
			group.addView(editLayout);
		}

		// Must run after both layers exist: it sets the base picture and wires controls whose
		// listeners call editView.
		setLayout();

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
	}

	/** 画面 UI 初期化 */
	private void setLayout()
	{
		// PZL保存したファイルを設定
		Bitmap pzlImage = PzlUtil
				.getTempImage(
						this,
						"MY_PUZZLE_PICTURE"
								+ puzzleEntity.getPuzzleId()
								+ ".jpg");
		// If nothing was saved for this puzzle yet, the white background stays.
		if (pzlImage != null)
			baseView.setImageBitmap(pzlImage);

		// カメラで撮った画像を設定
		File imgFile = new File("/sdcard/lanrera/temp",
				"tmp_camera.jpg");
		// The camera temp file overrides the saved picture only when it was modified less than
		// 3000 ms ago. Written 2500 ms ago, it is loaded and cropped; written 3500 ms ago, it is
		// ignored and the saved picture stays.
		if (imgFile.exists())
		{
			// 3秒以内
			long lastModifytime = imgFile.lastModified();
			if (System.currentTimeMillis()
					- 3000L < lastModifytime)
			{
				String temp = "/sdcard/lanrera/temp/tmp_camera.jpg";
				Bitmap image = resize(temp);
				if (image != null)
				{
					Bitmap newImage = trimmingBitmap(image);
					baseView.setImageBitmap(newImage);
				}
			}
		}

		// Editing starts with the under bar visible and the above bar hidden; selectMode checks
		// which one is visible to decide which panel to toggle.
		findViewById(R.id.puzzle_edit_under_layout).setVisibility(View.VISIBLE);
		findViewById(R.id.puzzle_edit_above_layout).setVisibility(View.GONE);

		// Kept in a field because allMenuOff and menuOff later restore the "off" icon for each row
		// by index.
		iconList = getIconEntityList();

		// 下ボタンメニュー作成
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup underMenuLayout = (ViewGroup) this.findViewById(R.id.puzzle_edit_under_menu_layout);
		// Each row carries its "off" icon id as its tag; onClick passes that tag to selectMode to
		// tell the tools apart. Both loops build identical rows in the same order.
		for(Integer resId : iconList)
		{
			ViewGroup imageGroupView = (ViewGroup) inflater.inflate(R.layout.puzzle_edit_row, null);
			imageGroupView.setOnClickListener(this);
	        imageGroupView.setBackgroundResource(android.R.drawable.list_selector_background);

	        imageGroupView.setTag(resId);
			
			ImageView image = (ImageView) imageGroupView.findViewById(R.id.puzzle_edit_row_image);
			image.setImageResource(resId);
			
			underMenuLayout.addView(imageGroupView);
		}
		
		// 上ボタンメニュー作成
		ViewGroup aboveMenuLayout = (ViewGroup) this.findViewById(R.id.puzzle_edit_above_menu_layout);
		for(Integer resId : iconList)
		{
			ViewGroup imageGroupView = (ViewGroup) inflater.inflate(R.layout.puzzle_edit_row, null);
			imageGroupView.setOnClickListener(this);
	        imageGroupView.setBackgroundResource(android.R.drawable.list_selector_background);

	        imageGroupView.setTag(resId);
			
			ImageView image = (ImageView) imageGroupView.findViewById(R.id.puzzle_edit_row_image);
			image.setImageResource(resId);
			
			aboveMenuLayout.addView(imageGroupView);
		}
		
		// PEN サイズ 
		SeekBar underSizeSeekBar = ((SeekBar)findViewById(R.id.puzzle_edit_under_submenu_pen_bar));
		// The progress is set before the listener is attached, so this start value of 12 never
		// reaches editView. The label is therefore filled in by hand.
		underSizeSeekBar.setProgress(12);
		((TextView)findViewById(R.id.puzzle_edit_under_submenu_pen_size))
			.setText(getString(R.string.format_pixel,12));
		((SeekBar)findViewById(R.id.puzzle_edit_under_submenu_pen_bar)).setOnSeekBarChangeListener(new OnSeekBarChangeListener(){

			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Each change is sent to editView and mirrored into the above bar. Setting that
				// bar fires its own listener, which writes the same value back here; the progress
				// is then unchanged, so no further change event follows and the chain stops.
				editView.changePenSize(progress);
				((TextView)findViewById(R.id.puzzle_edit_under_submenu_pen_size)).setText(getString(R.string.format_pixel,progress));
				((TextView)findViewById(R.id.puzzle_edit_above_submenu_pen_size)).setText(getString(R.string.format_pixel,progress));
				((SeekBar)findViewById(R.id.puzzle_edit_above_submenu_pen_bar)).setProgress(progress);
			}
			
		});
		
		// PEN サイズ 
		SeekBar aboveSizeSeekBar = ((SeekBar)findViewById(R.id.puzzle_edit_above_submenu_pen_bar));
		aboveSizeSeekBar.setProgress(12);
		((TextView)findViewById(R.id.puzzle_edit_above_submenu_pen_size))
			.setText(getString(R.string.format_pixel,12));
		((SeekBar)findViewById(R.id.puzzle_edit_above_submenu_pen_bar)).setOnSeekBarChangeListener(new OnSeekBarChangeListener(){

			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Mirror of the under pen listener: it forwards the size and copies it into the
				// under bar, which leaves the two bars and both labels equal.
				editView.changePenSize(progress);
				((TextView)findViewById(R.id.puzzle_edit_under_submenu_pen_size)).setText(getString(R.string.format_pixel,progress));
				((TextView)findViewById(R.id.puzzle_edit_above_submenu_pen_size)).setText(getString(R.string.format_pixel,progress));
				((SeekBar)findViewById(R.id.puzzle_edit_under_submenu_pen_bar)).setProgress(progress);
			}
			
		});
		
		// ERASER サイズ 
		SeekBar underEraserSeekBar = ((SeekBar)findViewById(R.id.puzzle_edit_under_submenu_erase_bar));
		// The eraser bars follow the pen pattern with their own start value of 12, and their
		// listeners forward to changeEraseSize instead.
		underEraserSeekBar.setProgress(12);
		((TextView)findViewById(R.id.puzzle_edit_under_submenu_erase_size))
			.setText(getString(R.string.format_pixel,12));
		((SeekBar)findViewById(R.id.puzzle_edit_under_submenu_erase_bar)).setOnSeekBarChangeListener(new OnSeekBarChangeListener(){

			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Forwards the eraser size and mirrors it into the above eraser bar and both
				// labels.
				editView.changeEraseSize(progress);
				((TextView)findViewById(R.id.puzzle_edit_under_submenu_erase_size)).setText(getString(R.string.format_pixel,progress));
				((TextView)findViewById(R.id.puzzle_edit_above_submenu_erase_size)).setText(getString(R.string.format_pixel,progress));
				((SeekBar)findViewById(R.id.puzzle_edit_above_submenu_erase_bar)).setProgress(progress);
			}
			
		});
		
		// ERASER サイズ 
		SeekBar aboveEraserSeekBar = ((SeekBar)findViewById(R.id.puzzle_edit_above_submenu_erase_bar));
		aboveEraserSeekBar.setProgress(12);
		((TextView)findViewById(R.id.puzzle_edit_above_submenu_erase_size))
			.setText(getString(R.string.format_pixel,12));
		((SeekBar)findViewById(R.id.puzzle_edit_above_submenu_erase_bar)).setOnSeekBarChangeListener(new OnSeekBarChangeListener(){

			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Forwards the eraser size and mirrors it into the under eraser bar and both
				// labels.
				editView.changeEraseSize(progress);
				((TextView)findViewById(R.id.puzzle_edit_under_submenu_erase_size)).setText(getString(R.string.format_pixel,progress));
				((TextView)findViewById(R.id.puzzle_edit_above_submenu_erase_size)).setText(getString(R.string.format_pixel,progress));
				((SeekBar)findViewById(R.id.puzzle_edit_under_submenu_erase_bar)).setProgress(progress);
			}
			
		});
		
		// STAMP サイズ 
		SeekBar underStampSeekBar = ((SeekBar)findViewById(R.id.puzzle_edit_under_submenu_stamp_bar));
		// Stamp size starts at 40, again set before the listener exists, so the label is written
		// by hand.
		underStampSeekBar.setProgress(40);
		((TextView)findViewById(R.id.puzzle_edit_under_submenu_stamp_size))
			.setText(getString(R.string.format_pixel,40));
		((SeekBar)findViewById(R.id.puzzle_edit_under_submenu_stamp_bar)).setOnSeekBarChangeListener(new OnSeekBarChangeListener(){

			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Forwards the stamp size and mirrors it into the above stamp bar and both labels.
				editView.changeStampSize(progress);
				((TextView)findViewById(R.id.puzzle_edit_under_submenu_stamp_size)).setText(getString(R.string.format_pixel,progress));
				((TextView)findViewById(R.id.puzzle_edit_above_submenu_stamp_size)).setText(getString(R.string.format_pixel,progress));
				((SeekBar)findViewById(R.id.puzzle_edit_above_submenu_stamp_bar)).setProgress(progress);
			}
			
		});
		
		// STAMP サイズ 
		SeekBar aboveStampSeekBar = ((SeekBar)findViewById(R.id.puzzle_edit_above_submenu_stamp_bar));
		aboveStampSeekBar.setProgress(40);
		((TextView)findViewById(R.id.puzzle_edit_above_submenu_stamp_size))
			.setText(getString(R.string.format_pixel,40));
		((SeekBar)findViewById(R.id.puzzle_edit_above_submenu_stamp_bar)).setOnSeekBarChangeListener(new OnSeekBarChangeListener(){

			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Forwards the stamp size and mirrors it into the under stamp bar and both labels.
				editView.changeStampSize(progress);
				((TextView)findViewById(R.id.puzzle_edit_under_submenu_stamp_size)).setText(getString(R.string.format_pixel,progress));
				((TextView)findViewById(R.id.puzzle_edit_above_submenu_stamp_size)).setText(getString(R.string.format_pixel,progress));
				((SeekBar)findViewById(R.id.puzzle_edit_under_submenu_stamp_bar)).setProgress(progress);
			}
			
		});
		
		List<Integer> colorList = getColorList();
		// One adapter instance backs both color grids, and both grids report taps to onItemClick.
		PuzzleEditColorAdapter colorAdapter = new PuzzleEditColorAdapter(
				this, R.layout.puzzle_edit_color_row, colorList);
		((GridView)findViewById(R.id.puzzle_edit_under_submenu_color)).setAdapter(colorAdapter);
		((GridView)findViewById(R.id.puzzle_edit_under_submenu_color)).setOnItemClickListener(this);
		((GridView)findViewById(R.id.puzzle_edit_above_submenu_color)).setAdapter(colorAdapter);
		((GridView)findViewById(R.id.puzzle_edit_above_submenu_color)).setOnItemClickListener(this);
		
		List<Integer> stampList = getStampList();
		// One adapter instance backs both stamp grids, and both grids report taps to onItemClick.
		PuzzleEditStampAdapter stampAdapter = new PuzzleEditStampAdapter(
				this, R.layout.puzzle_edit_stamp_row, stampList);
		((GridView)findViewById(R.id.puzzle_edit_under_submenu_stamp)).setAdapter(stampAdapter);
		((GridView)findViewById(R.id.puzzle_edit_under_submenu_stamp)).setOnItemClickListener(this);
		((GridView)findViewById(R.id.puzzle_edit_above_submenu_stamp)).setAdapter(stampAdapter);
		((GridView)findViewById(R.id.puzzle_edit_above_submenu_stamp)).setOnItemClickListener(this);
		
		// GUIDE クリック
        findViewById(R.id.puzzle_edit_under_submenu_guidenone_btn).setOnClickListener(this);
        // All eight guide buttons share onClick, which tells them apart by view id.
        findViewById(R.id.puzzle_edit_under_submenu_guide3_btn).setOnClickListener(this);
        findViewById(R.id.puzzle_edit_under_submenu_guide4_btn).setOnClickListener(this);
        findViewById(R.id.puzzle_edit_under_submenu_guide5_btn).setOnClickListener(this);

        // GUIDE クリック
        findViewById(R.id.puzzle_edit_above_submenu_guidenone_btn).setOnClickListener(this);
        findViewById(R.id.puzzle_edit_above_submenu_guide3_btn).setOnClickListener(this);
        findViewById(R.id.puzzle_edit_above_submenu_guide4_btn).setOnClickListener(this);
        findViewById(R.id.puzzle_edit_above_submenu_guide5_btn).setOnClickListener(this);
	}
	

	/** 保存処理 */
	public void saveImage()
	{
		// view編集画面
		final int width = editView.getScreenWidth();
		final int height = editView.getScreenHeight();
		Bitmap overlayBitmap = editView.getBitmap();

		// The drawing cache holds the base view as currently drawn, including the white background
		// when no picture is set. It is turned off again once the file is written.
		baseView.setDrawingCacheEnabled(true);
		Bitmap baseBitmap = baseView.getDrawingCache();

		Bitmap offBitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		Canvas offScreen = new Canvas(offBitmap);
		// Each source bitmap is drawn into the full width-by-height rectangle, so base and drawing
		// are scaled to the same frame even if their own sizes differ. The drawing goes second, so
		// it lies on top.
		offScreen
				.drawBitmap(baseBitmap, null, new Rect(0, 0, width, height), null);
		offScreen.drawBitmap(overlayBitmap, null, new Rect(0, 0, width, height),
				null);

		// This name matches the one setLayout loads, so the next open of this puzzle shows the
		// merged picture.
		String filename = "MY_PUZZLE_PICTURE"
				+ puzzleEntity.getPuzzleId()
				+ ".jpg";
		PzlUtil.saveTempImage(this, offBitmap, filename);

		baseView.setDrawingCacheEnabled(false);
	}


	/** クリック処理 */
	public void onClick(View view)
	{
		// ボタンメニュー
		if (view.getId() == R.id.puzzle_edit_row_layout)
		{
			// The row's tag holds the icon id that setLayout stored.
			selectMode(view, (Integer) view.getTag());
		}
		// ガイドメニュー
		else if(view.getId() == R.id.puzzle_edit_under_submenu_guidenone_btn ||
				view.getId() == R.id.puzzle_edit_under_submenu_guide3_btn ||
				view.getId() == R.id.puzzle_edit_under_submenu_guide4_btn ||
				view.getId() == R.id.puzzle_edit_under_submenu_guide5_btn ||
				view.getId() == R.id.puzzle_edit_above_submenu_guidenone_btn ||
				view.getId() == R.id.puzzle_edit_above_submenu_guide3_btn ||
				view.getId() == R.id.puzzle_edit_above_submenu_guide4_btn ||
				view.getId() == R.id.puzzle_edit_above_submenu_guide5_btn)
		{
	        ((ImageView)findViewById(R.id.puzzle_edit_under_submenu_guidenone_btn)).setImageResource(R.drawable.btn_guide_none_off);
	        ((ImageView)findViewById(R.id.puzzle_edit_under_submenu_guide3_btn)).setImageResource(R.drawable.btn_guide3_off);
	        ((ImageView)findViewById(R.id.puzzle_edit_under_submenu_guide4_btn)).setImageResource(R.drawable.btn_guide4_off);
	        ((ImageView)findViewById(R.id.puzzle_edit_under_submenu_guide5_btn)).setImageResource(R.drawable.btn_guide5_off);
	        ((ImageView)findViewById(R.id.puzzle_edit_above_submenu_guidenone_btn)).setImageResource(R.drawable.btn_guide_none_off);
	        ((ImageView)findViewById(R.id.puzzle_edit_above_submenu_guide3_btn)).setImageResource(R.drawable.btn_guide3_off);
	        ((ImageView)findViewById(R.id.puzzle_edit_above_submenu_guide4_btn)).setImageResource(R.drawable.btn_guide4_off);
	        ((ImageView)findViewById(R.id.puzzle_edit_above_submenu_guide5_btn)).setImageResource(R.drawable.btn_guide5_off);
			// The matching pair in both bars is lit, so switching bars keeps the shown choice. The
			// shared guide image is cleared for "none" or set to the chosen overlay.
			if(view.getId() == R.id.puzzle_edit_under_submenu_guidenone_btn ||
					view.getId() == R.id.puzzle_edit_above_submenu_guidenone_btn)
			{
		         ((ImageView)findViewById(R.id.puzzle_edit_under_submenu_guidenone_btn)).setImageResource(R.drawable.btn_guide_none_on);
		         ((ImageView)findViewById(R.id.puzzle_edit_above_submenu_guidenone_btn)).setImageResource(R.drawable.btn_guide_none_on);
				 ((ImageView)findViewById(R.id.puzzle_edit_guide_image)).setImageBitmap(null);
			}
			else if(view.getId() == R.id.puzzle_edit_under_submenu_guide3_btn ||
					view.getId() == R.id.puzzle_edit_above_submenu_guide3_btn)
			{
		         ((ImageView)findViewById(R.id.puzzle_edit_under_submenu_guide3_btn)).setImageResource(R.drawable.btn_guide3_on);
		         ((ImageView)findViewById(R.id.puzzle_edit_above_submenu_guide3_btn)).setImageResource(R.drawable.btn_guide3_on);
				 ((ImageView)findViewById(R.id.puzzle_edit_guide_image)).setImageResource(R.drawable.guide3);
			}
			else if(view.getId() == R.id.puzzle_edit_under_submenu_guide4_btn ||
					view.getId() == R.id.puzzle_edit_above_submenu_guide4_btn)
			{
		         ((ImageView)findViewById(R.id.puzzle_edit_under_submenu_guide4_btn)).setImageResource(R.drawable.btn_guide4_on);
		         ((ImageView)findViewById(R.id.puzzle_edit_above_submenu_guide4_btn)).setImageResource(R.drawable.btn_guide4_on);
				 ((ImageView)findViewById(R.id.puzzle_edit_guide_image)).setImageResource(R.drawable.guide4);
			}
			else if(view.getId() == R.id.puzzle_edit_under_submenu_guide5_btn ||
					view.getId() == R.id.puzzle_edit_above_submenu_guide5_btn)
			{
		         ((ImageView)findViewById(R.id.puzzle_edit_under_submenu_guide5_btn)).setImageResource(R.drawable.btn_guide5_on);
		         ((ImageView)findViewById(R.id.puzzle_edit_above_submenu_guide5_btn)).setImageResource(R.drawable.btn_guide5_on);
				 ((ImageView)findViewById(R.id.puzzle_edit_guide_image)).setImageResource(R.drawable.guide5);
			}
		}
	}

	
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
	{
		// カラー表示
		if (view.getId() == R.id.puzzle_edit_color_row_layout)
		{		
			// The tapped color row's tag, read as an Integer color, becomes the drawing color.
			editView.changeColor((Integer) view.getTag());
			
			ViewGroup uMenuLayout = (ViewGroup) this.findViewById(R.id.puzzle_edit_under_menu_layout);
			ViewGroup aMenuLayout = (ViewGroup) this.findViewById(R.id.puzzle_edit_above_menu_layout);
			
			// findViewById returns the first view with this id inside each bar. Its background is
			// set to the picked color, so both bars show the current color.
			ImageView uImageView = (ImageView) uMenuLayout.findViewById(R.id.puzzle_edit_row_color);
			ImageView aImageView = (ImageView) aMenuLayout.findViewById(R.id.puzzle_edit_row_color);
			uImageView.setBackgroundColor((Integer) view.getTag());
			aImageView.setBackgroundColor((Integer) view.getTag());
			
			// A pick closes the whole sub-panel area of both bars as well as both color panels.
			findViewById(R.id.puzzle_edit_under_submenu_layout).setVisibility(View.GONE);
			findViewById(R.id.puzzle_edit_above_submenu_layout).setVisibility(View.GONE);
			findViewById(R.id.puzzle_edit_under_submenu_color_layout).setVisibility(View.GONE);
			findViewById(R.id.puzzle_edit_above_submenu_color_layout).setVisibility(View.GONE);
		}
		// ENTER STAMP
		else if(view.getId() == R.id.puzzle_edit_stamp_row_layout)
		{			
			// The tapped stamp row's tag, read as an Integer id, is handed to editView; then every
			// stamp panel is closed.
			editView.changeStamp((Integer) view.getTag());
			findViewById(R.id.puzzle_edit_under_submenu_layout).setVisibility(View.GONE);
			findViewById(R.id.puzzle_edit_above_submenu_layout).setVisibility(View.GONE);
			findViewById(R.id.puzzle_edit_under_submenu_stamp_layout).setVisibility(View.GONE);
			findViewById(R.id.puzzle_edit_above_submenu_stamp_layout).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Dispatches on the "off" icon id that the row was tagged with. Pen, eraser and stamp change
	 * the drawing mode; size, color, stamp and guide open or close their panel in whichever bar is
	 * visible; the other icons run one action each.
	 */
	private void selectMode(View view, Integer resId)
	{
		// 全レイアウト
		ViewGroup underLayout = (ViewGroup) this.findViewById(R.id.puzzle_edit_under_layout);
		ViewGroup uSubMenuLayout = (ViewGroup) this.findViewById(R.id.puzzle_edit_under_submenu_layout);
		ViewGroup uSizeLayout = (ViewGroup) this.findViewById(R.id.puzzle_edit_under_submenu_size_layout);
		ViewGroup uColorLayout = (ViewGroup) this.findViewById(R.id.puzzle_edit_under_submenu_color_layout);
		ViewGroup uStampLayout = (ViewGroup) this.findViewById(R.id.puzzle_edit_under_submenu_stamp_layout);
		ViewGroup uGuideLayout = (ViewGroup) this.findViewById(R.id.puzzle_edit_under_submenu_guide_layout);
		ViewGroup aboveLayout = (ViewGroup) this.findViewById(R.id.puzzle_edit_above_layout);
		ViewGroup aSubMenuLayout = (ViewGroup) this.findViewById(R.id.puzzle_edit_above_submenu_layout);
		ViewGroup aSizeLayout = (ViewGroup) this.findViewById(R.id.puzzle_edit_above_submenu_size_layout);
		ViewGroup aColorLayout = (ViewGroup) this.findViewById(R.id.puzzle_edit_above_submenu_color_layout);
		ViewGroup aStampLayout = (ViewGroup) this.findViewById(R.id.puzzle_edit_above_submenu_stamp_layout);
		ViewGroup aGuideLayout = (ViewGroup) this.findViewById(R.id.puzzle_edit_above_submenu_guide_layout);
				
		// These flags capture each panel's visibility before allSubMenuOff hides everything, so
		// tapping the tool of an open panel closes it instead of reopening it.
		boolean isUSizeVisible = false;
		boolean isASizeVisible = false;
		boolean isUColorVisible = false;
		boolean isAColorVisible = false;
		boolean isUStampVisible = false;
		boolean isAStampVisible= false;
		boolean isUGuideVisible= false;
		boolean isAGuideVisible= false;
		
        switch (resId)
        {
        case R.drawable.ico_pen_off:
        	
        	// Pen: set the mode, reset every icon, light only the tapped row and close the
        	// sub-panel area of the visible bar.
        	editView.setPaintMode(PuzzleEditView.MODE_PEN);
    		editView.changePen();
    		
    		allMenuOff();
        	
        	if(underLayout.getVisibility() == View.VISIBLE)
        	{
        	    ((ImageView)view.findViewById(R.id.puzzle_edit_row_image)).setImageResource(R.drawable.ico_pen_on);
        		uSubMenuLayout.setVisibility(View.GONE);
        	}
        	else
        	{
        	    ((ImageView)view.findViewById(R.id.puzzle_edit_row_image)).setImageResource(R.drawable.ico_pen_on);
        		aSubMenuLayout.setVisibility(View.GONE);
        	}
        	break;
        case R.drawable.ico_erase_off:
        	
        	// Eraser: same steps as pen, with the eraser mode and icon.
        	editView.setPaintMode(PuzzleEditView.MODE_ERASE);
    		editView.changeErase();
        	
        	allMenuOff();
        	
        	if(underLayout.getVisibility() == View.VISIBLE)
        	{
        		((ImageView)view.findViewById(R.id.puzzle_edit_row_image)).setImageResource(R.drawable.ico_erase_on);
        		uSubMenuLayout.setVisibility(View.GONE);
        	}
        	else
        	{
        		((ImageView)view.findViewById(R.id.puzzle_edit_row_image)).setImageResource(R.drawable.ico_erase_on);
        		aSubMenuLayout.setVisibility(View.GONE);
        	}
        	break;
        case R.drawable.ico_size_off:
        	
        	// Size works as a toggle. If the panel was open, the flag is true, so after everything
        	// is hidden the icon returns to off and the area stays closed. If it was closed, the
        	// icon lights and the area and size panel are shown.
        	if(uSizeLayout.getVisibility() == View.VISIBLE)
        	{
        		isUSizeVisible = true;
        	}
        	if(aSizeLayout.getVisibility() == View.VISIBLE)
        	{
        		isASizeVisible = true;
        	}
        	
        	allSubMenuOff();
        	// menuOff resets only the panel-tool icons, so a lit pen or eraser icon stays lit
        	// while a panel is open.
        	menuOff();
        	
        	if(underLayout.getVisibility() == View.VISIBLE)
        	{
        		if(isUSizeVisible)
        		{
        			((ImageView)view.findViewById(R.id.puzzle_edit_row_image)).setImageResource(R.drawable.ico_size_off);
        			uSubMenuLayout.setVisibility(View.GONE);
        		}
        		else
        		{
        			((ImageView)view.findViewById(R.id.puzzle_edit_row_image)).setImageResource(R.drawable.ico_size_on);
        			uSubMenuLayout.setVisibility(View.VISIBLE);
        			uSizeLayout.setVisibility(View.VISIBLE);
        		}
        	}
        	else
        	{
        		if(isASizeVisible)
        		{
        			((ImageView)view.findViewById(R.id.puzzle_edit_row_image)).setImageResource(R.drawable.ico_size_off);
        			aSubMenuLayout.setVisibility(View.GONE);
        		}
        		else
        		{
        			((ImageView)view.findViewById(R.id.puzzle_edit_row_image)).setImageResource(R.drawable.ico_size_on);
        			aSubMenuLayout.setVisibility(View.VISIBLE);
        			aSizeLayout.setVisibility(View.VISIBLE);
        		}
        	}
        	break;
        // Color uses the same toggle as size, with the color panel and icons.
        case R.drawable.ico_color_off:
        	
        	if(uColorLayout.getVisibility() == View.VISIBLE)
        	{
        		isUColorVisible = true;
        	}
        	if(aColorLayout.getVisibility() == View.VISIBLE)
        	{
        		isAColorVisible = true;
        	}
        	
        	allSubMenuOff();
        	menuOff();
        	
        	if(underLayout.getVisibility() == View.VISIBLE)
        	{
        		if(isUColorVisible)
        		{
        			((ImageView)view.findViewById(R.id.puzzle_edit_row_image)).setImageResource(R.drawable.ico_color_off);
        			uSubMenuLayout.setVisibility(View.GONE);
        		}
        		else
        		{
        			((ImageView)view.findViewById(R.id.puzzle_edit_row_image)).setImageResource(R.drawable.ico_color_on);
        			uSubMenuLayout.setVisibility(View.VISIBLE);
        			uColorLayout.setVisibility(View.VISIBLE);
        		}
        	}
        	else
        	{
        		if(isAColorVisible)
        		{
        			((ImageView)view.findViewById(R.id.puzzle_edit_row_image)).setImageResource(R.drawable.ico_color_off);
        			aSubMenuLayout.setVisibility(View.GONE);
        		}
        		else
        		{
        			((ImageView)view.findViewById(R.id.puzzle_edit_row_image)).setImageResource(R.drawable.ico_color_on);
        			aSubMenuLayout.setVisibility(View.VISIBLE);
        			aColorLayout.setVisibility(View.VISIBLE);
        		}
        	}
        	break;
        case R.drawable.ico_stamp_off:
        	
        	// The stamp mode is set even when this tap closes the panel. allMenuOff is used here,
        	// so a lit pen or eraser icon is cleared too.
        	editView.setPaintMode(PuzzleEditView.MODE_STAMP);
        	
        	if(uStampLayout.getVisibility() == View.VISIBLE)
        	{
        		isUStampVisible = true;
        	}
        	if(aStampLayout.getVisibility() == View.VISIBLE)
        	{
        		isAStampVisible = true;
        	}
        	
        	allSubMenuOff();
        	allMenuOff();
        	
        	if(underLayout.getVisibility() == View.VISIBLE)
        	{
        		if(isUStampVisible)
        		{
        			((ImageView)view.findViewById(R.id.puzzle_edit_row_image)).setImageResource(R.drawable.ico_stamp_off);
        			uSubMenuLayout.setVisibility(View.GONE);
        		}
        		else
        		{
        			((ImageView)view.findViewById(R.id.puzzle_edit_row_image)).setImageResource(R.drawable.ico_stamp_on);
        			uSubMenuLayout.setVisibility(View.VISIBLE);
        			uStampLayout.setVisibility(View.VISIBLE);
        		}
        	}
        	else
        	{
        		if(isAStampVisible)
        		{
        			((ImageView)view.findViewById(R.id.puzzle_edit_row_image)).setImageResource(R.drawable.ico_stamp_off);
        			aSubMenuLayout.setVisibility(View.GONE);
        		}
        		else
        		{
        			((ImageView)view.findViewById(R.id.puzzle_edit_row_image)).setImageResource(R.drawable.ico_stamp_on);
        			aSubMenuLayout.setVisibility(View.VISIBLE);
        			aStampLayout.setVisibility(View.VISIBLE);
        		}
        	}
        	break;
        case R.drawable.ico_undo_off:
        	// Undo is passed straight to the edit view and changes no menu state.
        	editView.undoBitmap();
        	break;
        // Guide uses the same toggle but never changes an icon; the lit state of the guide buttons
        // is handled in onClick.
        case R.drawable.ico_guide_off:
        	
        	if(uGuideLayout.getVisibility() == View.VISIBLE)
        	{
        		isUGuideVisible = true;
        	}
        	if(aGuideLayout.getVisibility() == View.VISIBLE)
        	{
        		isAGuideVisible = true;
        	}
        	
        	allSubMenuOff();
        	
        	if(underLayout.getVisibility() == View.VISIBLE)
        	{
        		if(isUGuideVisible)
        		{
        			uSubMenuLayout.setVisibility(View.GONE);
        		}
        		else
        		{
        			uSubMenuLayout.setVisibility(View.VISIBLE);
        			uGuideLayout.setVisibility(View.VISIBLE);
        		}
        	}
        	else
        	{
        		if(isAGuideVisible)
        		{
        			aSubMenuLayout.setVisibility(View.GONE);
        		}
        		else
        		{
        			aSubMenuLayout.setVisibility(View.VISIBLE);
        			aGuideLayout.setVisibility(View.VISIBLE);
        		}
        	}
        	break;
        // Move hides all panels and swaps the visible bar. Later taps then toggle panels in the
        // newly visible bar.
        case R.drawable.ico_move_off:
        	
        	allSubMenuOff();
        	
        	if(underLayout.getVisibility() == View.VISIBLE)
        	{
        		underLayout.setVisibility(View.GONE);
        		aboveLayout.setVisibility(View.VISIBLE);
        	}
        	else
        	{
        		underLayout.setVisibility(View.VISIBLE);
        		aboveLayout.setVisibility(View.GONE);
        	}
        	break;
        case R.drawable.ico_image_off:

        	// Image and save open dialogs built in onCreateDialog.
        	showDialog(DIALOG_ID_IMAGE);
        	break;
        case R.drawable.ico_save_off:
        	
        	showDialog(DIALOG_ID_SAVE);
        	break;
        }
	}
	
	/**
	 * Resets every row of both bars to its "off" icon. It loops to the under bar's child count and
	 * reads the same index in the above bar, so both bars must hold the same rows.
	 */
	private void allMenuOff()
	{
		// 全レイアウト
		ViewGroup uMenuLayout = (ViewGroup) this.findViewById(R.id.puzzle_edit_under_menu_layout);
		ViewGroup aMenuLayout = (ViewGroup) this.findViewById(R.id.puzzle_edit_above_menu_layout);
		
		for(int i=0;i<uMenuLayout.getChildCount();i++)
		{
			ViewGroup uMenu = (ViewGroup)uMenuLayout.getChildAt(i);
			ViewGroup aMenu = (ViewGroup)aMenuLayout.getChildAt(i);
			
			((ImageView)uMenu.findViewById(R.id.puzzle_edit_row_image)).setImageResource(iconList.get(i));
			((ImageView)aMenu.findViewById(R.id.puzzle_edit_row_image)).setImageResource(iconList.get(i));
		}
	}
	
	private void menuOff()
	{
		// 全レイアウト
		ViewGroup uMenuLayout = (ViewGroup) this.findViewById(R.id.puzzle_edit_under_menu_layout);
		ViewGroup aMenuLayout = (ViewGroup) this.findViewById(R.id.puzzle_edit_above_menu_layout);
		
		for(int i=0;i<uMenuLayout.getChildCount();i++)
		{
			// サイズ・カラー・スタンプ・ガイドのアイコンのみ戻す
			switch(i)
			{
			// Indices 2, 3, 4 and 6 are size, color, stamp and guide in getIconEntityList order.
			// Reordering that list requires changing these cases.
			case 2:
			case 3:
			case 4:
			case 6:
				ViewGroup uMenu = (ViewGroup)uMenuLayout.getChildAt(i);
				ViewGroup aMenu = (ViewGroup)aMenuLayout.getChildAt(i);
				
				((ImageView)uMenu.findViewById(R.id.puzzle_edit_row_image)).setImageResource(iconList.get(i));
				((ImageView)aMenu.findViewById(R.id.puzzle_edit_row_image)).setImageResource(iconList.get(i));
				break;
			}
			
		}
	}
	
	/** サブメニュー選択解除 */
	private void allSubMenuOff()
	{
		// 全レイアウト
		ViewGroup underSizeLayout = (ViewGroup) this.findViewById(R.id.puzzle_edit_under_submenu_size_layout);
		ViewGroup underColorLayout = (ViewGroup) this.findViewById(R.id.puzzle_edit_under_submenu_color_layout);
		ViewGroup underStampLayout = (ViewGroup) this.findViewById(R.id.puzzle_edit_under_submenu_stamp_layout);
		ViewGroup underGuideLayout = (ViewGroup) this.findViewById(R.id.puzzle_edit_under_submenu_guide_layout);
		ViewGroup aboveSizeLayout = (ViewGroup) this.findViewById(R.id.puzzle_edit_above_submenu_size_layout);
		ViewGroup aboveColorLayout = (ViewGroup) this.findViewById(R.id.puzzle_edit_above_submenu_color_layout);
		ViewGroup aboveStampLayout = (ViewGroup) this.findViewById(R.id.puzzle_edit_above_submenu_stamp_layout);
		ViewGroup aboveGuideLayout = (ViewGroup) this.findViewById(R.id.puzzle_edit_above_submenu_guide_layout);
		
		// Hides the eight individual panels only. The outer sub-panel containers are left as they
		// are; selectMode and onItemClick set those themselves.
		underSizeLayout.setVisibility(View.GONE);
		underColorLayout.setVisibility(View.GONE);
		underStampLayout.setVisibility(View.GONE);
		underGuideLayout.setVisibility(View.GONE);
		aboveSizeLayout.setVisibility(View.GONE);
		aboveColorLayout.setVisibility(View.GONE);
		aboveStampLayout.setVisibility(View.GONE);
		aboveGuideLayout.setVisibility(View.GONE);
	}
	
	// ダイアログイベント----------------------------------------------------
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Stays null for an id this class does not handle until the base class fills it in.
		Dialog dialog = null;

		switch (id)
		{
		case DIALOG_ID_IMAGE:
			dialog = new PzlImageDialog.Builder(this)
					.setFolderButton(new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// The dialog is removed before the gallery opens; the result comes
							// back as SELECT_IMAGE.
							removeDialog(DIALOG_ID_IMAGE);

							// ギャラリーから選択
							Intent photo_Pick = new Intent(Intent.ACTION_PICK,
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							startActivityForResult(photo_Pick, SELECT_IMAGE);
						}
					})
					.setCameraButton(new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// 一時ファイルの指定
							mTmpFile = new File("/sdcard/lanrera/temp","tmp_camera.jpg");
							// カメラを起動するIntentの用意
							Intent intent = new Intent();
							// The camera is told to write to the temp file through EXTRA_OUTPUT.
							// setLayout and the camera branch of onActivityResult read from the
							// same path.
							intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
							// 一時ファイルのUriを指定
							intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(mTmpFile));
							// カメラを起動
							startActivityForResult(intent, SELECT_CAMERA);
							removeDialog(DIALOG_ID_IMAGE);
						}
					})
					.setDeleteButton(new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// Delete clears the picture, leaving the white background, and does
							// not touch the drawing layer.
							baseView.setImageBitmap(null);
							removeDialog(DIALOG_ID_IMAGE);
						}
					}).create();
			break;
		case DIALOG_ID_SAVE:
			dialog = new PzlSaveDialog.Builder(this)
					.setNextButton(new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// The merged picture is written before the settings screen starts, so
							// the file exists when that screen runs.
							saveImage();

							Intent intent = new Intent(
									PuzzleEditActivity.this,
									PuzzleSettingActivity.class);
							intent.putExtra("PARAM_PUZZLE_LIST_ENTITY",
									puzzleEntity);
							startActivity(intent);

							removeDialog(DIALOG_ID_SAVE);
						}
					})
					.setSaveButton(new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// Save writes the picture, calls createPuzzle with the private
							// preferences and the entity, then closes this screen.
							saveImage();

							SharedPreferences pref = getSharedPreferences(
									"PUZZLE_SHEARED_KEY",
									Activity.MODE_PRIVATE);
							PzlUtil.createPuzzle(PuzzleEditActivity.this, pref,
									puzzleEntity);

							removeDialog(DIALOG_ID_SAVE);
							finish();
						}
					})
					.setDeleteButton(new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// Delete closes the screen without writing anything.
							removeDialog(DIALOG_ID_SAVE);
							finish();
						}
					}).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Neither dialog needs per-show updates, since each is rebuilt after removeDialog.
		switch (id)
		{
		case DIALOG_ID_IMAGE:
			break;
		case DIALOG_ID_SAVE:
			break;
		default:
			super.onPrepareDialog(id, dialog);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Cancelled or failed results change nothing.
		if (resultCode == RESULT_OK)
		{
			if (requestCode == SELECT_IMAGE)
			{
				// The content URI is turned into a file path through the DATA column of the first
				// row, because resize(String) reads from a path.
				Uri selectedImage = data.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };

				Cursor actualimagecursor = managedQuery(selectedImage,
						filePathColumn, null, null, null);
				int actual_image_column_index = actualimagecursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				actualimagecursor.moveToFirst();
				String img_path = actualimagecursor
						.getString(actual_image_column_index);

				Bitmap image = resize(img_path);
				// A pick that cannot be read leaves the base picture as it was.
				if (image != null)
				{
					Bitmap newImage = trimmingBitmap(image);
					baseView.setImageBitmap(newImage);
				}
			}
			else if (requestCode == SELECT_CAMERA)
			{
				
				Bitmap image = null;

				// データー取得
				if(data != null && data.getData() != null)
				{
					// When the camera returns a URI, column 0 of its first row is taken as the id.
					// A second query then looks up the file path by _ID.
					Cursor cursor = getContentResolver().query(data.getData(), null, null, null, null);
					if (cursor.moveToFirst())
					{
						String id = cursor.getString(0);
						cursor.close();
						
						cursor = getContentResolver().query(
								android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								new String[] { Images.ImageColumns.DATA },
								Images.ImageColumns._ID + "=?",
								new String[] { id },
								Images.ImageColumns.BUCKET_DISPLAY_NAME);
						if(cursor.moveToFirst())
						{
							image = resize(cursor.getString(0));
						}
					}
					// Closes the second query's cursor, or the first when it had no row.
					cursor.close();
				}
				// ファイル
				else
				{
					// Without a returned URI, the picture is read from the temp file passed as
					// EXTRA_OUTPUT.
					String filename = "/sdcard/lanrera/temp/tmp_camera.jpg";
					image = resize(filename);
				}
				
				Bitmap newImage = null;
				if(image != null)
				{
					newImage = trimmingBitmap(image);
				}
				// Unlike the gallery branch, a null image here clears the base view.
				baseView.setImageBitmap(newImage);
			}
		}
	}

	/** サイズ調整 */
	private Bitmap trimmingBitmap(Bitmap image)
	{
		// The crop keeps the screen's aspect ratio and takes the center. With a 480x645 screen and
		// an 800x600 image: per = 480/645 ≈ 0.744, reWidth = (int)(600 * 0.744) = 446, x = (800 -
		// 446) / 2 = 177 and y = 0, giving a 446x600 bitmap.
		int width = image.getWidth();
		int height = image.getHeight();
		int reWidth = image.getWidth();
		int reHeight = image.getHeight();
		int imgWidth = screenWidth;
		int imgHeight = screenHeight;

		// 高さ基準
		if (width >= height)
		{
			// Landscape or square images keep their full height; the width becomes height × screen
			// width / screen height.
			float per = (float) imgWidth / imgHeight;
			reWidth = (int) (height * per);

		}
		// 横幅基準
		else
		{
			// Portrait images keep their full width; the height becomes width × screen height /
			// screen width.
			float per = (float) imgHeight / imgWidth;
			reHeight = (int) (width * per);
		}
		// Centering offsets. Each is 0 when the computed side is not smaller than the image side.
		int x = width > reWidth ? (width - reWidth) / 2 : 0;
		int y = height > reHeight ? (height - reHeight) / 2 : 0;

		// 新しいビットマップを作成する
		Bitmap newImage = Bitmap.createBitmap(reWidth, reHeight, Config.ARGB_8888);
		// その上に写真ビットマップを描く
		// このとき、アスペクト比を維持したまま切り取る
		Canvas canvas = new Canvas(newImage);
		canvas.drawBitmap(image, new Rect(x, y, x + reWidth, y + reHeight),
				new Rect(0, 0, reWidth, reHeight), null);
		return newImage;
	}

	/**
	 * Returns editView's own answer, which decides whether the rest of the gesture is sent.
	 */
	public boolean onTouch(View v, MotionEvent event)
	{
		return editView.onTouch(event);
	}

	/** ボタンアイコン一覧 */
	private List<Integer> getIconEntityList()
	{
		// Order matters: it sets toolbar positions, and menuOff relies on positions 2, 3, 4 and 6.
		List<Integer> iconList = new ArrayList<Integer>();
		iconList.add(R.drawable.ico_pen_off);
		iconList.add(R.drawable.ico_erase_off);
		iconList.add(R.drawable.ico_size_off);
		iconList.add(R.drawable.ico_color_off);
		iconList.add(R.drawable.ico_stamp_off);
		iconList.add(R.drawable.ico_undo_off);
		iconList.add(R.drawable.ico_guide_off);
		iconList.add(R.drawable.ico_move_off);
		iconList.add(R.drawable.ico_image_off);
		iconList.add(R.drawable.ico_save_off);
		
		return iconList;
	}

	/** 色一覧 */
	private List<Integer> getColorList()
	{
		List<Integer> colorList = new ArrayList<Integer>();
		// Twelve fully opaque colors, shown in the color grids in this order.
		colorList.add(Color.argb(255, 204, 0, 0));
		colorList.add(Color.argb(255, 153, 102, 51));
		colorList.add(Color.argb(255, 230, 179, 140));
		colorList.add(Color.argb(255, 255, 204, 0));

		colorList.add(Color.argb(255, 102, 204, 0));
		colorList.add(Color.argb(255, 51, 102, 0));
		colorList.add(Color.argb(255, 102, 204, 255));
		colorList.add(Color.argb(255, 51, 102, 153));

		colorList.add(Color.argb(255, 153, 51, 102));
		colorList.add(Color.argb(255, 255, 153, 204));
		colorList.add(Color.argb(255, 255, 255, 255));
		colorList.add(Color.argb(255, 0, 0, 0));

		return colorList;
	}
	
	/** スタンプ一覧 */
	private List<Integer> getStampList()
	{
		// Twelve stamp drawables, shown in the stamp grids in this order.
		List<Integer> stampList = new ArrayList<Integer>();
		stampList.add(R.drawable.stamp_star);
		stampList.add(R.drawable.stamp_star2);
		stampList.add(R.drawable.stamp_heart);
		stampList.add(R.drawable.stamp_heart2);

		stampList.add(R.drawable.stamp_heart3);
		stampList.add(R.drawable.stamp_flash);
		stampList.add(R.drawable.stamp_flash2);
		stampList.add(R.drawable.stamp_flash3);

		stampList.add(R.drawable.stamp_bubble);
		stampList.add(R.drawable.stamp_bubble2);
		stampList.add(R.drawable.stamp_diacritic);
		stampList.add(R.drawable.stamp_diacritic2);

		return stampList;
	}
	
	/** 画像読込時リサイズ **/
	public Bitmap resize(String filename)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the width and height into options, without decoding pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, options);

		int scaleW = 1;
		int scaleH = 1;

		// A portrait image is divided by screen width and height. A landscape or square one is
		// divided by the swapped pair, so its long side is compared with the screen's long side.
		// Example: a 3264x2448 image on a 480x645 screen gives 3264/645 = 5 and 2448/480 = 5.
		if (options.outWidth < options.outHeight)
		{
			scaleW = options.outWidth / screenWidth;
			scaleH = options.outHeight / screenHeight;
		}
		else
		{
			scaleW = options.outWidth / screenHeight;
			scaleH = options.outHeight / screenWidth;
		}

		// The larger quotient is used, so the decoded image is not much larger than the screen on
		// either side. If the image is smaller than the screen it is 0, which BitmapFactory treats
		// as 1.
		int scale = Math.max(scaleW, scaleH);
		options.inJustDecodeBounds = false;
		options.inSampleSize = scale;
		Bitmap image = BitmapFactory.decodeFile(filename, options);
		// Order matters here. The string check runs first, so SDK_INT, which API level 3 lacks, is
		// read only when the level is not 3. EXIF rotation is skipped on levels 3 and 4 and
		// applied everywhere else. A file that gives no image (or no file name) gives null.
		if(image != null && Integer.parseInt(Build.VERSION.SDK) != Build.VERSION_CODES.CUPCAKE && Build.VERSION.SDK_INT != Build.VERSION_CODES.DONUT)
		{
			image = PzlUtilEclair.rotateExifOrientation(image,filename);
		}
		
		return image;
	}
	
	/** 画像読込時リサイズ **/
	public Bitmap resize(Uri uri)
	{
		Bitmap image = null;
		InputStream in = null;
		InputStream in2 = null;
		try
		{
			// Same two-pass sizing as resize(String), but reading through the content resolver.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;

			in = getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, options);

			int scaleW = 1;
			int scaleH = 1;

			if (options.outWidth < options.outHeight)
			{
				scaleW = options.outWidth / screenWidth;
				scaleH = options.outHeight / screenHeight;
			}
			else
			{
				scaleW = options.outWidth / screenHeight;
				scaleH = options.outHeight / screenWidth;
			}

			int scale = Math.max(scaleW, scaleH);
			options.inJustDecodeBounds = false;

			options.inSampleSize = scale;
			// A second stream is opened because the first was used up by the bounds pass.
			in2 = getContentResolver().openInputStream(uri);
			image = BitmapFactory.decodeStream(in2, null, options);
		}
		catch(Exception e)
		{
			
		}
		finally
		{
			try
			{
				// Both streams are closed whether decoding worked or not; any earlier failure is
				// caught and leaves image null.
				if(in != null)
				{
					in.close();
				}
				if(in2 != null)
				{
					in2.close();
				}
			}
			catch (Exception e)
			{
			}
		}

		return image;
	}
}
