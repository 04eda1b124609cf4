/*
 * Sends analytics session starts, session ends and events to Flurry, using the API key given at
 * construction.
 */
package com.eltanix.android.flurry;

import android.content.Context;

import com.eltanix.android.analytics.BFSAnalyticsProvider;
import com.flurry.android.FlurryAgent;

import java.util.Map;

public final class BFSFlurryAnalyticsProvider extends BFSAnalyticsProvider
{
	private String m_apiKey = "";
	

	public BFSFlurryAnalyticsProvider(String apiKey)
	{
		m_apiKey = apiKey;
	}

// BFSAnalyticsProvider Implementation	
	@Override
	public void doStartSession(Context context)
	{		
		// The key set in the constructor is passed on every session start.
		FlurryAgent.onStartSession(context, m_apiKey);
	}
	
	@Override
	public void doEndSession(Context context)
	{
		FlurryAgent.onEndSession(context);
	}	
	
	@Override
	public void doSendEvent(String eventId, Map<String, String> params)
	{
		// A null map sends the event without parameters rather than passing null on.
		if(params == null)
			FlurryAgent.onEvent(eventId);
		else
			FlurryAgent.onEvent(eventId, params);
	}

}
