/*
 * Abstract base for addons that show banner ads; it fixes the addon type as BannerAds and leaves
 * each subclass to show, hide, pause and resume individual banners by tag.
 */
package com.eltanix.android.engine.app.addons;

import android.app.Activity;

import com.eltanix.android.engine.app.BFSActivityAddon;

/**
 * Base of the banner ad addons. Each banner is known by the tag the game shows it with.
 */
public abstract class BFSBannerAdActivityAddon extends BFSActivityAddon {
	
	public BFSBannerAdActivityAddon(Activity a) {
		super(a);
	}

	@Override
	public AddonType getType() {
		return AddonType.BannerAds;
	}
	
	public abstract void showAdWithTag(String tag);
	public abstract void hideAdWithTag(String tag);
	public abstract void pauseAdWithTag(String tag);
	public abstract void resumeAdWithTag(String tag);
	
	/**
	 * Removes every banner, whatever its tag.
	 */
	public abstract void hideBannerAds();
}
