package com.eltanix.android.engine.app.notification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A class to allow event notifications to be published and managed.
 */
public class BFSNotificationCenter
{
	private static BFSNotificationCenter m_instance = null;
	
	/**
	 * Maps each event name to its subscribers in subscription order. This map is also the lock for
	 * every method, and unsubscribe drops any event whose list becomes empty.
	 */
	private HashMap<String, ArrayList<BFSNotificationSubscriber> > m_listeners = null;
	
	private BFSNotificationCenter()
	{
		m_listeners = new HashMap<String, ArrayList<BFSNotificationSubscriber> >();
	}
	
	/**
	 * Get the singleton instance of this class.
	 * 
	 * @return the singleton instance of this class
	 */
	public static BFSNotificationCenter getInstance()
	{
		if (m_instance == null)
		{
			// Created lazily on the first call and shared from then on.
			m_instance = new BFSNotificationCenter();
		}

		return m_instance;
	}
	
	/**
	 * Use this method to notify all subscribers that an event has occurred.
	 * 
	 * @param event a string describing the event
	 */
	public void publish(String event)
	{
		publish(event, null, null);
	}
	
	/**
	 * Use this method to notify all subscribers that an event has occurred.  An object can also be passed that
	 * contains event specific data.
	 * 
	 * @param event a string describing the event
	 * @param object contains event specific data
	 */
	public void publish(String event, Object object)
	{
		publish(event, object, null);
	}
	
	/**
	 * Use this method to notify all subscribers that an event has occurred.  An object can also be passed that
	 * contains event specific data.  A parent object may also be specified that may contain data related to
	 * its child object.
	 * 
	 * @param event a string describing the event
	 * @param object contains event specific data
	 */
	public void publish(String event, Object object, Object parent)
	{
		synchronized(m_listeners)
		{
			// An event with no subscribers is ignored. Otherwise subscribers run in subscription
			// order while the lock is held. They run from a copy of the list, so a subscriber may
			// subscribe or unsubscribe from its onEvent; the change counts from the next publish.
			if (m_listeners.containsKey(event))
			{
				ArrayList<BFSNotificationSubscriber> subscribers = new ArrayList<BFSNotificationSubscriber>(m_listeners.get(event));
				
				for (BFSNotificationSubscriber subscriber : subscribers)
				{
					subscriber.onEvent(event, object, parent);
				}
			}
		}
	}
	
	/**
	 * Use this method to subscribe for a particular event.
	 * 
	 * @param event a string describing the event
	 * @param subscriber the BFSNotificationSubscriber implementation that has been subscribed
	 */
	public void subscribe(String event, BFSNotificationSubscriber subscriber)
	{
		synchronized(m_listeners)
		{
			ArrayList<BFSNotificationSubscriber> subscribers = null;
			
			if (m_listeners.containsKey(event))
			{
				subscribers = m_listeners.get(event);
			}
			else
			{
				subscribers = new ArrayList<BFSNotificationSubscriber>();
				
				m_listeners.put(event, subscribers);
			}
			
			// There is no duplicate check, so subscribing the same object twice to one event
			// delivers each publish to it twice.
			subscribers.add(subscriber);
		}
	}
	
	/**
	 * Use this method to unsubscribe all references to the specified subscriber.
	 * 
	 * @param subscriber the BFSNotificationSubscriber implementation that has been subscribed
	 */
	public void unsubscribe(BFSNotificationSubscriber subscriber)
	{
		synchronized(m_listeners)
		{
			Iterator<String> keys = m_listeners.keySet().iterator();
			
			while (keys.hasNext())
			{
				String key = keys.next();
				ArrayList<BFSNotificationSubscriber> subscribers = m_listeners.get(key);
		
				// Walks backward so removing index i cannot shift entries that are still to be
				// checked. Every occurrence that matches by equals is removed.
				for (int i = subscribers.size() - 1; i >= 0; --i)
				{
					if (subscribers.get(i).equals(subscriber))
					{
						subscribers.remove(i);
					}
				}
				
				if (subscribers.size() == 0)
				{
					// Removes through the iterator, because removing from the map directly while
					// walking its key set would throw ConcurrentModificationException.
					keys.remove();
				}
			}
		}
	}
	
	/**
	 * Use this method to unsubscribe for a particular event.
	 * 
	 * @param event a string describing the event
	 * @param subscriber the BFSNotificationSubscriber implementation that has been subscribed
	 */
	public void unsubscribe(String event, BFSNotificationSubscriber subscriber)
	{
		synchronized(m_listeners)
		{
			if (m_listeners.containsKey(event))
			{
				ArrayList<BFSNotificationSubscriber> subscribers = m_listeners.get(event);
				
				// ArrayList.remove(Object) drops only the first match, so a duplicated
				// subscription still receives one copy.
				subscribers.remove(subscriber);
				
				if (subscribers.size() == 0)
				{
					m_listeners.remove(event);
				}
			}
		}
	}
}
