/*
 * Keeps a Twitter access token and secret in a private SharedPreferences file and puts them back
 * on a client. save writes the client's current token, and restore applies the stored pair only
 * when the client has none. isValid checks whether a client holds a token, and clearSavedSession
 * empties the file.
 */
package com.eltanix.android.twitter;

import android.content.Context;
import android.content.SharedPreferences;

import com.eltanix.android.debug.BFSDebug;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;

final class BFSTwitterSession
{
	private static final String KEY = "twitter-session";
	private static final String ACCESS_TOKEN = "access_token";
	private static final String TOKEN_SECRET = "token_secret";

	public static void clearSavedSession(Context context)
	{
		SharedPreferences preferences = context.getSharedPreferences(KEY,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// Removes both keys, so a later restore finds empty strings and returns false.
		editor.clear();
		editor.commit();
	}

	public static boolean isValid(Twitter twitter)
	{
		boolean valid = false;
		try
		{
			// An IllegalStateException from the library counts as no session and is not logged; a
			// TwitterException is logged; both cases yield false.
			AccessToken token = twitter.getOAuthAccessToken();
			if (token != null)
			{
				valid = true;
			}
		} catch (IllegalStateException e)
		{
		} catch (TwitterException e)
		{
			BFSDebug.e("bfs_twitter", "BFSTwitterSession.isValid()", e);
		}
		return valid;
	}

	public static boolean restore(Context context, Twitter twitter)
	{
		try
		{
			// A client that already holds a token is left as it is, and the stored pair is not
			// read.
			if (isValid(twitter))
			{
				return true;
			}
			else
			{
				SharedPreferences preferences = context
						.getSharedPreferences(KEY, Context.MODE_PRIVATE);
				String accessToken = preferences
						.getString(ACCESS_TOKEN, "");
				String tokenSecret = preferences.getString(TOKEN_SECRET,
						"");

				// Both parts must be non-empty; the empty pair that save writes for a client
				// without a token makes this return false.
				if (accessToken.length() > 0 && tokenSecret.length() > 0)
				{
					AccessToken token = new AccessToken(accessToken, tokenSecret);
					twitter.setOAuthAccessToken(token);
					return true;
				}
			}
		} catch (Exception e)
		{
			BFSDebug.e("bfs_twitter", "BFSTwitterSession.restore()", e);
		}
		return false;
	}

	public static boolean save(Context context, Twitter twitter)
	{
		try
		{
		    String accessToken = "";
		    String tokenSecret = "";

	        // With no token, both keys are overwritten with empty strings, which restore treats as
	        // no saved session.
	        AccessToken token = twitter.getOAuthAccessToken();
			if (token != null)
			{
				accessToken = token.getToken();
				tokenSecret = token.getTokenSecret();
			}

	        SharedPreferences preferences = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = preferences.edit();
	        editor.putString(ACCESS_TOKEN, accessToken);
	        editor.putString(TOKEN_SECRET, tokenSecret);
	        // Returns commit's result, so false means the write did not persist.
	        return editor.commit();
		} catch(Exception e)
		{
			BFSDebug.e("bfs_twitter", "BFSTwitterSession.save()", e);
		}
        return false;
    }
}
