package com.eltanix.android.engine.app;

import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import com.eltanix.android.analytics.BFSAnalytics;
import com.eltanix.android.debug.BFSDebug;
import com.eltanix.android.engine.opengl.BFSGL1EngineView;
import com.eltanix.android.engine.opengl.BFSGL2EngineView;
import com.eltanix.android.engine.opengl.BFSGLEngineView;

/**
 * Activity that hosts the GL view and drives the shared BFSEngine taken from BFSRuntimeStore.
 * Subclasses choose the GL version and the depth buffer.
 */
public abstract class BFSEngineActivity extends BFSActivity
{
	// ------------------------------------------------------------
	// CONSTANTS
	// ------------------------------------------------------------
	private static final int GARBAGE_COLLECTION_INTERVAL = 1 * 1000;
	
	
	// ------------------------------------------------------------
	// DATA MEMBERS
	// ------------------------------------------------------------
	private BFSGLEngineView m_openGLView = null;
	/**
	 * Created only below Gingerbread, so every use checks it for null.
	 */
	private GCThread m_gcThread = null;
	private BFSEngine m_engine = null;
	/**
	 * This is a separate field from BFSActivity's private flag of the same name. It is set only by
	 * prepareEngine, so pauseEngine suspends the engine only after that has run.
	 */
	private boolean m_started = false;
	
	
	// ------------------------------------------------------------
	// OVERRIDDEN FROM BFSActivity
	// ------------------------------------------------------------
	@Override
	protected void buildUserInterface()
	{
		// --
		// Call to super.
		super.buildUserInterface();
	}
	
	/**
	 * Before finishing, the engine detaches its current view from that view's parent.
	 */
	@Override
	public void finish()
	{
		// --
		// Unlink the engine from this activity.
		m_engine.setOpenGLView(null);
		
		// --
		// Call up the chain.
		super.finish();
	}
	
	// ------------------------------------------------------------
	// PROTECTED METHODS
	// ------------------------------------------------------------
	protected GLSurfaceView getOpenGLView()
	{
		// Each call creates a new view and keeps it in m_openGLView, which pauseEngine and
		// resumeEngine then drive.
		if (useOpenGLESv2() == true)
		{
			BFSDebug.i("jengine", "BFSEngineActivity.onCreate(): Using OpenGLES 2.0");
			m_openGLView = new BFSGL2EngineView(this, isTranslucent(), useDepthBuffer(), m_engine);
		}
		else
		{
			BFSDebug.i("jengine", "BFSEngineActivity.onCreate(): Using OpenGLES 1.x");
			m_openGLView = new BFSGL1EngineView(this, isTranslucent(), useDepthBuffer(), m_engine);
		}
		
		return m_openGLView;
	}
	
	protected boolean isTranslucent() { return false; }
	
	@Override
    protected void onCreate(Bundle _savedInstanceState)
    {
    	super.onCreate(_savedInstanceState);
    	
    	// --
    	// Put a reference to the activity object in the singleton.
        BFSRuntimeStore.setMainActivityInstance(this);
        
        // --
        // For Android version < Gingerbread create the garbage collection thread.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
        	m_gcThread = new GCThread();
        
        // --
        // Get the engine instance.
        m_engine = BFSRuntimeStore.getEngineInstance();
    }
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// --
		// Stop the garbage collection thread; a new activity makes its own.
		if (m_gcThread != null)
			m_gcThread.interrupt();
		
