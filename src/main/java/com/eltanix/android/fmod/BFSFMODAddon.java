/*
 * Ties an FMOD audio device to the host activity's lifecycle: the device is created in onCreate,
 * started on each resume and stopped on each pause.
 */
package com.eltanix.android.fmod;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.eltanix.android.engine.app.BFSActivityAddon;

import org.fmod.FMODAudioDevice;

public class BFSFMODAddon extends BFSActivityAddon
{
	public static final String NAME = "BFSFMODAddon";
	
	private FMODAudioDevice mFMODAudioDevice = null;
	 
	public BFSFMODAddon(Activity target)
	{
		super(target);
	}
	
	
// BFSActivityAddon Implementations	
	@Override
	public String getName()
	{
		return NAME;
	}
	
	@Override
	public AddonType getType()
	{
		return BFSActivityAddon.AddonType.Other;
	}	
	
	@Override
	public void onCreate()
	{
		// onCreate must run before onResume and onPause, since both call this device without a
		// null check.
		mFMODAudioDevice  = new FMODAudioDevice();
	}
	
	@Override
	public void onStart()
	{	
	}
	
	@Override
	public void onResume()
	{
		// Paired with the stop in onPause, so audio runs only while the activity is in the
		// foreground.
		mFMODAudioDevice.start();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	}
	
	@Override
	public void onPause()
	{
		mFMODAudioDevice.stop();
	}

	@Override
	public void onStop()
	{
	}

	@Override
	public void onDestroy()
	{
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// Key events are never consumed.
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return false;
	}

}
