package com.eltanix.android.analytics;

import android.content.Context;

/**
 * 
 * Events created while no provider is set are dropped when sent.
 * Events sent to a provider before its session has started are
 * cached by the provider and sent once the session starts.
 *
 */
public class BFSAnalytics {

	private static BFSAnalyticsProvider m_provider = null;
	
	/**
	 * The provider is captured when the event is created. Setting a provider later does not affect
	 * events that already exist.
	 */
	public static BFSAnalyticsEvent newEvent(String name) {
		BFSAnalyticsEvent event = new BFSAnalyticsEvent(name);
		event.setProvider(m_provider);
		
		return event;
	}
	
	public static void onSessionEnded(Context context) {
		if(m_provider != null) {
			m_provider.endSession(context);
		}
	}
	
	public static void onSessionStart(Context context) {
		if(m_provider != null) {
			m_provider.startSession(context);
		}
	}
	
	/**
	 * Null is accepted. Events created after that are dropped on send.
	 */
	public static void setProvider(BFSAnalyticsProvider provider) {
		m_provider = provider;
	}
}
