/*
 * Base type for plug-ins bound to one activity: it keeps the owning activity and declares the
 * callbacks BFSActivity forwards. Subclasses must supply a name, which is the registry key, a type
 * used by the type lookups, and the lifecycle hooks. The result, dialog and key hooks default to
 * doing nothing, returning null or returning false.
 */
package com.eltanix.android.engine.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;

public abstract class BFSActivityAddon
{
	// ------------------------------------------------------------
	// DATA MEMBERS
	// ------------------------------------------------------------
	protected Activity m_activity = null;
	
	// ------------------------------------------------------------
	// CONSTRUCTORS
	// ------------------------------------------------------------
	protected BFSActivityAddon(Activity _activity)
	{
		m_activity = _activity;
	}
	
	
	// ------------------------------------------------------------
	// INTERFACE METHODS
	// ------------------------------------------------------------
	public abstract String getName();
	/**
	 * Read by getAddonsWithType, getFirstAddonWithType and unregisterAddonsWithType.
	 */
	public abstract AddonType getType();
	public abstract void onCreate();
	public abstract void onDestroy();
	public abstract void onPause();
	public abstract void onResume();
	public abstract void onStart();
	public abstract void onStop();
	
	// ------------------------------------------------------------
	// VIRTUAL / OPTIONAL METHODS
	// ------------------------------------------------------------
	public void onActivityResult(int _requestCode, int _resultCode, Intent _data) {}
	/**
	 * Null tells the host to ask the next addon for this dialog id.
	 */
	public Dialog onCreateDialog(int _id) { return null; }
	/**
	 * Returning true marks the key as consumed, which keeps the host from passing it to the
	 * Activity default handling.
	 */
	public boolean onKeyDown(int _keyCode, KeyEvent _event) { return false; }
	public boolean onKeyUp(int _keyCode, KeyEvent _event) { return false; }

	
	// ------------------------------------------------------------
	// ENUMERATIONS
	// ------------------------------------------------------------
	public enum AddonType
	{
		BannerAds,
		InterstitialAds,
		InAppPurchase,
		Other,
	}
}
