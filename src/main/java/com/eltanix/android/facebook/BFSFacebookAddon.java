/*
 * Posts a message to a Facebook feed on behalf of the host activity, logging the user in first
 * when needed. getFacebook lazily builds the one client this addon uses and restores any saved
 * session into it. The public postToFacebook packs its fields into a Bundle and either opens the
 * feed dialog at once or calls authenticate, whose success saves the session and then runs the
 * post. onActivityResult hands activity results to the client so a login started here can finish;
 * the other lifecycle and key hooks do nothing.
 */
package com.eltanix.android.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import com.eltanix.android.debug.BFSDebug;
import com.eltanix.android.engine.app.BFSActivityAddon;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

public class BFSFacebookAddon extends BFSActivityAddon
{
	/**
	 * Returned by getName to identify this addon.
	 */
	public static final String NAME = "BFSFacebookAddon";
	
	/**
	 * Read only when getFacebook first creates the client, so changing it later has no effect on
	 * an existing instance.
	 */
	private String m_applicationId = "";
	/**
	 * Created lazily; go through getFacebook rather than reading this field, or it may still be
	 * null.
	 */
	private Facebook m_facebookInstance = null;
	 
	public BFSFacebookAddon(Activity target, String facebookApplicationId)
	{
		super(target);
		
		m_applicationId = facebookApplicationId;
	}
	
	/**
	 * Asks for the publish_stream permission and runs action only on success; a Facebook or dialog
	 * error logs and shows a toast, a cancel only logs, and in all three cases action is dropped.
	 */
	private void authenticate(final Runnable action)
	{
        getFacebook().authorize(m_activity, new String[] { "publish_stream" }, 
                new Facebook.DialogListener() 
                {
                    @Override
                    public void onComplete(Bundle values) 
                    {
                    	// Saved before the action runs so that a client built later by getFacebook
                    	// can restore this login instead of asking again.
                    	BFSFacebookSession.save(m_activity, getFacebook());
                    	
                    	if(action != null)
                    		action.run();
                    }

                    @Override
                    public void onFacebookError(FacebookError e) 
                    {
                    	BFSDebug.w("bf_facebook", "BFSFacebookActivity: Facebook auth failure: " + e.getMessage());
                    	Toast.makeText(m_activity, "Facebook authentication failed.", Toast.LENGTH_SHORT).show();
                    }
                    
                    @Override
                    public void onError(DialogError e) 
                    {
                    	BFSDebug.w("bf_facebook", "BFSFacebookActivity: Facebook auth failure: " + e.getMessage());
                    	Toast.makeText(m_activity, "Facebook authentication failed.", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onCancel() 
                    {
                    	BFSDebug.w("bf_facebook", "BFSFacebookActivity: Facebook auth cancel");
                    }
                });		
	}
	
    /**
     * Opens the "feed" dialog with the given fields; success is only logged, errors log and toast,
     * and a cancel is ignored.
     */
    private void postToFacebook(final Bundle bundle) 
    {   		
        getFacebook().dialog(m_activity, "feed", bundle, new Facebook.DialogListener() 
        {
                @Override
                public void onComplete(Bundle values) 
                {
                		BFSDebug.i("bf_facebook", "BFSFacebookActivity: Facebook post success.");
                }
                
                @Override
                public void onFacebookError(FacebookError e) 
                {
                	BFSDebug.w("bf_facebook", "BFSFacebookActivity: Facebook post failure: " + e.getMessage());
                	Toast.makeText(m_activity, "Facebook post failed.", Toast.LENGTH_SHORT).show();
                }
                
                @Override
                public void onError(DialogError e) 
                {
                	BFSDebug.w("bf_facebook", "BFSFacebookActivity: Facebook post failure: " + e.getMessage());
                	Toast.makeText(m_activity, "Facebook post failed.", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onCancel() 
                {
                }
        });
    }	
	
	/**
	 * Every caller, including authorizeCallback, shares this one instance, so the session stored
	 * by authorize is the one later checked by isSessionValid.
	 */
	protected Facebook getFacebook()
	{
		if(m_facebookInstance == null)
		{
			m_facebookInstance = new Facebook(m_applicationId);
			BFSFacebookSession.restore(m_activity, m_facebookInstance);
		}
		
		return m_facebookInstance;
	}
	
    
// BFSActivityAddon Implementations	
	@Override
	public String getName()
	{
		return NAME;
	}
	
	@Override
	public AddonType getType()
	{
		return AddonType.Other;
	}	
	
	@Override
	public void onCreate()
	{
	}
	
	@Override
	public void onStart()
	{	
	}
	
	@Override
	public void onResume()
	{
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Lets the client finish a login from authenticate that returns through an activity
		// result, which then fires the listener that saves the session and posts.
		getFacebook().authorizeCallback(requestCode, resultCode, data);
	}
	
	@Override
	public void onPause()
	{
	}

	@Override
	public void onStop()
	{
	}

	@Override
	public void onDestroy()
	{
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// Returns false so key events are never consumed here.
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return false;
	}
	
	/**
	 * Each argument goes in under its feed key as given, so a null argument is stored as a null
	 * value.
	 */
	public void postToFacebook(String message, String caption, String title, String url, String description, String image)
	{		
	    final Bundle bundle = new Bundle();
	    bundle.putString("name", title);
	    bundle.putString("caption", caption);
	    bundle.putString("message", message);
	    bundle.putString("link", url);
	    bundle.putString("description", description);
	    bundle.putString("picture", image);
	    
	    // With a valid session the post goes out at once; otherwise it waits on authenticate and
	    // is lost if login fails or is cancelled.
	    if(getFacebook().isSessionValid())
	    {  
	    	postToFacebook(bundle);
	    }	    
	    else
	    {
	        // Log in first, then post once authorization completes
	        this.authenticate(new Runnable()
	        {
	            @Override
	            public void run()
	            {
                    // Uses the same Bundle built above, captured by the anonymous Runnable.
                    postToFacebook(bundle);
	            }
	        });
	    }
	}
}
