/*
 * Writes a WebDAV 207 multistatus body for the entries that a delete could not remove, and returns
 * 207. Each exception in the enumeration becomes one response element, holding the entry's
 * resource href and an HTTP status chosen by the exception's type. Precondition texts from all
 * errors are joined into a single responsedescription after the responses. The body is built in
 * memory and copied to the caller's stream only once it is complete.
 */
package com.bridelin.webdav.xml;

import com.bridelin.common.InternalException;
import com.bridelin.common.PreconditionException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Xml;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.EntryConditionsException;
import com.bridelin.storageServer.api.EntryLockedException;
import com.bridelin.storageServer.api.EntryPermissionDeniedException;
import com.bridelin.storageServer.api.FileSystemEntryException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.StorageServerIOException;
import com.bridelin.util.WebdavUtil;
import com.bridelin.webdav.WebdavRequestImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;

/**
 * Prints the XML body of a delete response for all the docs in p_errors
 * Returns the status to be returned in the response.
 */
public class DeleteXml
{
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/xml/DeleteXml.java#21 $");
	}	

	/**
	 * Every element of p_errors must be a FileSystemEntryException, or the cast throws
	 * ClassCastException. An empty enumeration still produces an empty multistatus and returns
	 * 207.
	 */
	public static int printError( WebdavRequestImpl p_webdavReq, OutputStream p_outStream,
		Enumeration p_errors, Context p_context ) throws StorageServerException
	{
		String l_status;
		ByteArrayOutputStream l_bytes = new ByteArrayOutputStream(1024);
		PrintWriter l_out;

		try
		{
			l_out = WebdavUtil.getBufferedPrintWriter( l_bytes );
		}
		catch( InternalException l_ie )
		{
			throw( new StorageServerException("DeleteXml:5", l_ie, p_context ) );
		}
		
		l_out.println( Xml.XML_HEADER );
		l_out.println("<D:multistatus xmlns:D=\"DAV:\">");
		
		// Precondition failures of all errors, reported together in one description.
		
		String l_precondition = "";
		
		// Look at all the errors and form the response,
		// a single response element for each error.
		
		while( p_errors.hasMoreElements() )
		{
			FileSystemEntryException l_dee = ( FileSystemEntryException )p_errors.nextElement();
			
			String l_entryName = l_dee.getEntryName();
			
			// The instanceof tests run in this order, so the first type that matches picks the
			// status, and any other exception falls through to 409.
			if( l_dee instanceof EntryLockedException )
				l_status = "HTTP/1.1 423 Locked"; // 423 => LOCKED
			else if( l_dee instanceof EntryConditionsException )
				l_status = "HTTP/1.1 412 Precondition Failed";// 412 => PRECONDITION FAILED
			else if( l_dee instanceof EntryPermissionDeniedException )
				l_status = "HTTP/1.1 403 Forbidden";  // 403 => FORBIDDEN
			else
				l_status = "HTTP/1.1 409 Conflict";  // 409 => CONFLICT

			if( l_dee instanceof PreconditionException )
			{
				// Precondition texts are concatenated with no separator; for example, 'a' followed
				// by 'b' becomes 'ab' inside a single DAV:error element.
				l_precondition += ( ( PreconditionException ) l_dee ).getPrecondition();
			}
			
			l_out.print("<D:response>");
			l_out.println( p_webdavReq.getResourceHref( l_entryName ) );
			l_out.println("<D:status>");
			l_out.print( l_status );
			l_out.println("</D:status></D:response>");
		}
		
		if( l_precondition.length() > 0 )
		{
			l_out.println( Xml.DavElement( "responsedescription", Xml.DavElement( "error", l_precondition ) ) );			
		}
		
		l_out.println("</D:multistatus>");
		
		try
		{
			// The body reaches p_outStream only here, so an exception thrown while building it
			// leaves the output stream untouched.
			l_bytes.writeTo( p_outStream );
		}
		catch( IOException l_ioe )
		{
			throw( new StorageServerIOException("DeleteXml:99", l_ioe, p_context ) );
		}

		return( 207 );
	}
}
