/*
 * Analytics provider that writes each event as one info line to the Android log under a
 * configurable tag, and does nothing when a session starts or ends.
 */
package com.eltanix.android.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class BFSLogCatAnalyticsProvider extends BFSAnalyticsProvider {

	private String 	m_logTag = "analytics";
	
	public BFSLogCatAnalyticsProvider() {
		
	}
	
	public BFSLogCatAnalyticsProvider(String logTag) {
		m_logTag = logTag;
	}
	
	@Override
	public void doEndSession(Context context) {

	}

	@Override
	public void doSendEvent(String name, Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		sb.append(name);
		
		// An event with a null parameter map logs only its name.
		if(params != null) {
			sb.append(' ');
			sb.append('{');
			
			// The counter puts a comma before every pair except the first, so {a=1,b=2} logs as
			// "name {(a,1),(b,2)}", with pairs in the map's key order.
			int i = 0;
			for(String key : params.keySet()) {
				if(i > 0) {
					sb.append(',');
				}
				
				sb.append('(')
				  .append(key)
				  .append(',')
				  .append(params.get(key))
				  .append(')');
				
				i++;
			}
			
			sb.append('}');
		}
		
		Log.i(m_logTag, sb.toString());
	}

	@Override
	public void doStartSession(Context context) {

	}
}
