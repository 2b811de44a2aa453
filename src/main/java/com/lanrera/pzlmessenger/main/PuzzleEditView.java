/*
 * Drawing surface that keeps the picture in an off-screen bitmap and lets the user draw pen
 * strokes, erase, or place a scaled stamp. Events passed to onTouch build a smoothed path, and on
 * lift the path is drawn into the bitmap, while onDraw shows the bitmap plus the stroke in
 * progress. Each pen or erase stroke first snapshots the bitmap, and undoBitmap swaps picture and
 * snapshot. The mode set by setPaintMode decides both how touches are handled and how onDraw
 * paints.
 */
package com.lanrera.pzlmessenger.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.lanrera.pzlmessenger.R;

public class PuzzleEditView extends ImageView {
	protected static final int MODE_PEN = 0;
	protected static final int MODE_ERASE = 1;
	protected static final int MODE_STAMP = 2;
	protected static final int MODE_CLEAR = 4;
	protected static final int MODE_UNDO = 5;
	protected static final int DEFAULT_PEN_COLOR = Color.BLACK;

	/**
	 * Minimum movement in pixels on either axis before a move extends the path; smaller jitters
	 * are dropped.
	 */
	private static final float TOUCH_TOLERANCE = 4;

	private Paint penPaint;
	private Paint erasePaint;
	private Bitmap baseStamp;
	private Bitmap printStamp;
	private Canvas offScreen;
	private Bitmap offBitmap;
	private Bitmap undoBitmap;
	private Path path;
	private Paint bitmapPaint;

	private int screenWidth;
	private int screenHeight;
	private int paintMode;
	private int color;
	private int penSize;
	private int eraseSize;
	private int stampWidth;
	private int stampHeight;
	/**
	 * Mode that onDraw switches back to once it has shown the result of an undo.
	 */
	private int ptmpMode;
	private float mX, mY;

	/**
	 * Made from a layout, the view draws on a bitmap of the display's size.
	 */
	public PuzzleEditView(Context c, AttributeSet attrs) {
		this(c, attrs, c.getResources().getDisplayMetrics().widthPixels,
				c.getResources().getDisplayMetrics().heightPixels);
	}

	public PuzzleEditView(Context context, AttributeSet attrs, int width, int height){
		super(context);

		float density = getResources().getDisplayMetrics().density;

		screenWidth = width;
		screenHeight = height;

		paintMode = MODE_PEN;
		color = DEFAULT_PEN_COLOR;
		penSize = 12;
		eraseSize = 12;
		// Stamp sides are given in dp and turned into pixels, so at density 2.0 a size of 40
		// becomes 80 px.
		stampWidth = (int)(40 * density);
		stampHeight = (int)(40 * density);

		setFocusable(true);
		baseStamp = BitmapFactory.decodeResource(
				getContext().getResources(), R.drawable.stamp_star);
		offBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
		offScreen = new Canvas(offBitmap);

		resize();
		penPaint = new Paint();
		penPaint.setAntiAlias(true);
		penPaint.setDither(true);
		penPaint.setColor(paintMode);
		penPaint.setStyle(Paint.Style.STROKE);
		penPaint.setStrokeJoin(Paint.Join.ROUND);
        penPaint.setStrokeCap(Paint.Cap.ROUND);
        penPaint.setStrokeWidth(penSize);
        penPaint.setAlpha(0xff);

		erasePaint = new Paint();
		erasePaint.setAntiAlias(true);
		erasePaint.setDither(true);
		erasePaint.setColor(paintMode);
		erasePaint.setStyle(Paint.Style.STROKE);
		erasePaint.setStrokeJoin(Paint.Join.ROUND);
		erasePaint.setStrokeCap(Paint.Cap.ROUND);
		erasePaint.setStrokeWidth(eraseSize);

		path = new Path();
		bitmapPaint = new Paint(Paint.DITHER_FLAG);
	}

	/**
	 * Returns true when the event was used: every event in pen or erase mode, but only the
	 * finger-down in stamp mode.
	 */
	public boolean onTouch(MotionEvent event){
		float x, y;
		boolean ret = false;

		if(paintMode == MODE_PEN){
			x = event.getX();
			y = event.getY();

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touch_start(x, y);
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				touch_move(x, y);
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				touch_up(penPaint);
				invalidate();
				break;
			}

			ret = true;
		}
		else if(paintMode == MODE_ERASE){
			x = event.getX();
			y = event.getY();

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touch_start(x, y);
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				touch_move(x, y);
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				touch_up(erasePaint);
				invalidate();
				break;
			}

