/*
 * Holds one named analytics event whose parameters build up through chained addParameter calls.
 * send passes the name and the parameters to the provider set at creation, or drops the event when
 * that provider is null.
 */
package com.eltanix.android.analytics;

import java.util.HashMap;

public class BFSAnalyticsEvent {

	private String 								m_name 					= "";
	private HashMap<String, String> 			m_params 				= null;
	private BFSAnalyticsProvider 				m_provider				= null;
	
	public BFSAnalyticsEvent(String name) {
		m_name = name;
	}
	
	public BFSAnalyticsEvent addParameter(String name, String value) {
		// The map stays null until the first parameter is added, so an event with no parameters is
		// sent with a null map.
		if(null == m_params) {
			m_params = new HashMap<String, String>();
		}
		
		m_params.put(name, value);
		
		return this;
	}
	
	public void send() {
		if(m_provider != null) {
			m_provider.sendEvent(m_name, m_params);
		}
	}
	
	protected void setProvider(BFSAnalyticsProvider provider) {
		m_provider = provider;
	}
	
	public void setParameter(String name, String value) {
		this.addParameter(name, value);
	}
}
