/*
 * Builds the WebDAV XML bodies used in a lock exchange. printSuccess writes the resource's
 * lockdiscovery property inside a DAV:prop element and returns 200. printError writes a
 * multistatus that lists each failed entry, then adds a 424 entry that carries the lockdiscovery
 * of the requested resource, and returns 207. genRequest produces the lockinfo body that a client
 * sends. Both print methods write into an in-memory byte buffer and copy it to the caller's stream
 * only as their last step. Failures of the writer, the property lookup or the copy are rethrown as
 * StorageServerException types carrying the given context.
 */
package com.bridelin.webdav.xml;

import com.bridelin.common.InternalException;
import com.bridelin.common.PreconditionException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Xml;
import com.bridelin.common.properties.PropertyImpl;
import com.bridelin.common.properties.UnsupportedPropertyException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.EntryLockedException;
import com.bridelin.storageServer.api.EntryPermissionDeniedException;
import com.bridelin.storageServer.api.FileSystemEntryException;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.StorageServerIOException;
import com.bridelin.util.WebdavUtil;
import com.bridelin.webdav.WebdavRequestImpl;
import com.bridelin.webdav.WebdavResource;
import com.bridelin.webdav.properties.LockDiscoveryProperty;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;

public class LockXml
{
	static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/xml/LockXml.java#35 $"); }

	public static int printSuccess(WebdavResource p_resource,OutputStream p_outputStream,Context p_context) throws StorageServerException
	{
		ByteArrayOutputStream l_bytes = new ByteArrayOutputStream(1024);//use a byte array so that can throw an exception
		//if necessary before printing out the response
		PrintWriter l_out;
		try
		{
			l_out = WebdavUtil.getBufferedPrintWriter(l_bytes);
		}
		catch (InternalException l_ie)
		{
			throw new StorageServerException("LockXml:5", l_ie, p_context);
		}


		// 1. get property
		PropertyImpl l_lockDiscovery = null;
		try
		{
			// The lockdiscovery property is looked up by its ID. Its getValue text is placed below
			// between the lockdiscovery tags as it stands, with no escaping.
			l_lockDiscovery=p_resource.findProperty(LockDiscoveryProperty.LOCK_DISCOVERY.getPropertyID());
		}
		catch (UnsupportedPropertyException l_upe)
		{
			throw new StorageServerException("LockXml:75", l_upe, p_context);
		}
		catch (InvalidRequestException l_ire)
		{
			throw new StorageServerException("LockXml:98", l_ire, p_context);
		}

		// 2. return valid XML
		l_out.println(Xml.XML_HEADER);
		l_out.println("<D:prop xmlns:D=\"DAV:\">");
		l_out.println("<D:lockdiscovery>");
		l_out.println(l_lockDiscovery.getValue());
		l_out.println("</D:lockdiscovery>");
		l_out.println("</D:prop>");

		try
		{
			// The buffered body reaches the caller's stream only here, after every tag has been
			// printed.
			l_bytes.writeTo(p_outputStream);
		}
		catch (java.io.IOException l_ioe)
		{
			throw new StorageServerException("LockXml:10", l_ioe, p_context);
		}

		return 200;
	}

