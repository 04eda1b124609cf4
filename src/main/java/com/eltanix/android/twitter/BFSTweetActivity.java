/*
 * Signs the user in to Twitter if needed and then posts a tweet, using the Twitter instance owned
 * by BFSTwitterAddon. Without a saved session, it loads the OAuth authorisation page in a WebView.
 * After each page load, injected JavaScript looks for a PIN element and passes its text back
 * through a JavaScript prompt, which onJsPrompt intercepts. A digit-only PIN is exchanged for an
 * access token on a background thread, the session is saved, and the tweet sheet is shown. Network
 * calls run on worker threads, and their UI changes are posted to the main handler.
 */
package com.eltanix.android.twitter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eltanix.android.debug.BFSDebug;
import com.eltanix.android.engine.app.BFSEngineActivity;
import com.eltanix.android.engine.app.BFSRuntimeStore;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class BFSTweetActivity extends Activity
{
	/**
	 * Intent extra carrying the text to prefill; BFSTwitterAddon.tweet sets it.
	 */
	public static final String EXTRA_TWEET_TEXT = "__bfs_tweet_activity_tweet_text";
	/**
	 * This is the addon's cached instance, so a token obtained here also stays set on the addon.
	 */
	private Twitter m_twitterInstance = null;
	private String m_tweetText = null;

	////////////////////////////////////////////////////////////////////////////
	private class Client extends WebViewClient
	{
		public Client()
		{
		}
		
		@Override
		public void onLoadResource(WebView webview, String url)
		{
			// The spinner shows while page resources load and is hidden again in onPageFinished.
			setActivitySpinnerEnabled(true);
		}
		
		@Override
		public void onPageFinished(WebView webview, String url)
		{
			setActivitySpinnerEnabled(false);
			// Runs after every page load and does nothing on pages without an oauth_pin element;
			// otherwise it prompts with the message 'bfstweet' and the PIN as default value, which
			// onJsPrompt in showAuthUI catches.
			String pinScript = "javascript:(function() { var element = document.getElementById('oauth_pin'); if (element) { prompt('bfstweet', element.getElementsByTagName('code')[0].innerHTML); } })()";
			webview.loadUrl(pinScript);
		}
	}

	////////////////////////////////////////////////////////////////////////////
	private class JavascriptInterface
	{
		public JavascriptInterface()
		{
		}
		
		public void checkForPIN(final String pin)
		{
			// Rejects null, empty and non-digit values: "0123456" goes on to authentication, while
			// "12a4" returns at the 'a' without doing anything.
			if (    pin != null
				 && pin.length() != 0)
			{
				for (int i=0,j=pin.length(); i<j; ++i)
				{
					if (!Character.isDigit(pin.charAt(i)))
					{
						return;
					}
				}
				
				// Reached from the WebView prompt callback on the UI thread; authentication makes a
				// network call, so it runs on its own thread and queues its UI changes onto the
				// main handler.
				new Thread(new Runnable()
				{
					public void run()
					{
						authenticate(pin);
					}
				}).start();
			}
		}
	}
	
	////////////////////////////////////////////////////////////////////////////
	private void authenticate(String pin)
	{
		try
		{
			BFSEngineActivity activity = (BFSEngineActivity)BFSRuntimeStore.getMainActivityInstance();
			BFSTwitterAddon addon = (BFSTwitterAddon)activity.getAddonByName(BFSTwitterAddon.NAME);
			if (addon != null)
			{
				RequestToken requestToken = addon.getRequestToken();
				if (requestToken != null)
				{
					// Exchanges the cached request token together with the PIN; a failed exchange
					// throws TwitterException, which is handled below.
					AccessToken accessToken = m_twitterInstance.getOAuthAccessToken(requestToken, pin);
					if (accessToken != null)
					{
						BFSTwitterSession.save(this, m_twitterInstance);
					}
					// The tweet sheet is shown whenever a request token existed, even if no access
					// token came back.
					BFSRuntimeStore.getMainHandlerInstance().post(new Runnable()
					{
						public void run()
						{
							showTweetUI();
						}
					});
				}
			}
		} catch(TwitterException e)
		{
			BFSDebug.e("bfs_twitter", "BFSTweetActivity.authenticate()", e);
			BFSRuntimeStore.getMainHandlerInstance().post(new Runnable()
			{
				public void run()
				{
					Toast.makeText(BFSTweetActivity.this, "Unable to authenticate.", Toast.LENGTH_SHORT).show();
					// Authentication failure closes the screen instead of leaving the WebView
					// open.
					finish();
				}
			});
		}
	}

	////////////////////////////////////////////////////////////////////////////
	public void doTweet(View view)
	{
		TextView textView = (TextView)findViewById(R.id.twitter_text);
		final String text = textView.getText().toString();
		// Checked before any thread starts: for example, a 141-character text gets a toast and
		// nothing is sent.
		if (text == null || text.length() == 0)
		{
			Toast.makeText(this, "Unable to post empty tweet.", Toast.LENGTH_SHORT).show();
			return;
		}
		else if (text.length() > 140)
		{
			Toast.makeText(this, "Tweet cannot exceed 140 characters.", Toast.LENGTH_SHORT).show();
			return;
		}

		// The spinner is hidden again on both the success and the failure path posted below.
		setActivitySpinnerEnabled(true);
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					m_twitterInstance.updateStatus(text);
					BFSRuntimeStore.getMainHandlerInstance().post(new Runnable()
					{
						public void run()
						{
							setActivitySpinnerEnabled(false);
							Toast.makeText(BFSTweetActivity.this, "Tweet posted.", Toast.LENGTH_SHORT).show();
							finish();
						}
					});
				} catch(TwitterException e) {
					BFSDebug.e("bfs_twitter", "BFSTweetActivity.doTweet()", e);
					BFSRuntimeStore.getMainHandlerInstance().post(new Runnable()
					{
						public void run()
						{
							setActivitySpinnerEnabled(false);
							// On failure the screen stays open with the text intact, so the user
							// can try again.
							Toast.makeText(BFSTweetActivity.this, "Unable to post new tweet.", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}

	////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		BFSDebug.i("bfs_twitter", "BFSTweetActivity.onCreate()");
		super.onCreate(savedInstanceState);
		
		BFSEngineActivity activity = (BFSEngineActivity)BFSRuntimeStore.getMainActivityInstance();
		BFSTwitterAddon addon = (BFSTwitterAddon)activity.getAddonByName(BFSTwitterAddon.NAME);
		if (addon == null)
		{
			finish();
			return;
		}

		// getTwitter builds the instance and restores any saved session on first use; it has to
		// run before getRequestToken, which uses this instance.
		m_twitterInstance = addon.getTwitter();
		
		Intent intent = getIntent();
		m_tweetText = intent.getStringExtra(EXTRA_TWEET_TEXT);

		setContentView(R.layout.twitter);

		boolean showUI = false;
		if (BFSTwitterSession.isValid(m_twitterInstance))
		{
			showUI = showTweetUI();
			if (!showUI) finish();
		} else {
			// The request token is fetched over the network, so off the UI thread; the addon keeps
			// it for showAuthUI, which then runs on the main handler.
			new Thread(new Runnable()
			{
				public void run()
				{
					addon.getRequestToken();
					BFSRuntimeStore.getMainHandlerInstance().post(new Runnable()
					{
						public void run()
						{
							// Finishes when no request token could be fetched, since there is then
							// no page to authorise against.
							if (!showAuthUI()) finish();
						}
					});
				}
			}).start();
		}
	}

	////////////////////////////////////////////////////////////////////////////
	private void setActivitySpinnerEnabled(boolean enable)
	{
		ProgressBar spinner = (ProgressBar)findViewById(R.id.twitter_spinner);
		if (enable)
		{
			// INVISIBLE keeps the spinner's layout space, so the surrounding views don't shift
			// when it toggles.
			spinner.setVisibility(View.VISIBLE);
		} else {
			spinner.setVisibility(View.INVISIBLE);
		}
	}

	////////////////////////////////////////////////////////////////////////////
	private boolean showAuthUI()
	{
		BFSEngineActivity activity = (BFSEngineActivity)BFSRuntimeStore.getMainActivityInstance();
		BFSTwitterAddon addon = (BFSTwitterAddon)activity.getAddonByName(BFSTwitterAddon.NAME);
		if (addon != null)
		{
			RequestToken requestToken = addon.getRequestToken();
			if (requestToken != null)
			{
				WebView webView = (WebView)findViewById(R.id.twitter_webview);
				webView.setVisibility(View.VISIBLE);
				webView.setWebViewClient(new Client());
				webView.setWebChromeClient(new WebChromeClient()
				{
					@Override
					public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result)
					{
						if ("bfstweet".equals(message))
						{
							new JavascriptInterface().checkForPIN(defaultValue);
							// Cancelling dismisses the prompt without showing a dialog; all other
							// prompts fall through to the default handling.
							result.cancel();
							return true;
						}
						return super.onJsPrompt(view, url, message, defaultValue, result);
					}
				});
				// JavaScript must be on for the PIN script injected in Client.onPageFinished to
				// run.
				webView.getSettings().setJavaScriptEnabled(true);
				webView.loadUrl(requestToken.getAuthorizationURL());
				return true;
			}
		}
		return false;
	}
	
	////////////////////////////////////////////////////////////////////////////
	private boolean showTweetUI()
	{
		WebView webView = (WebView)findViewById(R.id.twitter_webview);
		// GONE frees the WebView's space so the tweet sheet can take it.
		webView.setVisibility(View.GONE);
		
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.twitter_tweetsheet);
		layout.setVisibility(View.VISIBLE);
		
		TextView textView = (TextView)findViewById(R.id.twitter_text);
		// Prefills only when the text is non-empty, and otherwise leaves the layout's own text.
		if (    m_tweetText != null
			 && m_tweetText.length()>0)
		{
			textView.setText(m_tweetText);
		}
		return true;
	}
}
