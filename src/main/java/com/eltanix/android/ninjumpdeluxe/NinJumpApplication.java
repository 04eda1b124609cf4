/*
 * Sets up process-wide state before any activity runs. The static block loads the native audio and
 * game libraries when the class is loaded. onCreate initializes the third-party registry with a
 * tablet or phone profile. It then turns on analytics only when that profile supplies a non-empty
 * key.
 */
package com.eltanix.android.ninjumpdeluxe;

import com.eltanix.android.analytics.BFSAnalytics;
import com.eltanix.android.engine.app.BFSEngineApplication;
import com.eltanix.android.engine.bridge.BFSThirdPartyRegistry;
import com.eltanix.android.engine.platform.BFSDeviceInfo;
import com.eltanix.android.flurry.BFSFlurryAnalyticsProvider;

/**
 *	NinJumpApplication
 *
 *	NinJump Application entry point, used for anything that may apply to the entire application
 */
public class NinJumpApplication
	extends
		BFSEngineApplication
{
	/**
	 * Log tag shared by the activity's debug output.
	 */
	public static final String LOG_TAG = "njdx";

	static
	{
		//	FMOD audio system
		System.loadLibrary( "fmodex" );
		System.loadLibrary( "game" );
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// The device type picks which section of thirdparty.json later registry queries read from,
		// for this app and its activities.
		if( BFSDeviceInfo.isTabletDevice() )
			BFSThirdPartyRegistry.initialize( "thirdparty.json", "android-tablet" );
		else
			BFSThirdPartyRegistry.initialize( "thirdparty.json", "android-phone" );

		//	check configuration for flurry analytics config
		String flurryApiKey = BFSThirdPartyRegistry.getInstance().query( "analytics.value", "flurry" );
		// Both null and empty keys leave the analytics provider unset.
		if( flurryApiKey != null && flurryApiKey.length() > 0 )
		{
			//	use the api key to track to flurry
			BFSAnalytics.setProvider( new BFSFlurryAnalyticsProvider(flurryApiKey) );
		}
	}
}
