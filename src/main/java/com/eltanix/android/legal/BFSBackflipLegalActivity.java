/*
 * Shows bundled legal HTML from a raw resource in a full-screen WebView. Once the page loads, it
 * runs script that makes visible each element whose id appears in the product list passed through
 * the intent extra. Links tapped in the page open through an ACTION_VIEW intent instead of inside
 * the WebView.
 */
package com.eltanix.android.legal;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.eltanix.android.debug.BFSDebug;
import com.eltanix.android.engine.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class BFSBackflipLegalActivity extends Activity 
{
	public static final String EXTRA_PRODUCT_LIST = "__bfs_extra_legal_product_list";
	
	private WebView m_webView = null;
	private ArrayList<String> m_products = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		m_webView = new WebView(this);
		// Needed so the javascript: URLs sent in onPageFinished run.
		m_webView.getSettings().setJavaScriptEnabled(true);
		m_webView.setWebViewClient(new Client()); 

		String html = getHtml();
		if(html != null)
		{
			m_webView.loadData(html, "text/html", "utf-8");
		}
		
		// The list is read only after loading starts, but the WebView reports the finished page on
		// this thread only after onCreate returns.
		m_products = this.getIntent().getStringArrayListExtra(EXTRA_PRODUCT_LIST);
		
		setContentView(m_webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	}
	
	private String getHtml()
	{
		InputStream htmlStream = null;
		ByteArrayOutputStream byteBuffer = null;
		
		try
		{
			htmlStream = getResources().openRawResource(R.raw.legal);
			byteBuffer = new ByteArrayOutputStream();
			
			byte[] data = new byte[8192];

			int size = 0;
			// Reads 8192-byte chunks until read returns -1 at the end of the stream.
			do
			{
				size = htmlStream.read(data, 0, data.length);
				if(size > 0)
					byteBuffer.write(data, 0, size);
			} while (size > 0);
			
			return new String(byteBuffer.toByteArray(), "utf-8");
		} 
		catch(IOException e)
		{
			BFSDebug.e("jengine", "BFSBackflipLegalActivity.getHtml()", e);
		}
		finally
		{
			if(htmlStream != null)
			try
			{
				htmlStream.close();
			}
			catch(Exception e)
			{
			}
			
			if(byteBuffer != null)
			try
			{
				byteBuffer.close();
			}
			catch(Exception e)
			{
			}
		}
		
		// Reached only after a read failure; onCreate then skips loading and shows an empty view.
		return null;
	}
	
	private class Client extends WebViewClient
	{
		@Override
		public void onPageFinished(WebView view, String url)
		{
			if((m_products != null) && (m_products.size() > 0))
			{
				// Reveal the legal section of each listed product
				for(String productKey : m_products)
				{
					// Backslashes are escaped before quotes so the added escapes are not doubled;
					// e.g. O'Neil becomes O\'Neil, safe inside the single-quoted script string.
					String safeKey = (productKey == null) ? null : productKey.replace("\\", "\\\\").replace("'", "\\'");
					String javascript = String.format("javascript:(function() { var element = document.getElementById('%s'); if (element) { element.style.display = 'block'; } })();", safeKey);
					view.loadUrl(javascript);
				}
			}
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intent);
			
			// Returning true stops the WebView from loading the URL itself.
			return true;
		}
	}
}
