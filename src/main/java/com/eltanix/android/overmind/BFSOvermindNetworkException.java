/*
 * Checked exception carrying only a message, so callers must catch or declare it; its
 * serialVersionUID is fixed at 1.
 */
package com.eltanix.android.overmind;

/**
 *	BFSOvermindNetworkException
 *
 *	Thrown by BFSOvermindSimpleRequest when the server cannot be reached or does not answer with HTTP 200
 */
public class BFSOvermindNetworkException
	extends
		Exception
{
	private static final long serialVersionUID = 1L;

	public BFSOvermindNetworkException( String message )
	{
		super( message );
	}
}
