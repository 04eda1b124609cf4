/*
 * Shows a dialog asking the user to rate the app, at most MAX_PROMPT_COUNT times and never again
 * once they have agreed. Both the showing count and the agreed flag are stored in the application
 * preferences, so they carry over between launches. The count is raised and committed before the
 * dialog is built, so every showing counts whether or not the user answers. Yes records the flag
 * and opens the store page for the given store front, and No only closes the dialog.
 */
package com.eltanix.android.engine.app.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.eltanix.android.engine.R;
import com.eltanix.android.engine.app.BFSEngineActivity;
import com.eltanix.android.engine.app.BFSEngineApplication;
import com.eltanix.android.engine.app.BFSRuntimeStore;

public class BFSRatingsDialog
{
	/**
	 * Preference key for how many times the dialog has been shown.
	 */
	private static final String PROMPT_COUNT = "pref_ratings_prompt_count";
	/**
	 * Preference key whose value is 1 once the user has pressed Yes.
	 */
	private static final String RATED_YES = "pref_rated_yes";
	
	private static final int MAX_PROMPT_COUNT = 3;
	
	public enum StoreFront
	{
		Amazon,
		Google
	}

	/**
	 * Shows a rate dialog with the user if they have not yet rated the game.
	 * 
	 * @param storeFront the store front where the game was purchased from
	 * @return true if the rate dialog was shown, false otherwise
	 */
	public static boolean showRateDialog(final StoreFront storeFront)
	{
		boolean shownDialog = false;
		
		final BFSEngineApplication app = (BFSEngineApplication) BFSRuntimeStore.getMainApplicationInstance();
		final SharedPreferences applicationPreferences = app.getApplicationPreferences();
		
		// Counts 0, 1 and 2 pass this check, so after the third showing the stored count is 3 and
		// later calls return false without building a dialog.
		if (applicationPreferences.getInt(RATED_YES, 0) != 1 &&
			applicationPreferences.getInt(PROMPT_COUNT, 0) < MAX_PROMPT_COUNT)
		{
			final BFSEngineActivity activity = (BFSEngineActivity) BFSRuntimeStore.getMainActivityInstance();
			
			final SharedPreferences.Editor editor = applicationPreferences.edit();
			
			// The count goes up when the dialog is shown, not when it is answered, so pressing No
			// or dismissing the dialog still uses up one of the three showings.
			editor.putInt(PROMPT_COUNT, applicationPreferences.getInt(PROMPT_COUNT, 0) + 1);
			
			editor.commit();
			
			final Dialog dialog = new Dialog(activity);
			
			dialog.setTitle(R.string.rate_title);
			
			LinearLayout layout = new LinearLayout(activity);
			// These padding values and the margin below are raw pixels, so the spacing changes
			// with screen density.
			layout.setPadding(20, 20, 20, 20);
			layout.setOrientation(LinearLayout.VERTICAL);
			
			TextView message = new TextView(activity);
			message.setText(R.string.rate_message);
			message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22.0f);
			
			LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 0, 0, 50);
			layout.addView(message, params);
			
			Button yesButton = new Button(activity);
			yesButton.setText(R.string.button_yes);
			yesButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22.0f);
			yesButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// This reuses the editor from the outer call; once committed, the flag makes
					// every later call skip the dialog.
					editor.putInt(RATED_YES, 1);
					
					editor.commit();
					
					// Any store front other than Amazon takes the market branch.
					if (storeFront == StoreFront.Amazon)
					{
						Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + app.getApplicationPackageName()));
						
						marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						
						activity.startActivity(marketIntent);
					}
					else
					{
						Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getApplicationPackageName()));
						
						marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						
						activity.startActivity(marketIntent);
					}
					
					dialog.dismiss();
				}
			});
			
			layout.addView(yesButton, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			
			Button noButton = new Button(activity);
			noButton.setText(R.string.button_no);
			noButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22.0f);
			noButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dialog.dismiss();
				}
			});
			
			layout.addView(noButton, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			
			dialog.setContentView(layout, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			
			dialog.show();
			
			// The method returns true only on this path, which means the dialog was actually
			// shown.
			shownDialog = true;
		}
		
		return shownDialog;
	}
}