			ret = true;
		}
		else if(paintMode == MODE_STAMP){
			// Centers the stamp on the finger: with an 80 px stamp, a touch at (100, 100) puts its
			// top-left corner at (60, 60).
			x = event.getX() - (stampWidth / 2);
			y = event.getY() - (stampHeight / 2);

			if(event.getAction() == MotionEvent.ACTION_DOWN){
				// Stamps go straight into the bitmap without an undo snapshot, so undo returns to
				// the picture as it was when the last pen or erase stroke began.
				offScreen.drawBitmap(printStamp, x, y, null);
				invalidate();
				ret = true;
			}
		}

		return ret;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The stroke in progress lives only in path until the finger lifts, so it is drawn over
		// the bitmap on each frame.
		if(paintMode == MODE_PEN){
			canvas.drawBitmap(offBitmap, 0, 0, bitmapPaint);
			canvas.drawPath(path, penPaint);
		}
		else if(paintMode == MODE_ERASE){
			canvas.drawBitmap(offBitmap, 0, 0, bitmapPaint);
			canvas.drawPath(path, erasePaint);
		}
		else if(paintMode == MODE_STAMP){
			canvas.drawBitmap(offBitmap, null, new Rect(0, 0, screenWidth, screenHeight), null);
		}
		else{
			// In any other mode, such as the undo mode set by undoBitmap, the bitmap is shown once
			// and the view then switches to ptmpMode.
			canvas.drawBitmap(offBitmap, null, new Rect(0, 0, screenWidth, screenHeight), null);
			paintMode = ptmpMode;
		}
    }

    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    private void resize(){
		Matrix matrix = new Matrix();
		// Scales are computed per axis, so a 200 x 100 source made into an 80 x 80 stamp uses 0.4
		// and 0.8 and does not keep its aspect ratio.
		float resizeScaleWidth = (float) stampWidth / baseStamp.getWidth();
		float resizeScaleHeight = (float) stampHeight / baseStamp.getHeight();

		matrix.postScale(resizeScaleWidth, resizeScaleHeight);
		printStamp = Bitmap.createBitmap(baseStamp, 0, 0,
				baseStamp.getWidth(), baseStamp.getHeight(), matrix, true);
    }

	private void touch_start(float x, float y) {
		path.reset();
		path.moveTo(x, y);
		mX = x;
		mY = y;
		// Each stroke start replaces the snapshot with a copy of the picture, so only one step can
		// be undone.
		undoBitmap = offBitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

	private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);

        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
        	// Curves to the midpoint of the last point and the new one, using the last point as
        	// the control, which smooths the line: from (10, 10) to (20, 10), the curve ends at
        	// (15, 10).
        	path.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
            mX = x;
            mY = y;
        }
    }

    private void touch_up(Paint paint) {
        // Ends the path at the last accepted point, commits it to the bitmap, and resets it so
        // onDraw stops drawing it separately.
        path.lineTo(mX, mY);
        offScreen.drawPath(path, paint);
        path.reset();
    }

    public void undoBitmap(){
    	if(undoBitmap != null){
	    	// The replaced picture is kept as the new snapshot instead of being discarded, so a
	    	// second undo brings it back.
	    	Bitmap tmp = offBitmap.copy(Bitmap.Config.ARGB_8888, true);
	    	offBitmap = undoBitmap.copy(Bitmap.Config.ARGB_8888, true);
	    	undoBitmap = tmp;
	    	// A second undo before onDraw keeps the mode to restore.
	    	if(paintMode != MODE_UNDO){
	    		ptmpMode = paintMode;
	    	}
			paintMode = MODE_UNDO;
	    	// offScreen must wrap the new offBitmap, or later strokes would go to the replaced
	    	// bitmap.
	    	offScreen = new Canvas(offBitmap);
			invalidate();
    	}
    }

    public void clearBitmap(){
		// Replaces the picture with a transparent one of the same size. The snapshot is kept, so
		// an undo afterwards restores the picture from the last stroke start.
		offBitmap = Bitmap.createBitmap(
				screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
		offScreen = new Canvas(offBitmap);
		invalidate();
    }

    public void changeStamp(int id){
		baseStamp = BitmapFactory.decodeResource(
				getContext().getResources(), id);

    	resize();
    }

    public void changeStampSize(int stampSize){
		float density = getResources().getDisplayMetrics().density;
		stampWidth = (int)(stampSize * density);
		stampHeight = (int)(stampSize * density);
		resize();
    }

    public void changePenSize(int penSize){
    	this.penSize = penSize;
    	penPaint.setStrokeWidth(penSize);
    }

    public void changeEraseSize(int eraseSize){
    	this.eraseSize = eraseSize;
    	erasePaint.setStrokeWidth(eraseSize);
    }

    public void changeColor(int color){
    	this.color = color;
    	penPaint.setColor(color);
    }

    public void changePen(){
    	penPaint.setXfermode(null);
    	penPaint.setAlpha(0xff);
    	penPaint.setColor(color);
    	penPaint.setStrokeWidth(penSize);
    }

    public void changeErase(){
    	erasePaint.setXfermode(null);
    	erasePaint.setAlpha(0xff);
    	erasePaint.setStrokeWidth(eraseSize);
    	// CLEAR makes strokes drawn with this paint turn pixels transparent instead of adding
    	// color.
    	erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    public void setPaintMode(int paintMode){
    	this.paintMode = paintMode;
    }

    public int getScreenWidth(){
    	return screenWidth;
    }

	public int getScreenHeight(){
    	return screenHeight;
    }

	/**
	 * Returns the live bitmap itself; an undo or clear replaces it, so a reference kept by a
	 * caller stops following the picture.
	 */
	public Bitmap getBitmap(){
    	return offBitmap;
    }
}
