package com.eltanix.android.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Base class for analytics providers. Events sent while no session is open
 * are cached and sent once the session starts.
 *
 */
public abstract class BFSAnalyticsProvider {	

	private boolean m_sessionOpen = false;
	private ArrayList<Event> m_cachedEvents = null;
	
	///////////////////////////////////////////////////////
	//
	//	Abstractions to be implemented by subclasses
	//
	///////////////////////////////////////////////////////
	
	protected abstract void doEndSession(Context context);
	protected abstract void doSendEvent(String name, Map<String, String> params);
	protected abstract void doStartSession(Context context);

	///////////////////////////////////////////////////////
	//
	//	Public methods
	//
	///////////////////////////////////////////////////////
	
	public void endSession(Context context) {
		// The flag is cleared before doEndSession runs, so any event sent from inside it is cached
		// instead of sent.
		m_sessionOpen = false;
		this.doEndSession(context);
	}

	public void sendEvent(String name, Map<String, String> params) {
		if(!m_sessionOpen) {
			if(null == m_cachedEvents) {
				m_cachedEvents = new ArrayList<Event>();
			}
			
			m_cachedEvents.add(new Event(name, params));
		} else {
			this.doSendEvent(name, params);
		}
	}

	public void startSession(Context context) {
		// The subclass hook runs before the flag is set. Events sent from inside it are cached and
		// then flushed below.
		this.doStartSession(context);
		m_sessionOpen = true;
		
		if(m_cachedEvents != null) {
			// Cached events are sent in the order they were originally sent.
			for(Event event : m_cachedEvents) {
				this.doSendEvent(event.m_name, event.m_parameters);
			}
			
			m_cachedEvents.clear();
			m_cachedEvents = null;
		}
	}
	
	private class Event {
		
		public String m_name = null;
		public Map<String, String> m_parameters = null;
		
		/**
		 * The map is copied, so later changes to the caller's map do not alter the cached event.
		 */
		public Event(String name, Map<String, String> params) {
			m_name = name;
			// Events without parameters carry a null map
			m_parameters = params != null ? new HashMap< String, String >(params) : null;
		}
	}
	
}
