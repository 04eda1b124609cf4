/*
 * Checked exception holding just a message string; callers must handle it, and its
 * serialVersionUID stays fixed at 1.
 */
package com.eltanix.android.overmind;

/**
 *	BFSOvermindSecurityException
 *
 *	Thrown by BFSOvermindSimpleRequest when the server's answer fails the signature check
 */
public class BFSOvermindSecurityException
	extends
		Exception
{
	private static final long serialVersionUID = 1L;

	public BFSOvermindSecurityException( String message )
	{
		super( message );
	}
}