	//---------------------------------------------------------------
	// printError
	//---------------------------------------------------------------
	public static int printError(WebdavRequestImpl p_webdavReq, OutputStream p_outStream, WebdavResource p_resource, Enumeration p_errors,Context p_context) throws StorageServerException
	{
		// 1. calc lockdiscovery & validate
		PropertyImpl l_lockDiscovery = null;
		try
		{
			l_lockDiscovery=p_resource.findProperty(LockDiscoveryProperty.LOCK_DISCOVERY.getPropertyID());
		}
		catch (UnsupportedPropertyException l_upe)
		{
			throw new StorageServerException("LockXml:135",l_upe,p_context);
		}
		catch (InvalidRequestException l_ire)
		{
			throw new StorageServerException("LockXml:139",l_ire,p_context);
		}
		// This check runs before any output is set up, so a missing property throws with nothing
		// written to the stream.
		if (l_lockDiscovery == null)
		{
			//
			// we need it for failed dependency
			//
			throw new StorageServerException("LockXml:20",p_context);
		}


		// 2. write out errors
		ByteArrayOutputStream l_bytes = new ByteArrayOutputStream(1024);//use a byte array so that can throw an exception
		//if necessary before printing out the response
		PrintWriter l_out;
		try
		{
			l_out = WebdavUtil.getBufferedPrintWriter(l_bytes);
		}
		catch (InternalException l_ie)
		{
			throw new StorageServerException("LockXml:25", l_ie,p_context);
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
			// Every element of the enumeration must be a FileSystemEntryException, or the cast
			// throws ClassCastException.
			FileSystemEntryException l_dee = (FileSystemEntryException)p_errors.nextElement();
			l_fileName = l_dee.getEntryName();
			// The locked test comes first, so an entry matching both types gets 423. Anything that
			// is neither locked nor permission-denied gets 409 Conflict.
			if(l_dee instanceof EntryLockedException)
				l_status = "HTTP/1.1 423 Locked";
			else if(l_dee instanceof EntryPermissionDeniedException)
				l_status = "HTTP/1.1 403 Forbidden";
			else
				l_status = "HTTP/1.1 409 Conflict";

			// Precondition texts from all errors are joined in order with no separator. The result
			// is written once, after the loop.
			if(l_dee instanceof PreconditionException)
				l_precondition = l_precondition + ((PreconditionException)l_dee).getPrecondition();

			l_out.print("<D:response>");
			l_out.print(p_webdavReq.getResourceHref(l_fileName));
			l_out.println("<D:status>");
			l_out.print(l_status);
			l_out.println("</D:status></D:response>");

		}

		// With no precondition text, the responsedescription element is left out. An empty
		// enumeration yields only the 424 entry for the resource.
		if(l_precondition.length() > 0)
			l_out.println(Xml.DavElement("responsedescription", Xml.DavElement("error", l_precondition)));

		// return original resource with failed dep
		l_out.print("<D:response>");
		// The first character of the resource's name is removed before its href is built. Entry
		// names above are passed whole.
		l_out.print(p_webdavReq.getResourceHref(p_resource.getName().substring(1)));
		l_out.println("<D:propstat><D:prop>");
		// print out lockdiscovery property
		l_out.println("<D:lockdiscovery>");
		l_out.println( l_lockDiscovery.getValue());
		l_out.println("</D:lockdiscovery>");
		l_out.println("</D:prop><D:status>HTTP/1.1 424 Failed Dependency</D:status>");
		l_out.println("</D:propstat></D:response></D:multistatus>");

		try
		{
			l_bytes.writeTo(p_outStream);
		}
		catch (IOException l_ioe)
		{
			throw new StorageServerIOException("BandwidthExceededHtml:99", l_ioe,p_context);
		}

		// 207 is the Multi-Status code, matching the multistatus body written above.
		return 207;
	}

	/**
	 * p_scope becomes an element name inside DAV:lockscope, so "exclusive" gives <D:exclusive/>.
	 * p_owner is inserted unescaped as owner content, and the lock type is always write.
	 */
	public static String genRequest(String p_scope,String p_owner)
	{
		//
		// return a lock xml document to be placed
		// in the body of a lock request msg.
		//
		String l_XML = Xml.XML_HEADER;
		l_XML += "<D:lockinfo xmlns:D=\"DAV:\">\n<D:lockscope><D:" + p_scope + "/>";
		l_XML += "</D:lockscope>\n";
		l_XML += "<D:locktype><D:write/>";
		l_XML += "</D:locktype>\n";
		l_XML += "<D:owner>" + p_owner + "</D:owner>\n";
		l_XML += "</D:lockinfo>";

		return l_XML;
	}

}
