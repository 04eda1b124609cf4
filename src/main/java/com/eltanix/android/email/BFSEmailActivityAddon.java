/*
 * Packs an e-mail into an ACTION_SEND intent and opens the system chooser with it, using the
 * activity the addon was built with. Callers fill an Email object through its setters and pass it
 * to sendEmail. sendEmail reads the object's private fields directly to set the MIME type,
 * recipients, subject, body and optional attachment. Every lifecycle and key callback the host
 * forwards to this addon does nothing.
 */
package com.eltanix.android.email;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import com.eltanix.android.engine.app.BFSActivityAddon;

import java.util.ArrayList;

public class BFSEmailActivityAddon extends BFSActivityAddon
{
	// ------------------------------------------------------------
	// CONSTANTS
	// ------------------------------------------------------------
	public static final String NAME = "BFSEmailApplicationAddon";


	// ------------------------------------------------------------
	// INNER CLASSES
	// ------------------------------------------------------------
	public static class Email
	{
		// ------------------------------------------------------------
		// PUBLIC METHODS
		// ------------------------------------------------------------
		public void addToRecipient(String _toRecipient)
		{
			// The list is created on the first add, so an Email with no recipients keeps null and
			// sendEmail leaves out EXTRA_EMAIL; duplicate addresses are kept.
			if (m_toRecipients == null)
				m_toRecipients = new ArrayList<String>();
			
			m_toRecipients.add(_toRecipient);
		}
		
		public void setAttachmentURI(Uri _uri) { m_attachmentURI = _uri; }
		/**
		 * The body setters also choose the MIME type: whichever was called last decides both the
		 * text and whether it goes out as text/html or text/plain.
		 */
		public void setHTMLBody(String _body) { m_body = _body; m_isHTML = true; }
		public void setPlainTextBody(String _body) { m_body = _body; m_isHTML = false; }
		public void setSubject(String _subject) { m_subject = _subject; }
		
		
		// ------------------------------------------------------------
		// DATA MEMBERS
		// ------------------------------------------------------------
		private boolean m_isHTML = false;
		/**
		 * Subject and body start as empty strings, so sendEmail always puts a subject and a text
		 * extra even if they were never set.
		 */
		private String m_subject = "";
		private String m_body = "";
		private ArrayList<String> m_toRecipients = null;
		private Uri m_attachmentURI = null;
	}
	
	
	// ------------------------------------------------------------
	// PUBLIC METHODS
	// ------------------------------------------------------------
	public BFSEmailActivityAddon(Activity _activity)
	{
		super(_activity);
	}
	
	/**
	 * Returns true once the chooser has been started and false only when startActivity throws
	 * ActivityNotFoundException; true does not mean any mail was sent.
	 */
	public boolean sendEmail(Email _email)
	{
		boolean success = false;		
		Intent emailIntent = new Intent(Intent.ACTION_SEND);	
		
		// --
		// Set the proper mime type.
		if (_email.m_isHTML)
			emailIntent.setType("text/html");
		else
			emailIntent.setType("text/plain");
		
		// --
		// Setup any to recipients.
		if (_email.m_toRecipients != null)
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, _email.m_toRecipients.toArray(new String[0]));
		
		// --
		// Set the subject.
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, _email.m_subject);
		
		// --
		// Set the message body; only an HTML body is parsed as HTML.
		String emailMessage = _email.m_body;

		// Html.fromHtml turns the markup into styled text, so the receiving app gets spans rather
		// than raw tags; a plain body is passed as the string unchanged.
		if (_email.m_isHTML)
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, android.text.Html.fromHtml(emailMessage));
		else
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailMessage);
		
		// --
		// Attach the file if one is listed.
		if (_email.m_attachmentURI != null)
			emailIntent.putExtra(Intent.EXTRA_STREAM, _email.m_attachmentURI);
		
		// --
		// Show the intent chooser.
		try 
		{
		    // The chooser lets the user pick among apps that accept the intent, and startActivity
		    // returns without waiting for that choice.
		    m_activity.startActivity(Intent.createChooser(emailIntent, "Send mail..."));

		    success = true;
		} 
		catch (ActivityNotFoundException e) 
		{
		    success = false;
		}
		
		return success;
	}

	// ------------------------------------------------------------
	// OVERRIDDEN FROM BFSActivityAddon
	// ------------------------------------------------------------
	@Override
	public String getName() { return NAME; }

	@Override
	public AddonType getType() { return AddonType.Other; }

	@Override
	public void onActivityResult(int _requestCode, int _resultCode, Intent _data) {}

	@Override
	public void onCreate() {}

	@Override
	public void onDestroy() {}

	@Override
	public boolean onKeyDown(int _keyCode, KeyEvent _event) { return false; }

	@Override
	public boolean onKeyUp(int _keyCode, KeyEvent _event) { return false; }

	@Override
	public void onPause() {}

	@Override
	public void onResume() {}

	@Override
	public void onStart() {}

	@Override
	public void onStop() {}
}
