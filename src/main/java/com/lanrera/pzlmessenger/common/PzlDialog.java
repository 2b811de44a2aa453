/*
 * Builds the dialog the puzzle list shows for one puzzle. The Builder collects a title and up to
 * eight click listeners. create() makes a new dialog, puts the inflated layout in its window, and
 * sets the title and the images for the entity's type and hint state, plus the gift image for a
 * puzzle that is not the user's own. setButtons then wires close to dismiss, and wires each of the
 * eight content buttons to a handler that looks up its listener by index when it is clicked.
 * Setters return the Builder so calls chain, and show() is create() followed by showing.
 */
package com.lanrera.pzlmessenger.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrera.pzlmessenger.R;
import com.lanrera.pzlmessenger.main.PuzzleListEntity;

/**
 * The puzzle list's dialog, built through Builder. Its layout holds the puzzle's title, play, edit,
 * mail, the three type images, the hint slider, delete and close.
 */
public class PzlDialog extends Dialog {

	/**
	 * theme is a style resource; Builder.create passes R.style.PzlTheme_Dialog.
	 */
	public PzlDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * dialog and window are replaced on each create() call, and setButtons reads both, so buttons
	 * are wired only after create() has set up the content.
	 */
	public static class Builder{
		private Context context;
		private PuzzleListEntity entity;
		private String title;

		/**
		 * Set by create() and read by setButtons and setButton, whose handlers copy it into a
		 * final local.
		 */
		PzlDialog dialog;
		private Window window;

		/**
		 * Listeners in the index order setButton uses, play 0 through format 7; a null entry makes
		 * its button do nothing.
		 */
		OnClickListener playButtonListener;
		OnClickListener editButtonListener;
		OnClickListener mailButtonListener;
		OnClickListener type3ButtonListener;
		OnClickListener type4ButtonListener;
		OnClickListener type5ButtonListener;
		OnClickListener hintButtonListener;
		OnClickListener formatButtonListener;

		/**
		 * The type images and the hint slider start from this entity's type and hint.
		 */
		public Builder(Context context, PuzzleListEntity entity){
			this.context = context;
			this.entity = entity;
		}

		public Builder setTitle(String title){
			this.title = title;
			return this;
		}

		public Builder setPlayButton(OnClickListener listener){
			playButtonListener = listener;
			return this;
		}

		public Builder setEditButton(OnClickListener listener){
			editButtonListener = listener;
			return this;
		}

		public Builder setMailButton(OnClickListener listener){
			mailButtonListener = listener;
			return this;
		}

		public Builder setType3Button(OnClickListener listener){
			type3ButtonListener = listener;
			return this;
		}

		public Builder setType4Button(OnClickListener listener){
			type4ButtonListener = listener;
			return this;
		}

		public Builder setType5Button(OnClickListener listener){
			type5ButtonListener = listener;
			return this;
		}

		public Builder setHintButton(OnClickListener listener){
			hintButtonListener = listener;
			return this;
		}

		public Builder setFormatButton(OnClickListener listener){
			formatButtonListener = listener;
			return this;
		}

		/**
		 * Each call builds a new dialog and window and points the Builder's fields at them.
		 */
		public PzlDialog create(){
			dialog = new PzlDialog(context, R.style.PzlTheme_Dialog);
			window = dialog.getWindow();
			// This must run before setContentView below, because the window rejects feature
			// requests once content is added.
			window.requestFeature(Window.FEATURE_NO_TITLE);
			// The mask equals the value, so only FLAG_ALT_FOCUSABLE_IM changes and the window's
			// other flags are kept.
			window.setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

			// Inflated with no parent, so its size comes from the layout params passed next: 280
			// pixels wide and the full height.
			View dialogView = ((LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pzl_dialog, null);
			window.setContentView(dialogView,
					new ViewGroup.LayoutParams(280, ViewGroup.LayoutParams.FILL_PARENT));

			((TextView) window.findViewById(R.id.pzl_dialog_content_title)).setText(title);
			// Only a puzzle that is not the user's own gets the gift image; own puzzles keep the
			// layout's image.
			if (!entity.isMyPuzzle()) {
				((ImageView) window.findViewById(R.id.pzl_puzzle_list_row_btn)).setImageResource(R.drawable.btn_gift_puzzle);
			}
			// At most one type image is on: type 4 gives off, on, off, and a type outside 3 to 5
			// leaves all three off.
			int type = entity.getType();
			((ImageView) window.findViewById(R.id.pzl_dialog_content_type3_btn)).setImageResource(type == 3 ? R.drawable.btn_type3_on : R.drawable.btn_type3_off);
			((ImageView) window.findViewById(R.id.pzl_dialog_content_type4_btn)).setImageResource(type == 4 ? R.drawable.btn_type4_on : R.drawable.btn_type4_off);
			((ImageView) window.findViewById(R.id.pzl_dialog_content_type5_btn)).setImageResource(type == 5 ? R.drawable.btn_type5_on : R.drawable.btn_type5_off);
			((ImageView) window.findViewById(R.id.pzl_dialog_content_slider_btn)).setImageResource(entity.isHint() ? R.drawable.slider_on : R.drawable.slider_off);

			// setButtons uses the window and dialog set above, so it has to come last.
			setButtons();
			return dialog;
		}

		/**
		 * Builds a fresh dialog on each call; the Builder's dialog field points at the same one.
		 */
		public PzlDialog show(){
			PzlDialog dialog = create();
			dialog.show();
			return dialog;
		}

		private void setButtons() {
			// The handlers keep the dialog built with them, though create() may run again.
			final PzlDialog dialog = this.dialog;
			// Close only dismisses; the other buttons leave the dialog to their listeners.
			window.findViewById(R.id.pzl_dialog_close).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			// The second argument indexes the listener array built in setButton, so these numbers
			// must match that array's order.
			setButton(R.id.pzl_dialog_content_play_btn, 0);
			setButton(R.id.pzl_dialog_content_edit_btn, 1);
			setButton(R.id.pzl_dialog_content_mail_btn, 2);
			setButton(R.id.pzl_dialog_content_type3_btn, 3);
			setButton(R.id.pzl_dialog_content_type4_btn, 4);
			setButton(R.id.pzl_dialog_content_type5_btn, 5);
			setButton(R.id.pzl_dialog_content_slider_btn, 6);
			setButton(R.id.pzl_dialog_content_format_btn, 7);
		}

		/**
		 * The listener is read at click time, so one set after create() still applies.
		 */
		private void setButton(int id, final int index) {
			final PzlDialog dialog = this.dialog;
			window.findViewById(id).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Rebuilt on every click from the current fields, so its order defines the
					// indexes: type3 to type5 are 3 to 5, hint 6, format 7.
					OnClickListener[] listeners = { playButtonListener, editButtonListener,
							mailButtonListener, type3ButtonListener, type4ButtonListener,
							type5ButtonListener, hintButtonListener, formatButtonListener };
					if (listeners[index] != null) {
						// Every button passes BUTTON_POSITIVE as which, so a listener knows its
						// button only by the setter it was registered with.
						listeners[index].onClick(dialog, DialogInterface.BUTTON_POSITIVE);
					}
				}
			});
		}
	}
}
