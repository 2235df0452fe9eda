/*
 * Writes the 207 multistatus body that reports the entries a move could not process. Each error in
 * the enumeration becomes one response element, with an HTTP status chosen from its exception
 * type. Precondition texts are gathered into a single responsedescription after the responses, and
 * then the multistatus end tag closes the document. The body is built in a byte buffer and copied
 * to the caller's stream at the end. Writer and copy failures are rethrown as storage server
 * exceptions.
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

public class MoveXml
{
	static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/xml/MoveXml.java#21 $"); }

	//---------------------------------------------------------------
	// printError
	//
	// prints out a multistatus list of the resources that failed,
	// each with an appropriate error status.
	//
	//---------------------------------------------------------------
	public static int printError(WebdavRequestImpl p_webdavReq,OutputStream p_outStream,Enumeration p_errors,Context p_context) throws StorageServerException
	{
		// 1. write out errors
		ByteArrayOutputStream l_bytes = new ByteArrayOutputStream(1024);//use a byte array so that can throw an exception
		//if necessary before printing out the response

		PrintWriter l_out;
		try
		{
			l_out = WebdavUtil.getBufferedPrintWriter(l_bytes);
		}
		catch (InternalException l_ie)
		{
			throw new StorageServerException("MoveXml:5",l_ie,p_context);
		}
		// print header
		l_out.println(Xml.XML_HEADER);
		l_out.println("<D:multistatus xmlns:D=\"DAV:\">");
		// write out each error status and tag
		String l_status;
		String l_fileName;
		String l_precondition = "";

		while (p_errors.hasMoreElements())
		{
			// Each element must be a FileSystemEntryException, or the cast throws
			// ClassCastException.
			FileSystemEntryException l_dee = (FileSystemEntryException)p_errors.nextElement();
			l_fileName = l_dee.getEntryName();


			// The tests run in this order, so an exception matching several types takes the first
			// match: 423, then 412, then 403, and otherwise 409 Conflict.
			if(l_dee instanceof EntryLockedException)
				l_status = "HTTP/1.1 423 Locked";
			else if(l_dee instanceof EntryConditionsException)
				l_status = "HTTP/1.1 412 Precondition Failed";
			else if(l_dee instanceof EntryPermissionDeniedException)
				l_status = "HTTP/1.1 403 Forbidden";
			else
				l_status = "HTTP/1.1 409 Conflict";

			// Texts from all precondition errors are joined in order, with no separator between
			// them.
			if(l_dee instanceof PreconditionException)
				l_precondition = l_precondition + ((PreconditionException)l_dee).getPrecondition();

			l_out.print("<D:response>");
			l_out.println(p_webdavReq.getResourceHref(l_fileName));
			l_out.println("<D:status>");
			l_out.print(l_status);
			l_out.println("</D:status></D:response>");

		}

		// When no error carried a precondition, no responsedescription element is written. An
		// empty enumeration gives a multistatus with no children.
		if(l_precondition.length() > 0)
			l_out.println(Xml.DavElement("responsedescription", Xml.DavElement("error", l_precondition)));

		l_out.println("</D:multistatus>");

		try
		{
			l_bytes.writeTo(p_outStream);
		}
		catch (IOException l_ioe)
		{
			throw new StorageServerIOException("MoveXml:112",l_ioe,p_context);
		}

		return 207;
	}
}
