/*
 * Answers questions about the device: its identifier, whether it is connected to a network, and
 * its tablet size class. Each answer queries system services of the application held in
 * BFSRuntimeStore at the time of the call. The display size the engine passes in is only stored;
 * no other answer is cached, so each one reflects the current state.
 */
package com.eltanix.android.engine.platform;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.eltanix.android.engine.app.BFSRuntimeStore;

/**
 * Static facts about the device the engine runs on, read through the main application.
 */
public class BFSDeviceInfo
{
	// ------------------------------------------------------------
	// DATA MEMBERS
	// ------------------------------------------------------------
	/**
	 * The size of the GL surface, recorded by the engine on every surface change.
	 */
	private static int m_usableDisplayWidth = 0;
	private static int m_usableDisplayHeight = 0;
	
	
	// ------------------------------------------------------------
	// PUBLIC METHODS
	// ------------------------------------------------------------
	/**
	 * Returns the device's Android id.
	 */
	public static String getDeviceUniqueIdentifier()
	{
		Application app = BFSRuntimeStore.getMainApplicationInstance();
		
		return Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	/**
	 * True when the active network is connected.
	 */
	public static boolean isConnectedToNetwork()
	{
		Application app = BFSRuntimeStore.getMainApplicationInstance();
		ConnectivityManager manager = (ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager and having no active network both count as not connected.
		NetworkInfo network = (manager != null) ? manager.getActiveNetworkInfo() : null;
		
		return (network != null) && network.isConnected();
	}
	
	/**
	 * Large and extra large screens are tablets.
	 */
	public static boolean isTabletDevice()
	{
		Application app = BFSRuntimeStore.getMainApplicationInstance();
		// The mask keeps only the size bits of screenLayout. LARGE and XLARGE are at or above
		// SCREENLAYOUT_SIZE_LARGE, while UNDEFINED, SMALL and NORMAL fall below it.
		int size = app.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	public static void setUsableDisplayHeight(int height)
	{
		m_usableDisplayHeight = height;
	}
	
	public static void setUsableDisplayWidth(int width)
	{
		m_usableDisplayWidth = width;
	}
}
