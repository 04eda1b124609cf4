/*
 * Stand-in for an ad network's full-screen interstitial ad activity: a plain placeholder screen
 * with the word "Ad" and a Close button.
 */
package com.eltanix.android.ads;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Full-screen placeholder ad. Its result carries the ad's tag back to the activity that opened it,
 * however the user leaves it (Close or Back).
 */
public class BFSPlaceholderInterstitialActivity extends Activity
{
	/**
	 * Intent extra with the ad's tag, in the request and in the result.
	 */
	public static final String EXTRA_TAG = "com.eltanix.android.ads.extra_tag";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		Intent result = new Intent();
		result.putExtra(EXTRA_TAG, getIntent().getStringExtra(EXTRA_TAG));
		setResult(RESULT_OK, result);
		
		FrameLayout layout = new FrameLayout(this);
		layout.setBackgroundColor(Color.DKGRAY);
		
		TextView text = new TextView(this);
		text.setText("Ad");
		text.setTextColor(Color.WHITE);
		text.setTextSize(48);
		layout.addView(text, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		
		Button close = new Button(this);
		close.setText("Close");
		close.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		layout.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
		
		setContentView(layout);
	}
}
