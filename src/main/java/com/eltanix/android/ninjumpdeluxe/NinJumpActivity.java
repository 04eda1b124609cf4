/*
 * Hosts the game's main activity: it shows a splash image, registers engine addons, and decides
 * when to show a startup interstitial ad and when to start or resume the engine. onCreate
 * registers audio, ad-buyout and ad addons, and onGameReady adds social and billing addons.
 * onStart and onStop attach and detach the activity as a listener on the interstitial addons. The
 * ad callbacks and onResume share the flags m_startedGame, m_startupAdShown and m_adWillShow.
 * Whichever path runs first calls startGame, which swaps the splash for the OpenGL view, and its
 * guard makes every later call do nothing.
 */
package com.eltanix.android.ninjumpdeluxe;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.eltanix.android.ads.BFSPlaceholderBannerAdActivityAddon;
import com.eltanix.android.ads.BFSPlaceholderInterstitialAdActivityAddon;
import com.eltanix.android.amazoniap.BFSAmazonIAPActivityAddon;
import com.eltanix.android.androidiab.BFSAndroidIABActivityAddon;
import com.eltanix.android.debug.BFSDebug;
import com.eltanix.android.email.BFSEmailActivityAddon;
import com.eltanix.android.engine.app.BFSActivityAddon;
import com.eltanix.android.engine.app.BFSEngineActivity;
import com.eltanix.android.engine.app.BFSEngineApplication;
import com.eltanix.android.engine.app.BFSRuntimeStore;
import com.eltanix.android.engine.app.addons.BFSAdBuyoutActivityAddon;
import com.eltanix.android.engine.app.addons.BFSInterstitialAdActivityAddon;
import com.eltanix.android.engine.bridge.BFSThirdPartyRegistry;
import com.eltanix.android.engine.platform.BFSDeviceInfo;
import com.eltanix.android.facebook.BFSFacebookAddon;
import com.eltanix.android.fmod.BFSFMODAddon;
import com.eltanix.android.papaya.BFSPapayaAddon;
import com.eltanix.android.twitter.BFSTwitterAddon;
import com.google.ads.R;

import java.util.HashMap;

/**
 *	NinJumpActivity
 *
 *	The main activity for NinJump
 */
