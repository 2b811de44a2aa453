package com.lanrera.pzlmessenger.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.Random;

/**
 * The game board: a type x type sliding puzzle of the picture. A touch moves the pieces in the
 * board at once; the game thread then slides them into their cells in small steps and, once every
 * piece is home, has the activity show the message.
 */
public class PuzzleGameView extends View implements Runnable {
	private static final int EMPTY = -1;
	/**
	 * Pixels a sliding piece moves each frame.
	 */
	private static final int SLIDE_STEP = 10;
	private static final long FRAME_TIME = 15;

	private int viewSize;
	private int type;
	private int pieceSize;
	private boolean hint;
	private Bitmap picture;
	private Bitmap[] pieces;
	/**
	 * board[cell] is the home cell of the piece that stands there, or EMPTY.
	 */
	private int[] board;
	private int emptyCell;
	/**
	 * Cells whose pieces are still sliding in, slideOffset pixels short of their cell on the
	 * direction (slideDx, slideDy).
	 */
	private boolean[] sliding;
	private int slideDx;
	private int slideDy;
	private int slideOffset;
	private boolean solved;
	private Thread thread;
	private Random random = new Random();
	private Paint hintPaint;
	private Paint linePaint;

	/**
	 * picture must be square, viewSize a side; viewSize is a multiple of 60, so of 3, 4 and 5.
	 */
	public PuzzleGameView(Context context, int viewSize, int type, boolean hint, Bitmap picture) {
		super(context);
		this.viewSize = viewSize;
		this.type = type;
		this.hint = hint;
		this.picture = picture;

		hintPaint = new Paint();
		hintPaint.setAntiAlias(true);
		hintPaint.setColor(Color.WHITE);
		hintPaint.setShadowLayer(2, 1, 1, Color.BLACK);
		hintPaint.setTextSize(viewSize / type / 4);
		linePaint = new Paint();
		linePaint.setColor(Color.DKGRAY);
		linePaint.setStyle(Paint.Style.STROKE);

		loadPicture();
	}

	/**
	 * Cuts the picture into pieces, leaves the bottom-right cell empty and shuffles by random legal
	 * moves from the solved order, so the board is always solvable; it is never left solved.
	 */
	public void loadPicture() {
		synchronized (this) {
			pieceSize = viewSize / type;
			pieces = new Bitmap[type * type];
			board = new int[type * type];
			for (int cell = 0; cell < board.length; cell++) {
				pieces[cell] = Bitmap.createBitmap(picture, (cell % type) * pieceSize,
						(cell / type) * pieceSize, pieceSize, pieceSize);
				board[cell] = cell;
			}
			emptyCell = board.length - 1;
			board[emptyCell] = EMPTY;

			int[][] directions = { { 0, 1 }, { 0, -1 }, { 1, 0 }, { -1, 0 } };
			for (int moves = 0; moves < board.length * 20 || isSolved();) {
				int[] direction = directions[random.nextInt(directions.length)];
				int row = emptyCell / type + direction[0];
				int col = emptyCell % type + direction[1];
				if (row >= 0 && row < type && col >= 0 && col < type) {
					board[emptyCell] = board[row * type + col];
					emptyCell = row * type + col;
					board[emptyCell] = EMPTY;
					moves++;
				}
			}
			sliding = null;
			slideOffset = 0;
			solved = false;
		}
		invalidate();
	}

	/**
	 * Starts the game thread unless it is running.
	 */
	public synchronized void startThread() {
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}

	/**
	 * Slides the sliding pieces home in steps and ends, after the last step, once the puzzle is
	 * solved.
	 */
	@Override
	public void run() {
		while (true) {
			synchronized (this) {
				if (thread != Thread.currentThread()) {
					return;
				}
				if (slideOffset > 0) {
					slideOffset = Math.max(0, slideOffset - SLIDE_STEP);
					postInvalidate();
				}
				if (solved && slideOffset == 0) {
					thread = null;
					break;
				}
			}
			try {
				Thread.sleep(FRAME_TIME);
			} catch (InterruptedException e) {
				return;
			}
		}
		final PuzzleGameActivity activity = (PuzzleGameActivity) getContext();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.complete();
			}
		});
	}

	/**
	 * A touch on a piece in the empty cell's row or column slides it, with the pieces between,
	 * toward the empty cell; any other touch moves nothing.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			int col = (int) event.getX() / pieceSize;
			int row = (int) event.getY() / pieceSize;
			if (col >= 0 && col < type && row >= 0 && row < type) {
				slide(row * type + col);
			}
		}
		return true;
	}

	private synchronized void slide(int touched) {
		int dx = Integer.signum(emptyCell % type - touched % type);
		int dy = Integer.signum(emptyCell / type - touched / type);
		if (touched == emptyCell || (dx != 0 && dy != 0)) {
			return;
		}
		sliding = new boolean[board.length];
		// From the empty cell back to the touched one, each piece moves on by one cell.
		for (int cell = emptyCell; cell != touched; cell -= dy * type + dx) {
			board[cell] = board[cell - dy * type - dx];
			sliding[cell] = true;
		}
		board[touched] = EMPTY;
		emptyCell = touched;
		slideDx = dx;
		slideDy = dy;
		slideOffset = pieceSize;
		solved = isSolved();
		startThread();
		invalidate();
	}

	private boolean isSolved() {
		for (int cell = 0; cell < board.length - 1; cell++) {
			if (board[cell] != cell) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		for (int cell = 0; cell < board.length; cell++) {
			int piece = board[cell];
			if (piece == EMPTY) {
				continue;
			}
			int left = (cell % type) * pieceSize;
			int top = (cell / type) * pieceSize;
			if (sliding != null && sliding[cell]) {
				left -= slideDx * slideOffset;
				top -= slideDy * slideOffset;
			}
			canvas.drawBitmap(pieces[piece], left, top, null);
			canvas.drawRect(left, top, left + pieceSize - 1, top + pieceSize - 1, linePaint);
			if (hint) {
				// The piece's number is its home position, counting from 1.
				canvas.drawText(String.valueOf(piece + 1), left + 4,
						top + hintPaint.getTextSize(), hintPaint);
			}
		}
	}

	@Override
	protected synchronized void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The thread sees it is no longer the game thread and ends.
		thread = null;
	}
}
