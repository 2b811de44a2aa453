/*
 * Shows a screen whose web view loads a fixed remote page with JavaScript turned on, and closes it
 * when the back image is tapped; onCreate sets the layout before setLayout looks up its views.
 */
package com.lanrera.pzlmessenger.help;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.lanrera.pzlmessenger.R;
import com.lanrera.pzlmessenger.common.PzlActivity;

public class MoreAppActivity extends PzlActivity implements View.OnClickListener{

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState, getClass().getSimpleName());
		setContentView(R.layout.more_app);

		setLayout();
	}

	private void setLayout(){
		ImageView btnBack = (ImageView)findViewById(R.id.more_app_back_btn);
		btnBack.setOnClickListener(this);
		WebView webview = (WebView)findViewById(R.id.more_app_webview);
		// JavaScript is turned on before loadUrl so that the page's scripts run from the first
		// load.
		webview.getSettings().setJavaScriptEnabled(true);
		webview.loadUrl("http://www.vendor.example/moreapp/app02.htm");
	}

	@Override
	public void onClick(View view){
		if (view.getId() == R.id.more_app_back_btn){
			finish();
		}
	}
}