public class NinJumpActivity
	extends
		BFSEngineActivity
	implements
		BFSInterstitialAdActivityAddon.ActivityListener
{
	/**
	 * The app's run count must reach at least this value before showStartupInterstitialAd requests
	 * an ad.
	 */
	private static final long STARTUP_INTERSTITIAL_RUN_COUNT	= 3;
	/**
	 * 5 * 60 * 1000 = 300000 ms; a background period at least this long, not caused by an ad,
	 * triggers an interstitial on resume.
	 */
	private static final long STARTUP_INTERSTITIAL_PAUSE_INTERVAL	= 5 * 60 * 1000; // in milliseconds

	/**
	 * Set by adWillShow and consumed by the next onResume, so a pause caused by an ad does not
	 * trigger another interstitial.
	 */
	private boolean m_adWillShow		= false;
	private RelativeLayout m_layout		= null;
	/**
	 * Wall-clock time of the last onPause, compared against STARTUP_INTERSTITIAL_PAUSE_INTERVAL in
	 * onResume.
	 */
	private long m_pauseTime			= 0;
	/**
	 * Non-null only until startGame removes it from m_layout.
	 */
	private ImageView m_splashImage		= null;
	/**
	 * Guards startGame so the engine view is added once, even if both the delayed start and an ad
	 * callback fire.
	 */
	private boolean m_startedGame		= false;
	/**
	 * Ensures the startup ad is attempted at most once per activity instance; later resumes before
	 * the game starts go straight to startGame.
	 */
	private boolean m_startupAdShown	= false;


	@Override
	public void adDidShow(
		String adTag )
	{
		BFSDebug.i( NinJumpApplication.LOG_TAG, "NinJumpActivity.adDidShow()" );
	}

	@Override
	public void adWillNotShow(
		String adTag )
	{
		// Called when a requested ad won't appear, so the activity must carry on itself: it starts
		// the game if it never started, otherwise it resumes the engine that onPause paused.
		BFSDebug.i( NinJumpApplication.LOG_TAG, "NinJumpActivity.adWillNotShow()" );

		if( m_startedGame == false )
			startGame();
		else
			resumeEngine();
	}

	@Override
	public void adWillShow(
		String adTag )
	{
		BFSDebug.i( NinJumpApplication.LOG_TAG, "NinJumpActivity.adWillShow()" );
		// A showing ad is expected to pause this activity; the flag tells the following onResume
		// that the ad, not the user, caused the pause.
		m_adWillShow = true;
	}

	public boolean areAdsDisabled() {
		// Looks the addon up by name at call time and reports ads as enabled (false) when no
		// buyout addon is registered.
		BFSAdBuyoutActivityAddon buyoutAddon = (BFSAdBuyoutActivityAddon)getAddonByName( "BFSAdBuyoutActivityAddon" );
		return ( buyoutAddon != null ) ? buyoutAddon.areAdsDisabled() : false;
	}

	@Override
	protected void buildUserInterface() {
		super.buildUserInterface();

		//	Setup the primary layout
		m_layout = new RelativeLayout( this );
		// Black backs the splash and any area the game view doesn't cover.
		m_layout.setBackgroundColor( Color.BLACK );

		//	Create the splash-screen image view
		//	It is removed once the game starts
		m_splashImage = new ImageView( this );
		// FIT_XY stretches the image to fill the whole screen regardless of its aspect ratio.
		m_splashImage.setImageResource( R.drawable.admob_320_50_test );
		m_splashImage.setScaleType( ImageView.ScaleType.FIT_XY );

		//	Layout for the splash view
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.FILL_PARENT,
		                                                                            RelativeLayout.LayoutParams.FILL_PARENT );
		// The splash starts as the only child; startGame later inserts the game view at index 0
		// after removing the splash.
		m_layout.addView( m_splashImage, layoutParams );


		//	Make the layout our main content view
		setContentView( m_layout );
	}

	@Override
	public void onActivityResult(
		int requestCode,
		int resultCode,
		Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	protected void onCreate(
		Bundle savedInstanceState )
	{
		BFSDebug.i( NinJumpApplication.LOG_TAG, "NinJumpActivity.onCreate()" );
		// The state flags are reset after the base onCreate so a recreated activity goes through
		// the startup-ad path again.
		super.onCreate( savedInstanceState );

		m_startedGame = false;
		m_startupAdShown = false;
		m_adWillShow = false;
		m_pauseTime = 0;

		//	FMOD Addon setup
		BFSFMODAddon fmod = new BFSFMODAddon( this );
		registerAddon( fmod );
		
		//	AdBuyout
		BFSAdBuyoutActivityAddon adBuyout = new BFSAdBuyoutActivityAddon( this );
		// The buyout addon is registered first because its answer decides whether the ad addons
		// below are registered at all.
		registerAddon( adBuyout );

		//	Ads, unless they were bought out
		if( adBuyout.areAdsDisabled() == false )
		{
			// With no interstitial addon registered, getFirstAddonWithType finds nothing and
			// showStartupInterstitialAd returns false.
			registerAddon( new BFSPlaceholderBannerAdActivityAddon( this ) );
			registerAddon( new BFSPlaceholderInterstitialAdActivityAddon( this ) );
		}
	}

	@Override
	protected void onDestroy()
	{
		BFSDebug.i( NinJumpApplication.LOG_TAG, "NinJumpActivity.onDestroy()" );
		super.onDestroy();
	}
	
	@Override
	public void onGameReady()
	{
		super.onGameReady();

		NinJumpApplication app = (NinJumpApplication)BFSRuntimeStore.getMainApplicationInstance();

		// Each addon is registered only if no addon with its name exists yet, so repeated
		// onGameReady calls don't register duplicates.
		if( null == getAddonByName( BFSEmailActivityAddon.NAME ) )
		{
			BFSEmailActivityAddon emailAddon = new BFSEmailActivityAddon( this );
			registerAddon( emailAddon );
		}

		if( null == getAddonByName( BFSFacebookAddon.NAME ) ) {
			// App ids and keys for each social addon come from the third-party registry that
			// NinJumpApplication initializes.
			String appId = BFSThirdPartyRegistry.getInstance().query( "social.value", "facebook" );
			registerAddon( new BFSFacebookAddon( this, appId ) );
		}

		if( null == getAddonByName( BFSTwitterAddon.NAME ) ) {
			String oauthKey = BFSThirdPartyRegistry.getInstance().query( "social.value", "twitter" );
			String oauthSecret = BFSThirdPartyRegistry.getInstance().query( "social.value", "twitter", "consumer_secret" );
			BFSTwitterAddon twitter = new BFSTwitterAddon( this, oauthKey, oauthSecret );
			registerAddon( twitter );
		}

		if( null == getAddonByName( BFSPapayaAddon.NAME ) ) {
			String papayaId = BFSThirdPartyRegistry.getInstance().query( "social.value", "papaya" );
			BFSPapayaAddon papaya = new BFSPapayaAddon( this, papayaId, true );
			papaya.setLeaderboardIds( BFSThirdPartyRegistry.getInstance().queryAll( "leaderboards.value", "standard" ) );
			registerAddon( papaya );
		}

		//	Setup the IAB addons
		if( app.checkBuildConfigurationParameter( "target-storefront", "amazon" ) ) {
			if( null == getAddonByName( BFSAmazonIAPActivityAddon.NAME ) )
			{
				String productIdDomains[] = BFSThirdPartyRegistry.getInstance().queryAll( "products.value", "standard" );
				
				BFSAmazonIAPActivityAddon billing = new BFSAmazonIAPActivityAddon( this, BFSRuntimeStore.getMainApplicationInstance().getClass().getPackage().getName() );
				billing.registerProductIds( productIdDomains );
				registerAddon( billing );
			}
		} else {
			if( null == getAddonByName( BFSAndroidIABActivityAddon.NAME ) )
			{
				// Without a public key the method returns here; no store billing addon is
				// registered, and nothing after this block runs.
				String iabPublicKey = BFSThirdPartyRegistry.getInstance().query( "platform.value", "iab_public_key" );
				if( iabPublicKey == null || iabPublicKey.length() <= 0 ) {
					return;
				}

				//	Pull all of our product id domains
				String productIdDomains[] =
					BFSThirdPartyRegistry.getInstance().queryAll( "products.value", "standard" );

				// Maps each product id to its price string, for example the name key of one
				// product resolves to its product id and price, giving one entry per key; keys
				// sharing a product id overwrite earlier entries.
				HashMap<String, String> prices = new HashMap<String, String>();
				String productPriceKeys[] = BFSThirdPartyRegistry.getInstance().queryAll( "products.name", "standard" );
				for( String key : productPriceKeys ) {
					String priceProductId = BFSThirdPartyRegistry.getInstance().query( "products.value", "standard", key );
					String priceValue = BFSThirdPartyRegistry.getInstance().query( "product_prices.value", "standard", key );

					prices.put( priceProductId, priceValue );
				}

				BFSAndroidIABActivityAddon billing = new BFSAndroidIABActivityAddon( this, BFSRuntimeStore.getMainApplicationInstance().getClass().getPackage().getName(), iabPublicKey, NinJumpBillingService.class );
				billing.registerProductIds( productIdDomains );
				billing.registerProductPrices( prices );
				registerAddon( billing );
			}
		}
		
	}

	@Override
	protected void onPause()
	{
		BFSDebug.i( NinJumpApplication.LOG_TAG, "NinJumpActivity.onPause()" );
		super.onPause();

		// The engine is paused even before the game starts; m_pauseTime is then compared on the
		// next resume.
		pauseEngine();
		m_pauseTime = System.currentTimeMillis();
	}

	@Override
	protected void onResume()
	{
		BFSDebug.i( NinJumpApplication.LOG_TAG, "NinJumpActivity.onResume()" );
		super.onResume();

		//	Remember whether an ad caused the pause
		boolean adWillShow = m_adWillShow;
		// The flag is cleared immediately so only the resume right after an ad sees it as true.
		m_adWillShow = false;

		//	Should we be starting the game?  Or has the OpenGL engine already been running?
		if( m_startedGame == false )
		{
			//	The game hasn't run yet.  We need to show the startup interstitial or start the game
			if( m_startupAdShown == false )
			{
				// When no ad was requested, the game starts after 4000 ms on the main handler so
				// the splash stays visible. When an ad was requested, startGame comes from
				// adWillNotShow or from the next onResume.
				if( showStartupInterstitialAd() == false )
				{
					//	If we could not show the interstitial ad then we should start the game
					//	...but with an extra added four second delay to make sure the splash screen gets some time.
					BFSRuntimeStore.getMainHandlerInstance().postDelayed( new Runnable() {
						@Override
						public void run() {
							startGame();
						}
					}, 4000L );
				}

				// Set whether or not the ad was requested, so the startup ad is tried only once.
				m_startupAdShown = true;
			}
			else
			{
				//	If we've already shown the startup ad then we can start the game immediately
				startGame();
			}
		}
		else
		{
			boolean interstitialDisplayed = false;

			//	If the ad was not what caused us to resume and the pause interval has been exceeded
			//	then we should show an interstitial
			if( adWillShow == false )
			{
				// Math.abs keeps a clock moved backwards from producing a negative gap. For
				// example, a pause at 1000000 ms and a resume at 1360000 ms gives 360000, which is
				// at least 300000, so an interstitial is requested.
				if( (Math.abs( System.currentTimeMillis() - m_pauseTime ) >= STARTUP_INTERSTITIAL_PAUSE_INTERVAL) ) {
					interstitialDisplayed = showStartupInterstitialAd();
				}
			}

			//	We didn't display any interstitial so just resume the engine
			if( interstitialDisplayed == false )
				resumeEngine();
		}
	}

	@Override
	public void onStart()
	{
		BFSDebug.i( NinJumpApplication.LOG_TAG, "NinJumpActivity.onStart()" );
		super.onStart();

		//	Listen for when ads are shown/hidden
		BFSActivityAddon[] interstitialAddons = this.getAddonsWithType( BFSActivityAddon.AddonType.InterstitialAds );
		if( interstitialAddons == null )
			return;

		for( BFSActivityAddon addon : interstitialAddons )
		{
			( (BFSInterstitialAdActivityAddon)addon ).addActivityListener( this );
		}
	}

	@Override
	public void onStop()
	{
		BFSDebug.i( NinJumpApplication.LOG_TAG, "NinJumpActivity.onStop()" );
		super.onStop();

		//	Stop listening for interstitials being shown
		BFSActivityAddon[] interstitialAddons = this.getAddonsWithType( BFSActivityAddon.AddonType.InterstitialAds );
		if( interstitialAddons == null )
			return;

		for( BFSActivityAddon addon : interstitialAddons )
		{
			( (BFSInterstitialAdActivityAddon)addon ).removeActivityListener( this );
		}
	}

	/**
	 *	Displays the startup interstitial.
	 *	The ad is only requested when ads are not bought out, the device is connected to a network
	 *	and the app has been run at least STARTUP_INTERSTITIAL_RUN_COUNT times.
	 *
	 *	@return true if the ad was requested
	 */
	private boolean showStartupInterstitialAd()
	{
		//	Handle ad-buyout
		if( areAdsDisabled() ) {
			// Each failed check returns false so the caller starts or resumes the game itself
			// instead of waiting for ad callbacks.
			return false;
		}

		//	Interstitials need a network connection
		if( !BFSDeviceInfo.isConnectedToNetwork() )
			return false;

		//	Determine on the run count if we can show the interstitial
		if( ( (BFSEngineApplication)BFSRuntimeStore.getMainApplicationInstance() ).getRunCount() < STARTUP_INTERSTITIAL_RUN_COUNT )
			return false;

		//	Display the ad
		BFSInterstitialAdActivityAddon adAddon = (BFSInterstitialAdActivityAddon)getFirstAddonWithType( BFSActivityAddon.AddonType.InterstitialAds );
		if( adAddon == null )
			return false;

		//	Trust the configuration system to do the frequency management and delays for us
		adAddon.showAdWithTag( "startup_interstitial" );
		// True means only that the ad was requested; the game continues once the ad callbacks or a
		// resume arrive.
		return true;
	}

	private void startGame()
	{
		if( m_startedGame == false )
		{
			BFSDebug.i( NinJumpApplication.LOG_TAG, "NinJumpActivity.startingGame()" );
			m_startedGame = true;

			//	Remove the splash screen, we won't be needing it anymore
			if( m_splashImage != null )
			{
				// The splash is removed and the field cleared before the engine view is added, and
				// the null check keeps a second call from touching the layout.
				m_layout.removeView( m_splashImage );
				m_splashImage = null;
			}

			// prepareEngine runs before getOpenGLView is fetched and added, and only within this
			// one-time guarded block.
			prepareEngine();

			//	Layout for the game view
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.FILL_PARENT,
			                                                                            RelativeLayout.LayoutParams.FILL_PARENT );

			//	Insert the game view as the first child of the layout
			m_layout.addView( this.getOpenGLView(), 0, layoutParams );
		}
	}

	@Override
	protected boolean useDepthBuffer() {
		// Asks the base engine for a depth buffer and OpenGL ES 1.x rather than 2.0 when it sets
		// up its view.
		return true;
	}

	@Override
	protected boolean useOpenGLESv2() {
		return false;
	}
	
}
