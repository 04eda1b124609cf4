package com.eltanix.android.engine.app.notification;

/**
 * Implemented by anything that subscribes to events through BFSNotificationCenter.
 */
public interface BFSNotificationSubscriber
{
	/**
	 * Called for each event published under a name this subscriber subscribed to.
	 * 
	 * @param event a string describing the event
	 * @param object event specific data, or null
	 * @param parent data related to the object, or null
	 */
	public void onEvent(String event, Object object, Object parent);
}