		// --
		// Remove the reference to the activity object in the singleton.
		BFSRuntimeStore.setMainActivityInstance(null);
	}
	
	public void onGameReady() {}
	
	@Override
	public boolean onKeyDown(int _keyCode, KeyEvent _event)
	{
		boolean result = false;
		
		// Menu and Back are queued to the engine and reported as consumed, so they never reach the
		// addons. Other keys go through BFSActivity to the addons.
		if (_keyCode == KeyEvent.KEYCODE_MENU)
		{
			m_engine.onKeyEvent(BFSEngine.KeyEventTypeDown, BFSEngine.KeyEventCodeMenu, _event.getEventTime());
			result = true;
		}
		else if (_keyCode == KeyEvent.KEYCODE_BACK)
		{
			m_engine.onKeyEvent(BFSEngine.KeyEventTypeDown, BFSEngine.KeyEventCodeBack, _event.getEventTime());
			result = true;
		}
		else
		{
			result = super.onKeyDown(_keyCode, _event);
		}
		
		return result;
	}
	
	@Override
	public boolean onKeyUp(int _keyCode, KeyEvent _event)
	{
		boolean result = false;
		
		if (_keyCode == KeyEvent.KEYCODE_MENU)
		{
			m_engine.onKeyEvent(BFSEngine.KeyEventTypeUp, BFSEngine.KeyEventCodeMenu, _event.getEventTime());
			result = true;
		}
		else if (_keyCode == KeyEvent.KEYCODE_BACK)
		{
			m_engine.onKeyEvent(BFSEngine.KeyEventTypeUp, BFSEngine.KeyEventCodeBack, _event.getEventTime());
			result = true;
		}
		else
		{
			result = super.onKeyUp(_keyCode, _event);
		}
		
		return result;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// --
		// Marketing App (Third Party) Analytics.
		BFSAnalytics.onSessionStart(this);
		
		// --
		// In Analytics.
		try
		{
			String installer = getPackageManager().getInstallerPackageName(getPackageName());
			// A missing installer is sent as the string "null" so the SOURCE parameter is always
			// present.
			if (installer == null)
				installer = "null";
			BFSAnalytics.newEvent("SESSION_START").addParameter("SOURCE", installer).addParameter("MODEL", android.os.Build.MODEL).addParameter("BRAND", android.os.Build.BRAND).addParameter("OSVER", android.os.Build.VERSION.RELEASE).send();
		}
		catch (Exception e)
		{
			// Analytics failures are logged and swallowed so they cannot break onStart.
			BFSDebug.i("jengine", "BFSEngineActivity.onStart()", e);
		}
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// --
		// Marketing App (Third Party) Analytics.
		BFSAnalytics.onSessionEnded(this);
	}
	
	protected void pauseEngine()
	{
		if (m_openGLView != null)
			m_openGLView.onPause();
		
		if (m_started == true)
			m_engine.suspend();
		
		// --
		// Don't do garbage collection calls while the game is not active.
		if (m_gcThread != null)
			m_gcThread.pauseExecution();
	}
	
	protected void prepareEngine()
	{
		m_started = true;
		
		// --
		// Set up the garbage collection thread.
		if (m_gcThread != null)
		{
			// The thread leaves its loop only at onDestroy, so isAlive is false only before the
			// first start; calling start a second time would throw.
			if (m_gcThread.isAlive() == false)
				m_gcThread.start();
			else
				m_gcThread.resumeExecution();
		}
	}
	
	protected void resumeEngine()
	{
		if (m_openGLView != null)
			m_openGLView.onResume();
		
		if (m_started == true)
			m_engine.resume();
		
		// --
		// Kick back on garbage collection.
		if (m_gcThread != null)
		{
			if (m_gcThread.isAlive() == false)
				m_gcThread.start();
			else
				m_gcThread.resumeExecution();
		}
	}
	
	
	// ------------------------------------------------------------
	// PROTECTED METHODS
	// ------------------------------------------------------------
	protected abstract boolean useDepthBuffer();
	protected abstract boolean useOpenGLESv2();
	
	
	// ------------------------------------------------------------
	// INNER CLASSES
	// ------------------------------------------------------------
	private static class GCThread extends Thread
	{
		// --
		// NOTE: While "m_running" is set the thread calls System.gc()
		// once per interval. "pauseExecution()" clears the flag so the
		// thread waits until "resumeExecution()" sets it and notifies.
		
		// --
		// DATA MEMBERS
		private volatile boolean m_running = false;
		
		// --
		// PUBLIC METHODS
		public GCThread()
		{
			m_running = true;
		}
		
		public void pauseExecution()
		{
			m_running = false;
		}
		
		public void resumeExecution()
		{
			m_running = true;
			
			// --
			// Notification that thread should continue operation.
			synchronized (this)
			{
				this.notify();
			}
		}
		
		// --
		// OVERRIDDEN FROM Thread
		@Override
		public void run()
		{
			// An interruption, sent at onDestroy, ends the thread.
			while (true)
			{
				// pauseExecution does not notify, so a running thread finishes its current wait
				// and runs one more System.gc() before it sees the cleared flag.
				if (m_running)
				{
					try
					{
						synchronized (this)
						{
							// The timed wait paces the System.gc() calls, and the notify in
							// resumeExecution can end it early.
							wait(GARBAGE_COLLECTION_INTERVAL);
						}
					}
					catch (InterruptedException e) { return; }
					
					System.gc();
				}
				
				// --
				// Not running. Sleep till receiving a resumeExecution().
				else
				{
					try
					{
						synchronized (this)
						{
							// Checked under the lock, so a resumeExecution between the check
							// above and this wait still wakes the thread.
							if (!m_running)
								wait();
						}
					}
					catch (InterruptedException e) { return; }
				}
			}
		}
	}
}
