/*
 * Persists the Facebook client's access token and expiry in a private SharedPreferences file so
 * that a session can be restored on a later launch. save writes both values in one commit. restore
 * reads them back into the client and asks it whether the session is valid. Both methods report
 * failure as false instead of throwing.
 */
package com.eltanix.android.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import com.eltanix.android.debug.BFSDebug;
import com.facebook.android.Facebook;

/**
 * Stores the access token and its expiry in private preferences named facebook-session.
 */
final class BFSFacebookSession
{
	private static final String KEY = "facebook-session";
	private static final String ACCESS_TOKEN = "access_token";
	private static final String ACCESS_EXPIRES = "access_expires";

	/**
	 * Gives the client the saved token and expiry. Returns true only when they make a valid
	 * session; nothing saved restores nothing.
	 */
	public static boolean restore(Context context, Facebook facebook)
	{
		try
		{
			SharedPreferences preferences = context.getSharedPreferences(KEY,
					Context.MODE_PRIVATE);
			String accessToken = preferences.getString(ACCESS_TOKEN, null);

			// An absent or empty token leaves the client untouched, so the result is whatever
			// session the client already had.
			if (accessToken != null && accessToken.length() > 0)
			{
				facebook.setAccessToken(accessToken);
				facebook.setAccessExpires(preferences.getLong(ACCESS_EXPIRES, 0));
			}
			return facebook.isSessionValid();
		} catch (Exception e)
		{
			BFSDebug.e("bf_facebook", "BFSFacebookSession.restore()", e);
		}
		return false;
	}

	/**
	 * Saves the client's token and expiry; returns false when the preferences were not written.
	 */
	public static boolean save(Context context, Facebook facebook)
	{
		try
		{
			SharedPreferences preferences = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(ACCESS_TOKEN, facebook.getAccessToken());
			editor.putLong(ACCESS_EXPIRES, facebook.getAccessExpires());
			// commit writes synchronously and returns whether it succeeded, and that value becomes
			// this method's result.
			return editor.commit();
		} catch (Exception e)
		{
			BFSDebug.e("bf_facebook", "BFSFacebookSession.save()", e);
		}
		return false;
	}
}
