/*
 * Engine addon that owns the app's single Twitter client and OAuth request token, and opens
 * BFSTweetActivity to post. getTwitter lazily builds the client with the consumer key and secret
 * and restores any saved session. getRequestToken lazily fetches a request token with that client,
 * so getTwitter has to run first. Both values are cached for the addon's lifetime, and
 * BFSTweetActivity reads them after looking the addon up by NAME. The lifecycle and key callbacks
 * do nothing.
 */
package com.eltanix.android.twitter;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.eltanix.android.debug.BFSDebug;
import com.eltanix.android.engine.app.BFSActivityAddon;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.RequestToken;

public class BFSTwitterAddon extends BFSActivityAddon 
{
	/**
	 * Key under which BFSTweetActivity looks this addon up in the main activity.
	 */
	public static final String NAME = "BFSTwitterAddon";

	private Twitter m_twitterInstance = null;
	private RequestToken m_requestToken = null;
	private String m_consumerKey = "";
	private String m_consumerSecret = "";
	
	////////////////////////////////////////////////////////////////////////////
	public BFSTwitterAddon(Activity activity,
						   String consumerKey,
						   String consumerSecret)
	{
		super(activity);
		m_consumerKey = consumerKey;
		m_consumerSecret = consumerSecret;
	}

	////////////////////////////////////////////////////////////////////////////
	@Override
	public String getName()
	{
		return NAME;
	}

	////////////////////////////////////////////////////////////////////////////
	protected RequestToken getRequestToken()
	{
		// Fetched once and then cached; a failed fetch is logged, leaves the field null and is
		// tried again on the next call.
		if (m_requestToken == null)
		{
			try
			{
				// Needs the client from getTwitter; if the client doesn't exist yet, the call
				// throws, the error is logged, and null is returned.
				m_requestToken = m_twitterInstance.getOAuthRequestToken();
			} catch(Exception e)
			{
				BFSDebug.e("bfs_twitter", "BFSTwitterAddon.getRequestToken()", e);
			}
		}
		return m_requestToken;
	}
	
	////////////////////////////////////////////////////////////////////////////
	protected Twitter getTwitter()
	{
		if (m_twitterInstance == null)
		{
			m_twitterInstance = new TwitterFactory().getInstance();
			m_twitterInstance.setOAuthConsumer(m_consumerKey, m_consumerSecret);
			// Applies a stored access token, if there is one, so an earlier sign-in is reused
			// without the WebView flow.
			BFSTwitterSession.restore(m_activity, m_twitterInstance);
		}
		return m_twitterInstance;
	}
	
	////////////////////////////////////////////////////////////////////////////
	public AddonType getType()
	{
		return AddonType.Other;
	}
	
	////////////////////////////////////////////////////////////////////////////
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}
	
	////////////////////////////////////////////////////////////////////////////
	@Override
	public void onCreate()
	{
	}
	
	////////////////////////////////////////////////////////////////////////////
	@Override
	public void onDestroy()
	{
	}
	
	////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg)
	{
		return false;
	}
	
	////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg)
	{
		return false;
	}
	
	////////////////////////////////////////////////////////////////////////////
	@Override
	public void onPause()
	{
	}
	
	////////////////////////////////////////////////////////////////////////////
	@Override
	public void onResume()
	{
	}
	
	////////////////////////////////////////////////////////////////////////////
	@Override
	public void onStart()
	{
	}
	
	////////////////////////////////////////////////////////////////////////////
	@Override
	public void onStop()
	{
	}
	
	////////////////////////////////////////////////////////////////////////////
	public void tweet(String message)
	{
		Intent intent = new Intent(m_activity, BFSTweetActivity.class);
		// BFSTweetActivity reads this extra to prefill its text field.
		intent.putExtra(BFSTweetActivity.EXTRA_TWEET_TEXT, message);
		m_activity.startActivity(intent);
	}
}
