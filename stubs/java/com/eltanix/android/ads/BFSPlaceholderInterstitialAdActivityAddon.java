/*
 * Stand-in for an ad network's interstitial SDK: instead of fetching and showing a network's ad,
 * it opens a plain full-screen placeholder ad (BFSPlaceholderInterstitialActivity) that the user
 * closes. Nothing is fetched, so every tag counts as precached.
 */
package com.eltanix.android.ads;

import android.app.Activity;
import android.content.Intent;

import com.eltanix.android.debug.BFSDebug;
import com.eltanix.android.engine.app.addons.BFSInterstitialAdActivityAddon;

import java.util.HashMap;

/**
 * Interstitial ad addon: showAdWithTag fires adWillShow, opens the placeholder ad over the activity
 * and fires adDidShow once the user has closed it.
 */
public class BFSPlaceholderInterstitialAdActivityAddon extends BFSInterstitialAdActivityAddon
{
	/**
	 * Name the addon is registered under.
	 */
	public static final String NAME = "BFSPlaceholderInterstitialAdActivityAddon";
	
	/**
	 * Request code the placeholder ad is started with.
	 */
	public static final int REQUEST_CODE = 0x4144;
	
	private HashMap<String, InterstitialType> m_ads = new HashMap<String, InterstitialType>();
	
	/**
	 * @param activity The activity the ads are shown over.
	 */
	public BFSPlaceholderInterstitialAdActivityAddon(Activity activity)
	{
		super(activity);
	}
	
	/**
	 * @return true if registerAd was called for the tag.
	 */
	@Override
	public boolean isAdRegisteredWithTag(String tag)
	{
		return m_ads.containsKey(tag);
	}
	
	/**
	 * @return true: the placeholder needs no fetching, so every tag is ready.
	 */
	@Override
	public boolean isPrecachingEnabled()
	{
		return true;
	}
	
	/**
	 * Remembers the tag and its type; the url is not fetched.
	 */
	@Override
	public void registerAd(String url, String tag, InterstitialType type)
	{
		m_ads.put(tag, type);
	}
	
	/**
	 * Fires adWillShow and opens the placeholder ad; adDidShow follows when the user closes it.
	 *
	 * @return true, the ad is always shown.
	 */
	@Override
	public boolean showAdWithTag(String tag)
	{
		BFSDebug.i("jengine", "BFSPlaceholderInterstitialAdActivityAddon.showAdWithTag(): " + tag);
		fireAdWillShow(tag);
		
		Intent intent = new Intent(m_activity, BFSPlaceholderInterstitialActivity.class);
		intent.putExtra(BFSPlaceholderInterstitialActivity.EXTRA_TAG, tag);
		m_activity.startActivityForResult(intent, REQUEST_CODE);
		return true;
	}
	
	/**
	 * @return true for every tag.
	 */
	@Override
	public boolean isAdWithTagPrecached(String tag)
	{
		return true;
	}
	
	/**
	 * Nothing to fetch for the placeholder.
	 */
	@Override
	public void prepareAdWithTag(String tag)
	{
	}
	
	/**
	 * Fires adDidShow with the tag when the placeholder ad has been closed.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CODE && data != null)
		{
			fireAdDidShow(data.getStringExtra(BFSPlaceholderInterstitialActivity.EXTRA_TAG));
		}
	}
	
	/**
	 * @return the name the addon is registered under.
	 */
	@Override
	public String getName()
	{
		return NAME;
	}
	
	/**
	 * Nothing to set up.
	 */
	@Override
	public void onCreate()
	{
	}
	
	/**
	 * Nothing to release.
	 */
	@Override
	public void onDestroy()
	{
	}
	
	/**
	 * Nothing to do.
	 */
	@Override
	public void onPause()
	{
	}
	
	/**
	 * Nothing to do.
	 */
	@Override
	public void onResume()
	{
	}
	
	/**
	 * Nothing to do.
	 */
	@Override
	public void onStart()
	{
	}
	
	/**
	 * Nothing to do.
	 */
	@Override
	public void onStop()
	{
	}
}
