/*
 * Stand-in for an ad network's banner SDK: instead of fetching and showing a network's banner, it
 * shows a plain placeholder bar with the word "Ad" over the game for each tag.
 */
package com.eltanix.android.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.eltanix.android.debug.BFSDebug;
import com.eltanix.android.engine.app.addons.BFSBannerAdActivityAddon;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Banner ad addon that shows one placeholder banner per tag at the bottom of the activity's window.
 */
public class BFSPlaceholderBannerAdActivityAddon extends BFSBannerAdActivityAddon
{
	/**
	 * Name the addon is registered under.
	 */
	public static final String NAME = "BFSPlaceholderBannerAdActivityAddon";
	
	private static final int BANNER_HEIGHT_DP = 50;
	
	private HashMap<String, TextView> m_banners = new HashMap<String, TextView>();
	
	/**
	 * @param activity The activity the banners are shown over.
	 */
	public BFSPlaceholderBannerAdActivityAddon(Activity activity)
	{
		super(activity);
	}
	
	/**
	 * Puts the placeholder banner for the tag over the game, or shows it again if it is hidden.
	 */
	@Override
	public void showAdWithTag(String tag)
	{
		TextView banner = m_banners.get(tag);
		if (banner == null)
		{
			BFSDebug.i("jengine", "BFSPlaceholderBannerAdActivityAddon.showAdWithTag(): " + tag);
			banner = new TextView(m_activity);
			banner.setText("Ad");
			banner.setTextColor(Color.WHITE);
			banner.setBackgroundColor(Color.DKGRAY);
			banner.setGravity(Gravity.CENTER);
			
			int height = (int)(BANNER_HEIGHT_DP * m_activity.getResources().getDisplayMetrics().density);
			m_activity.addContentView(banner, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height, Gravity.BOTTOM));
			m_banners.put(tag, banner);
		}
		banner.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Removes the banner for the tag, if one is shown.
	 */
	@Override
	public void hideAdWithTag(String tag)
	{
		TextView banner = m_banners.remove(tag);
		if (banner != null)
		{
			((ViewGroup)banner.getParent()).removeView(banner);
		}
	}
	
	/**
	 * Hides the banner for the tag without removing it.
	 */
	@Override
	public void pauseAdWithTag(String tag)
	{
		TextView banner = m_banners.get(tag);
		if (banner != null)
		{
			banner.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Shows the banner for the tag again after pauseAdWithTag.
	 */
	@Override
	public void resumeAdWithTag(String tag)
	{
		TextView banner = m_banners.get(tag);
		if (banner != null)
		{
			banner.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Removes every banner, whatever its tag.
	 */
	@Override
	public void hideBannerAds()
	{
		for (String tag : new ArrayList<String>(m_banners.keySet()))
		{
			hideAdWithTag(tag);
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
	 * Removes the banners, so none stays once the addon is unregistered (as on an ad buyout).
	 */
	@Override
	public void onDestroy()
	{
		hideBannerAds();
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
