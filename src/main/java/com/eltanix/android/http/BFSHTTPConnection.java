/*
 * Wraps a single HTTP request made through Apache HttpClient. The constructor picks a GET, POST or
 * PUT request object and builds a client on the given connection manager with 60-second timeouts.
 * Callers set the URL, headers and body, call execute, then read the status, headers and body from
 * the stored response. An unknown method leaves the request null, so the setters that check it do
 * nothing.
 */
package com.eltanix.android.http;

import com.eltanix.android.debug.BFSDebug;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class BFSHTTPConnection
{
	private DefaultHttpClient	m_client = null;
	private HttpRequestBase		m_request_base = null;
	private HttpResponse		m_response = null;
	/**
	 * Updated only when the method is recognised; setBody relies on it matching the request
	 * object's real type.
	 */
	private String				m_method = "GET";
	
	public BFSHTTPConnection(ClientConnectionManager manager, String method)
	{
		if (method.equals("GET"))
			m_request_base = new HttpGet();
		else if (method.equals("POST"))
			m_request_base = new HttpPost();
		else if (method.equals("PUT"))
			m_request_base = new HttpPut();
		else
		{
			BFSDebug.w("jengine", "BFSHTTPConnection create with invalid method");
			return;
		}
		
		HttpParams params = new BasicHttpParams();
		// 60*1000 gives 60000 ms for both connecting and waiting on socket reads.
		HttpConnectionParams.setConnectionTimeout(params, 60*1000);
		HttpConnectionParams.setSoTimeout(params, 60*1000);

		m_client = new DefaultHttpClient(manager, params);		
		m_method = method;
	}
	
	public void addHeader(String key, String value)
	{
		if (m_request_base != null)
			m_request_base.setHeader(key, value);
	}
	
	public void execute()
	{
		try {
			HttpContext httpContext = new BasicHttpContext();
			// If the request throws IOException, m_response stays null and getResponseCode then
			// reports 503.
			m_response = m_client.execute(m_request_base, httpContext);
			// The body is buffered at once, which hands the pooled connection back even when the
			// caller never reads it.
			HttpEntity entity = m_response.getEntity();
			if (entity != null)
				m_response.setEntity(new BufferedHttpEntity(entity));
		}
		catch (IOException e) {
			BFSDebug.i("jengine", "BFSHTTPConnection execute failed", e);
		}
	}
	
	/**
	 * 503 stands in for any case with no response: execute not called, execute failed, or the body
	 * already taken by getResponseData.
	 */
	public int getResponseCode()
	{
		if (m_response == null)
			return 503;
		
		StatusLine statusLine = m_response.getStatusLine();
		return statusLine.getStatusCode();
	}
	
	public byte[] getResponseData()
	{
		byte[] data = null;
		
		if (m_response != null)
		{
			HttpEntity entity = m_response.getEntity();
			if (entity != null)
			{
				// FIXME - warning, this could possibly be enormous, as it is fully buffered in memory.
				try {
					// Reads the whole buffered body into one array.
					data = EntityUtils.toByteArray(entity);
				}
				catch (IOException e) {
					BFSDebug.i("jengine", "BFSHTTPConnection getResponseData failed", e);
				}
				// The response is dropped after the body is read, so the body can be read only
				// once; afterwards getResponseCode returns 503 and header lookups return null.
				m_response = null;
			}
		}
		
		return data;
	}
	
	/**
	 * Gives the value of the first header with this name, or null if there is none or no response.
	 */
	public String getResponseHeader(String key)
	{
		String header = null;
		
		if (m_response != null)
		{
			Header h = m_response.getFirstHeader(key);
			if (h != null)
				header = h.getValue();
		}
		
		return header;
	}
	
	/**
	 * Returns null, not an empty array, when there is no response or it has no headers.
	 */
	public String[] getResponseHeaderNames()
	{
		String[] headers = null;
		
		if (m_response != null)
		{
			Header[] h = m_response.getAllHeaders();
			if (h.length > 0)
			{
				headers = new String[h.length];
				for (int i = 0; i < h.length; i++)
					headers[i] = h[i].getName();
			}
		}
		
		return headers;
	}
			
	public void setBody(byte[] data)
	{
		if (m_request_base != null)
		{
			// Only POST and PUT carry a body; for GET the data is ignored.
			if (m_method.equals("POST"))
			{
				HttpPost post = (HttpPost)m_request_base;
				post.setEntity(new ByteArrayEntity(data));
			}
			else if (m_method.equals("PUT"))
			{
				HttpPut put = (HttpPut)m_request_base;
				put.setEntity(new ByteArrayEntity(data));
			}
		}
	}
	
	/**
	 * Converts seconds to milliseconds, e.g. 30 becomes 30000; values above 2147483 overflow int.
	 */
	public void setTimeoutSec(int timeout)
	{
		HttpParams params = m_client.getParams();
		HttpConnectionParams.setConnectionTimeout(params, timeout*1000);
		HttpConnectionParams.setSoTimeout(params, timeout*1000);
		m_client.setParams(params);
	}
	
	public void setURL(String url)
	{
		if (m_request_base != null)
		{
			try {
				// A malformed URL is logged and the previous URI is kept.
				m_request_base.setURI(new URI(url));
			}
			catch (URISyntaxException e) {
				BFSDebug.i("jengine", "BFSHTTPConnection setURL failed", e);
			}
		}
	}
}
