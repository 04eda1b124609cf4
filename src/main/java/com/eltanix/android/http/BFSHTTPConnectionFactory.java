/*
 * Hands out connections that all share one lazily created thread-safe connection manager.
 */
package com.eltanix.android.http;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;

public class BFSHTTPConnectionFactory
{
	private static ThreadSafeClientConnManager m_manager = null;
	
	public static BFSHTTPConnection newConnection(String method)
	{
		// The class lock makes concurrent first calls create only one manager.
		synchronized(BFSHTTPConnectionFactory.class)
		{
			if (m_manager == null)
			{
				// Share one thread-safe manager built from a default client's settings
				DefaultHttpClient tempClient = new DefaultHttpClient();
				ClientConnectionManager tempManager = tempClient.getConnectionManager();
				// Copies the default client's params and scheme registry so the shared manager
				// handles the same schemes.
				m_manager = new ThreadSafeClientConnManager(tempClient.getParams(), tempManager.getSchemeRegistry()); 
			}
				
			return new BFSHTTPConnection(m_manager, method);
		}
	}
}
