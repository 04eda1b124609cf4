/*
 * Builds and sends one signed POST to a configured server and checks that the JSON reply carries a
 * matching signature. The constructor fixes the URL. setParameters then joins the parameters,
 * hashes them with a nonce and sets the encoded body, keeping the nonce and hash in fields.
 * synchronousRequest must run after setParameters on a background thread, because it blocks and
 * uses those fields to verify the response. It also increments the nonce, so each instance serves
 * one request.
 */
package com.eltanix.android.overmind;

import com.eltanix.android.debug.BFSDebug;
import com.eltanix.android.util.Base64;
import com.eltanix.android.util.Base64DecoderException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *	BFSOvermindSimpleRequest
 *
 *	Handles simple one-shot Overmind requests
 */
public class BFSOvermindSimpleRequest
{
	/**
	 * Base URL read from the overmind.url system property, falling back to the built-in default;
	 * the constructor appends the relative path.
	 */
	private static final String THE_OVERMIND = System.getProperty( "overmind.url", "https://service-host.example" );
	
	/**
	 * Set by setParameters; synchronousRequest increments it once to compute the expected response
	 * signature.
	 */
	private long m_nonce;
	private HttpPost m_post;
	/**
	 * SHA-1 of the nonce string followed by the parameter bytes; it is sent in the request and
	 * also seeds the response check.
	 */
	private byte[] m_signature;
	
	/**
	 * Only creates the POST; no body is attached until setParameters succeeds.
	 */
	public BFSOvermindSimpleRequest( String relativeUrl ) {
		m_post = null;
		m_nonce = 0;
		m_signature = null;

		//	Create the HTTP Post request
		m_post = new HttpPost( THE_OVERMIND + relativeUrl );
	}
	
	/**
	 *	Set the parameters to this request.  Must be sent as a map of name->value associations.
	 *	
	 *	@param parameters		Key-Value set of parameters
	 */
	public void setParameters(
			Map<String,String> parameters )
	{
	//	Variable setup
	StringBuilder stringifiedParameters;
	Iterator<String> iter;
	int count;
	String key;
	String nonceString;
	byte[] nonceBytes;
	byte[] parameterBytes;
	String signature;
	String payload;
	String postText;

	try
	{
		//	Package parameters together into a signature compatible string
		stringifiedParameters = new StringBuilder();
		// Pairs are joined in the map's key iteration order; the same bytes are both hashed and
		// sent, so the server sees exactly the order that was signed. For example, {a=1, b=2}
		// gives "a=1&b=2".
		iter = parameters.keySet().iterator();
		count = 0;
		while( iter.hasNext() )
		{
			key = iter.next();

			if( count > 0 )
				stringifiedParameters.append( '&' );

			//	For the sake of signature uniformity it is likely the caller of overmind has
			//	pre-encoded their parameter values
			stringifiedParameters.append( key );
			stringifiedParameters.append( '=' );
			stringifiedParameters.append( parameters.get( key ) );

			count++;
		}

		//	Encode the text into a byte array
		parameterBytes = stringifiedParameters.toString().getBytes( "UTF-8" );

		//	Derive a nonce for the session
		m_nonce = Math.abs( ( System.currentTimeMillis() / 1000 ) << 32 | ( new SecureRandom().nextInt() ) );
		// The decimal string of the nonce, not its binary form, is what gets hashed and sent as N.
		nonceString = Long.toString( m_nonce );
		nonceBytes = nonceString.getBytes( "UTF-8" );

		//	Generate our signing of the data and nonce to prove to Overmind we have sent valid data
		MessageDigest sha1Summary = MessageDigest.getInstance( "SHA-1" );
		// The hash covers the nonce bytes first and the parameter bytes second; the receiver has
		// to hash in the same order to match.
		sha1Summary.update( nonceBytes );
		sha1Summary.update( parameterBytes );
		m_signature = sha1Summary.digest();

		//	Construct the text that will be sent
		payload = Base64.encode( parameterBytes );
		// The body has the form H=<base64 hash>&P=<base64 parameters>&N=<decimal nonce>. Base64
		// here keeps '&' and '=' inside values from breaking the outer pairs.
		signature = Base64.encode( m_signature );

		stringifiedParameters = new StringBuilder();
		stringifiedParameters.append( "H=" );
		stringifiedParameters.append( signature );
		stringifiedParameters.append( '&' );
		stringifiedParameters.append( "P=" );
		stringifiedParameters.append( payload );
		stringifiedParameters.append( '&' );
		stringifiedParameters.append( "N=" );
		stringifiedParameters.append( nonceString );

		// If either exception below is caught, no entity is set and the fields may be only partly
		// updated, so the request is sent without a body.
		postText = stringifiedParameters.toString();

		//	Finally pass the request parameters to the post instance
		m_post.setEntity( new ByteArrayEntity( postText.getBytes( "UTF-8" ) ) );
	}
	catch( NoSuchAlgorithmException e )
	{
		//	SHA1 not available
		BFSDebug.e( "jengine", "BFSOvermindSimpleRequest.setParameters()" );
	}
	catch( UnsupportedEncodingException e )
	{
		//	This really isn't going to happen but it's a compile time error without a try/catch
		BFSDebug.e( "jengine", "BFSOvermindSimpleRequest.setParameters()" );
	}
	
	}
	
