/*
 * Base class for interstitial ad add-ons. Subclasses implement registering, precaching and showing
 * ads by tag, and call the protected fire methods to tell registered ActivityListeners that an ad
 * will show, did show or will not show. The listener set is copy-on-write: the fire methods
 * iterate a snapshot without locking, while add and remove synchronize on the instance and replace
 * the set.
 */
package com.eltanix.android.engine.app.addons;

import android.app.Activity;

import com.eltanix.android.engine.app.BFSActivityAddon;

import java.util.HashSet;

public abstract class BFSInterstitialAdActivityAddon extends BFSActivityAddon {
	public enum InterstitialType {
		StartupInterstitial,
		GameplayInterstitial
	}
	
	public interface ActivityListener {
		public abstract void adDidShow(String tag);
		public abstract void adWillShow(String tag);
		public abstract void adWillNotShow(String tag);
	}
	
	/**
	 * Copy-on-write: add and remove build a new set instead of changing the current one, and it is
	 * null when no listener is registered. A new set is published only once it is complete, and
	 * add and remove are synchronized so that neither loses the other's change.
	 */
	private volatile HashSet<ActivityListener> m_listeners = null;

	public abstract boolean isAdRegisteredWithTag(String tag);
	public abstract boolean isPrecachingEnabled();
	
	public BFSInterstitialAdActivityAddon(Activity a) {
		super(a);
	}

	@Override
	public AddonType getType() {
		return AddonType.InterstitialAds;
	}

	public abstract void registerAd(String url, String tag, InterstitialType type);
	
	public abstract boolean showAdWithTag(String tag);
	public abstract boolean isAdWithTagPrecached(String tag);
	public abstract void prepareAdWithTag(String tag);
	
	/**
	 * The first listener creates the set. Duplicates are ignored, so a listener added twice is
	 * notified only once.
	 */
	public synchronized void addActivityListener(ActivityListener listener) {
		if(m_listeners == null) {
			HashSet<ActivityListener> listeners = new HashSet<ActivityListener>();
			listeners.add(listener);
			m_listeners = listeners;
		}
		else if(!m_listeners.contains(listener)) {
			HashSet<ActivityListener> listeners = new HashSet<ActivityListener>(m_listeners);
			listeners.add(listener);
			m_listeners = listeners;
		}
	}

	/**
	 * Removing the last listener resets the field to null instead of leaving an empty set. Unknown
	 * listeners are ignored.
	 */
	public synchronized void removeActivityListener(ActivityListener listener) {
		if(m_listeners != null) {
			if(m_listeners.contains(listener)) {
				if(m_listeners.size() == 1) {
					m_listeners = null;
				}
				else {
					HashSet<ActivityListener> listeners = new HashSet<ActivityListener>(m_listeners);
					listeners.remove(listener);
					m_listeners = listeners;
				}
			}
		}
	}
	
	protected void fireAdDidShow(String tag) {
		// The volatile field is read once into a local, so each loop goes through a single set
		// even if add or remove replaces it mid-loop. A listener added during a fire is notified
		// from the next fire onward.
		HashSet<ActivityListener> listeners = m_listeners;
		if(listeners != null) {
			for(ActivityListener l : listeners) {
				l.adDidShow(tag);
			}
		}
	}
	
	protected void fireAdWillShow(String tag) {
		HashSet<ActivityListener> listeners = m_listeners;
		if(listeners != null) {
			for(ActivityListener l : listeners) {
				l.adWillShow(tag);
			}
		}
	}
	
	protected void fireAdWillNotShow(String tag) {
		HashSet<ActivityListener> listeners = m_listeners;
		if(listeners != null) {
			for(ActivityListener l : listeners) {
				l.adWillNotShow(tag);
			}
		}
	}
}
