/*
 * Shows the help screen from its layout and closes it when the back image is tapped, with the
 * activity itself acting as the click listener.
 */
package com.lanrera.pzlmessenger.help;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.lanrera.pzlmessenger.R;
import com.lanrera.pzlmessenger.common.PzlActivity;

public class HelpActivity extends PzlActivity implements View.OnClickListener{

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState, getClass().getSimpleName());
		setContentView(R.layout.help);

		setButton();
	}

	private void setButton(){
		ImageView btnBack = (ImageView)findViewById(R.id.help_back_btn);
		btnBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View view){
		// Only the back image is given this listener, so any other id is ignored.
		if (view.getId() == R.id.help_back_btn){
			finish();
		}
	}
}