	/**
	 *	Make a synchronous request to the Overmind server.  If the request cannot be completed null
	 *	is returned.
	 *	<p>
	 *	If successful a valid JSON object is returned from the Overmind request.  Note that the response is
	 *	validated to have come from Overmind.  If the request can be completed but has data integrity violations
	 *	a BFSOvermindSecurityException is thrown.
	 *
	 *	This method is to be used only from clients other than the main thread.
	 *
	 *	@throws BFSOvermindNetworkException	Thrown when a simple I/O error occurs
	 *	@throws BFSOvermindServerException	Thrown when the server has "failed" from the user perspective
	 *	@throws BFSOvermindSecurityException	Thrown when the server response has been tampered with in any way
	 */
	public JSONObject synchronousRequest()
		throws
			BFSOvermindNetworkException,
			BFSOvermindServerException,
			BFSOvermindSecurityException
	{
		//	Variable setup
		HttpClient client;
		HttpResponse response;
		HttpEntity entity;
		String responseText;
		JSONObject object;
		String errorCode;
		String errorMessage;
		byte[] receivedSignature;
		byte[] darkNonce;
		MessageDigest sha1Summary;
		
		//	Setup the post request and get ready to do some actual work
		client = new DefaultHttpClient();
		
		try
		{
			//	This blocks the calling thread until the request is complete.
			response = client.execute( m_post );
			// Any status other than 200 becomes a network exception before the body is read.
			if( response.getStatusLine().getStatusCode() != HttpStatus.SC_OK )
			{
				throw new BFSOvermindNetworkException( "Non-200 HTTP Resonse: " + response.getStatusLine().getStatusCode() );
			}
	
			//	Get the entity from the server
			entity = response.getEntity();
			if( entity == null )
				return null;
			
			//	Read the response body
			responseText = EntityUtils.toString( entity  );
			if( responseText == null )
				return null;
	
			//	Parse the JSON response
			object = new JSONObject( responseText );
			
			//	Check the error code, there should be one if this is expected to be valid, and if present
			//	and non-zero then we can say we've found an error
			errorCode = object.optString( "errorcode" );
			// optString returns an empty string for a missing key, which is not "0", so a reply
			// without errorcode is reported as a server error.
			if( errorCode != null && errorCode.equals( "0" ) == false )
			{
				errorMessage = object.optString( "errormsg" );
				throw new BFSOvermindServerException( "BFSOvermindSimpleRequest.synchronousRequest(): Server Error (" + errorCode + "): " + errorMessage );
			}
			
			//	Read the signature the server sent with the response
			receivedSignature = Base64.decode( object.optString( "sig" ) );
			
			//	The server signs with the incremented nonce
			m_nonce++;
			// For example, a request nonce of 12345 means the server must have signed "12346";
			// calling this method again would expect 12347.
			darkNonce = Long.toString( m_nonce ).getBytes( "UTF-8" );
	
			//	Recreate the signature on our side
			sha1Summary = MessageDigest.getInstance( "SHA-1" );
			// Expected signature = SHA-1(request hash bytes followed by the incremented nonce
			// string); MessageDigest.isEqual then compares it against the decoded sig field.
			sha1Summary.update( m_signature ); // derived from full request body
			sha1Summary.update( darkNonce );
			
			//	Now do a byte for byte comparison of the two signatures
			if( MessageDigest.isEqual( receivedSignature, sha1Summary.digest() ) == false )
			{
				//	We have invalid data!
				throw new BFSOvermindSecurityException( "Integrity check failed" );
			}
			
			//	All done here
			return object;
		}
		catch( JSONException e )
		{
			// Parse, protocol, digest and Base64 failures are only logged and fall through to
			// return null. Other I/O failures are rethrown as a network exception.
			BFSDebug.e( "jengine", "BFSOvermindSimpleRequest.synchronousRequest()", e );
		}
		catch( ClientProtocolException e )
		{
			BFSDebug.e( "jengine", "BFSOvermindSimpleRequest.synchronousRequest()", e );
		}
		catch( NoSuchAlgorithmException e )
		{
			BFSDebug.e( "jengine", "BFSOvermindSimpleRequest.synchronousRequest()", e );
		}
		catch( Base64DecoderException e )
		{
			BFSDebug.e( "jengine", "BFSOvermindSimpleRequest.synchronousRequest()", e );
		}
		catch( IOException e )
		{
			//	The network is unavailable or not behaving as reasonably expected
			throw new BFSOvermindNetworkException( e.toString() );
		}
		finally
		{
			//	Release the connection, whether or not its response was read
			client.getConnectionManager().shutdown();
		}
		
		//	If we hit this we ended up with problems with the Overmind.
		return null;
	}
}
