/*
 * Base type for application-wide plug-ins: it keeps the Application it was built with and declares
 * a name plus onCreate and onLowMemory hooks for subclasses.
 */
package com.eltanix.android.engine.app;

import android.app.Application;

public abstract class BFSApplicationAddon
{
	// ------------------------------------------------------------
	// DATA MEMBERS
	// ------------------------------------------------------------
	protected Application m_application = null;
	
	
	// ------------------------------------------------------------
	// PROTECTED METHODS
	// ------------------------------------------------------------
	protected BFSApplicationAddon(Application _application)
	{
		// Subclasses reach the application through this protected field.
		m_application = _application;
	}

	
	// ------------------------------------------------------------
	// INTERFACE METHODS
	// ------------------------------------------------------------
	public abstract String getName();
	public abstract void onCreate();
	public abstract void onLowMemory();
}
