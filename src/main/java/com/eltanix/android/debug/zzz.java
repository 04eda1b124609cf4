package com.eltanix.android.debug;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.eltanix.android.ninjumpdeluxe.NinJumpActivity;

/**
 * Shows its layout, starts NinJumpActivity, then finishes so it leaves the back stack.
 */
public class zzz extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zzz);

		Log.d("xxx", "001");      
		Intent myIntent = new Intent(this, NinJumpActivity.class);
		startActivity(myIntent);
		finish();
	}

}
