/*
 * Message-only checked exception that callers must catch or declare; its serialVersionUID is
 * pinned at 1.
 */
package com.eltanix.android.overmind;

/**
 *	BFSOvermindServerException
 *
 *	Thrown by BFSOvermindSimpleRequest when the server answers with a non-zero error code
 */
public class BFSOvermindServerException
	extends
		Exception
{
	private static final long serialVersionUID = 1L;

	public BFSOvermindServerException( String message )
	{
		super( message );
	}
}
