/*
 * Builds a titleless image-choice dialog with a close button and three image buttons, each of
 * which can be routed to a DialogInterface.OnClickListener. A caller sets listeners, cancel
 * behaviour, theme and layout on Builder, then calls create() or show(). Each create() builds a
 * new dialog, inflates its layout, wires the buttons through setButtons() and then applies the
 * cancel settings. Every button dismisses the dialog before it calls its listener, if one is set.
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

public class PzlImageDialog extends Dialog {

	protected PzlImageDialog(Context context) {
		super(context);
	}

	public PzlImageDialog(Context context, int theme) {
		super(context, theme);
	}

	protected PzlImageDialog(Context context, boolean cancelable,
			OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}


	public static class Builder{
		private Context context;
		private boolean cancelable = true;
		private OnCancelListener onCancelListener;
		/**
		 * Zero selects the default style; create() writes that style back here, so later create()
		 * calls keep using it.
		 */
		private int theme;
		
		PzlImageDialog dialog;
		private Window window;
		
		OnClickListener folderButtonListener;
		OnClickListener deleteButtonListener;
		
		OnClickListener cameraButtonListener;
		
		/**
		 * -1 selects the built-in layout; any other value is inflated in its place.
		 */
		private int mLayoutId = -1;
		
		public Builder(Context context, int theme){
			this.context = context;
			this.theme = theme;
		}
		
		public Builder(Context context){
			// Passes theme 0 so that create() falls back to the default dialog style.
			this(context, 0);
		}
		
		public Builder setFolderButton(OnClickListener listener){
			folderButtonListener = listener;
			return this;
		}
		
		public Builder setCameraButton(OnClickListener listener){
			cameraButtonListener = listener;
			return this;
		}
		
		public Builder setDeleteButton(OnClickListener listener){
			deleteButtonListener = listener;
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

		public PzlImageDialog create(){
			if(theme == 0){
				theme = R.style.PzlImageTheme_Dialog;
			}
			dialog = new PzlImageDialog(context, theme);
			window = dialog.getWindow();
			// requestFeature has to run before setContentView below, or the window throws;
			// FEATURE_NO_TITLE removes the title bar.
			window.requestFeature(Window.FEATURE_NO_TITLE);
			// Passing the flag as both value and mask turns on only that bit, so this focusable
			// window does not take input-method focus.
			window.setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			
			View dialogView;
			if(mLayoutId == -1){
				dialogView = ((LayoutInflater) context.getSystemService(
						Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pzl_image_dialog, null);
			}else{
				// A custom layout must hold all four button ids that setButtons() looks up,
				// because each view it finds is used without a null check.
				dialogView = ((LayoutInflater) context.getSystemService(
						Context.LAYOUT_INFLATER_SERVICE)).inflate(mLayoutId, null);
			}
			
			// Inflating with a null root drops the root's own size attributes, so these params set
			// the size: 280 pixels wide and as tall as the window allows.
			window.setContentView(dialogView,
					new ViewGroup.LayoutParams(280, ViewGroup.LayoutParams.FILL_PARENT));
			
			// This has to follow setContentView, because setButtons() finds the buttons in the
			// window's content.
			setButtons();
			
			dialog.setCancelable(cancelable);
			dialog.setOnCancelListener(onCancelListener);
			
			return dialog;
		}
		
		public PzlImageDialog show(){
			PzlImageDialog dialog = create();
			// This overrides setCancelable(true), so a dialog opened through show() is never
			// cancelable; only create() followed by the caller's own show() keeps the builder's
			// setting.
			dialog.setCancelable(false);
			dialog.show();
			
			return dialog;
		}
		
		private void setButtons() {
			// The handlers keep the dialog built with them, though create() may run again.
			final PzlImageDialog dialog = this.dialog;
			final ImageView btnClose = (ImageView) window.findViewById(R.id.pzl_image_dialog_close_btn);
			btnClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Close only dismisses; dismiss() does not run the OnCancelListener, which
					// fires on cancel, such as a back press on a cancelable dialog.
					dialog.dismiss();
					
				}
			});
			
			final ImageView btnFolder = (ImageView) window.findViewById(R.id.pzl_image_dialog_content_folder_btn);
			btnFolder.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Every content button dismisses first and then passes this dialog and
					// BUTTON_POSITIVE, so a listener cannot tell buttons apart by the which value.
					dialog.dismiss();
					
					if(folderButtonListener != null){
						// The listener field is read at click time, so a listener set after
						// create() still applies.
						folderButtonListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
					}
				}
			});
			
			final ImageView btnCamera = (ImageView) window.findViewById(R.id.pzl_image_dialog_content_camera_btn);
			btnCamera.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
					if(cameraButtonListener!=null)
					{
						cameraButtonListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
					}
				}
			});
			
			final ImageView btnDelete = (ImageView) window.findViewById(R.id.pzl_image_dialog_content_delete_btn);
			btnDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
					if(deleteButtonListener!=null)
					{
						deleteButtonListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
					}
				}
			});
		}
	}
}
