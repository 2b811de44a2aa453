/*
 * Builds a titleless menu dialog with a close button and four image buttons, each of which can be
 * routed to a DialogInterface.OnClickListener. Builder collects the listeners, the cancel flag, a
 * cancel listener, a theme and an optional layout id. create() makes a fresh dialog each time,
 * inflates the layout, hooks up the buttons through setButtons() and applies the cancel settings.
 * show() runs create(), forces the dialog to be non-cancelable and displays it. Each button
 * dismisses the dialog before its listener, if any, runs.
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

import com.lanrera.pzlmessenger.R;

public class PzlMenuDialog extends Dialog {

	protected PzlMenuDialog(Context context) {
		super(context);
	}

	public PzlMenuDialog(Context context, int theme) {
		super(context, theme);
	}

	protected PzlMenuDialog(Context context, boolean cancelable,
			OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}


	public static class Builder{
		private Context context;
		private boolean cancelable = true;
		private OnCancelListener onCancelListener;
		/**
		 * 0 means the default menu style; create() stores that style here on first use.
		 */
		private int theme;
		
		/**
		 * The dialog of the last create(). The handlers that setButtons sets keep their own dialog,
		 * so after another create() each still dismisses the one it belongs to.
		 */
		PzlMenuDialog dialog;
		private Window window;
		
		OnClickListener retryButtonListener;
		OnClickListener imageSaveButtonListener;
		OnClickListener twitterButtonListener;
		OnClickListener moreAppButtonListener;


		
		/**
		 * -1 stands for the built-in menu layout.
		 */
		private int mLayoutId = -1;
		
		public Builder(Context context, int theme){
			this.context = context;
			this.theme = theme;
		}
		
		public Builder(Context context){
			// Delegates with theme 0, which create() swaps for the default dialog style.
			this(context, 0);
		}
		
		public Builder setRetryButton(OnClickListener listener){
			retryButtonListener = listener;
			return this;
		}
		
		public Builder setImageSaveButton(OnClickListener listener){
			imageSaveButtonListener = listener;
			return this;
		}
		
		public Builder setTwitterButton(OnClickListener listener){
			twitterButtonListener = listener;
			return this;
		}
		
		public Builder setMoreAppButton(OnClickListener listener){
			moreAppButtonListener = listener;
			return this;
		}
		
		public Builder setCancelable(boolean cancelable){
			this.cancelable = cancelable;
			return this;
		}
		
		public Builder setOnCancelListener(OnCancelListener onCancelListener){
			this.onCancelListener = onCancelListener;
			return this;
		}

		public Builder setLayout(int layoutId) {
			mLayoutId = layoutId;
			return this;
		}

		public PzlMenuDialog create(){
			if(theme == 0){
				theme = R.style.PzlMenuTheme_Dialog;
			}
			dialog = new PzlMenuDialog(context, theme);
			window = dialog.getWindow();
			// requestFeature must come before setContentView, or the window throws; no title bar
			// is shown.
			window.requestFeature(Window.FEATURE_NO_TITLE);
			// Setting the bit in both value and mask leaves the other flags as they are and keeps
			// this focusable window from taking input-method focus.
			window.setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			
			View dialogView;
			if(mLayoutId == -1){
				dialogView = ((LayoutInflater) context.getSystemService(
						Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pzl_menu_dialog, null);
			}else{
				// A replacement layout must define every button id that setButtons() reads,
				// because each view found there is dereferenced without a null check.
				dialogView = ((LayoutInflater) context.getSystemService(
						Context.LAYOUT_INFLATER_SERVICE)).inflate(mLayoutId, null);
			}
			
			// The null inflate root discards the layout root's size attributes, so the size is set
			// here: 280 pixels wide and as tall as the window allows.
			window.setContentView(dialogView,
					new ViewGroup.LayoutParams(280, ViewGroup.LayoutParams.FILL_PARENT));
			
			// Runs after setContentView so that findViewById can reach the inflated buttons.
			setButtons();
			
			dialog.setCancelable(cancelable);
			// A null listener here just means that cancelling only closes the dialog.
			dialog.setOnCancelListener(onCancelListener);
			
			return dialog;
		}
		
		public PzlMenuDialog show(){
			PzlMenuDialog dialog = create();
			// Replaces any setCancelable(true), so back presses and outside touches never close a
			// dialog shown this way.
			dialog.setCancelable(false);
			dialog.show();
			
			return dialog;
		}
		
		private void setButtons() {
			// The handlers keep the dialog built with them, though create() may run again.
			final PzlMenuDialog dialog = this.dialog;
			
			final ImageView btnClose = (ImageView) window.findViewById(R.id.pzl_menu_dialog_close_btn);
			btnClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Dismissing does not fire the OnCancelListener, so the close button reaches
					// no caller code.
					dialog.dismiss();
					
				}
			});
			
			final ImageView btnRetry = (ImageView) window.findViewById(R.id.pzl_menu_dialog_content_retry_btn);
			btnRetry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog is dismissed whether or not a listener is set.
					dialog.dismiss();
					
					if(retryButtonListener != null){
						// The listener field is read at click time, so a listener set after
						// create() still applies.
						retryButtonListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
					}
				}
			});
			
			final ImageView btnImgSave = (ImageView) window.findViewById(R.id.pzl_menu_dialog_content_imgsave_btn);
			btnImgSave.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
					if(imageSaveButtonListener!=null)
					{
						// All four content buttons report BUTTON_POSITIVE, so each action needs
						// its own listener to be told apart.
						imageSaveButtonListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
					}
				}
			});
			
			final ImageView btnTwitter = (ImageView) window.findViewById(R.id.pzl_menu_dialog_content_twitter_btn);
			btnTwitter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
					if(twitterButtonListener!=null)
					{
						twitterButtonListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
					}
				}
			});
			
			final ImageView btnMoreApp = (ImageView) window.findViewById(R.id.pzl_menu_dialog_content_moreapp_btn);
			btnMoreApp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The same order holds here: dismiss, then call the listener only if it is
					// non-null.
					dialog.dismiss();
					if(moreAppButtonListener!=null)
					{
						moreAppButtonListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
					}
				}
			});
		}
	}
}
