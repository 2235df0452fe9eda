package com.bridelin.webdav.xml;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Xml;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.properties.PropertyImpl;
import com.bridelin.common.properties.UnsupportedPropertyException;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.Ticket;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;
import com.bridelin.storageServer.security.api.FileSystemAdminSecurityManager;
import com.bridelin.storageServer.security.api.FileSystemSecurityManager6;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.webdav.WebdavResource;
import com.bridelin.webdav.properties.TicketDiscoveryProperty;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.Timestamp;

/**
 * This class is used during a Ticket request. It prepares the TICKETDISCOVERY
 * property value and sends it to the output stream.
 */

public class TicketXml
{
	static 
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/xml/TicketXml.java#38 $");
    }
	/**
	 * This is the success after a Ticket request: 
     * body is a XML body containing the information about the Ticket
	 * @param p_ticket the Ticket that was created
	 */
	public static int printSuccess(Ticket p_ticket, WebdavResource p_resource, OutputStream p_outStream, Context p_context)
	throws StorageServerException
    {
        PropertyImpl l_ticketDiscovery;
		try
		{ l_ticketDiscovery= p_resource.findProperty(TicketDiscoveryProperty.TICKET_DISCOVERY.getPropertyID());}
		catch(UnsupportedPropertyException l_upe) 
		{throw new StorageServerException("TicketXml:60", l_upe, p_context);}
		catch(InvalidRequestException l_ire)
		{throw new StorageServerException("TicketXml:60", l_ire, p_context);}

        // The whole reply is built in memory first, so nothing reaches the client stream until the
        // document is complete.
        ByteArrayOutputStream l_bytes = new ByteArrayOutputStream(1024);
		PrintWriter l_out;
		try {l_out = WebdavUtil.getBufferedPrintWriter(l_bytes);}
		catch (InternalException l_ie)
		{throw new StorageServerException("TicketXml:5", l_ie, p_context);}		

		l_out.println(Xml.XML_HEADER);

		l_out.println("<D:prop xmlns:D=\"DAV:\" xmlns:ns-1=\"http://www.bridelin.com/namespaces/StorageServer\">");
		l_out.println("<ns-1:ticketdiscovery>");
    
		// have to have some value that is not NULL for the client to know to display the data
		String l_discovery = "";
		if(l_ticketDiscovery != null)
		{ l_discovery = l_ticketDiscovery.getValue();}

		//need to check if the ticket is already part of the discovery info!!
		if(l_discovery.indexOf(p_ticket.getTicketKey())==-1 && p_ticket.getOwnerID()!=null)
		{
			try
			{l_discovery += getTicketDiscoveryValue(p_context, p_resource.getEntry(), p_ticket);}//append the new discovery doc
			catch(BridelinException l_xe)
			{
				// A StorageServerException is rethrown as it is; any other BridelinException is
				// wrapped so the method keeps its declared exception type.
				if (l_xe instanceof StorageServerException)
				{throw (StorageServerException)l_xe;}
				else
				{throw new StorageServerException("TicketXml:92", l_xe, p_context);}
			}
		}

		l_out.print(l_discovery);

		l_out.println("</ns-1:ticketdiscovery>");

		l_out.println("</D:prop>");

		try
		{ l_bytes.writeTo(p_outStream);}
		catch(IOException l_ioe)
		{throw new StorageServerException("TicketXml:10", l_ioe, p_context);}
		
		// Always returns 201; every failure leaves by an exception instead.
		return 201;
	}

    public static String getTicketDiscoveryValue(Context p_context, FileSystemEntry p_entry, Ticket p_ticket)
		throws BridelinException
    {
	    return getDiscoveryValue(p_context, p_entry, p_ticket);
    }

    //format for this to be passed back as the value of a TICKETDISCOVERY property:
    private static String getDiscoveryValue(Context p_context, FileSystemEntry p_entry, Ticket p_ticket)
		throws BridelinException
    {
	    String l_returnValue = "<ticket xmlns=\"http://www.bridelin.com/namespaces/StorageServer\">";

	    Timestamp l_ticketTimeout = p_ticket.getExpiration();
		// With no expiration the timeout stays at Integer.MAX_VALUE and goes out as that number,
		// not as "infinity".
		int l_timeoutIntValue = Integer.MAX_VALUE;	//infinity

		// Timeout is computed in whole seconds and takes the lock refresh latency into account
		if(l_ticketTimeout != null)
		{
			int l_lockLatency = Parameters.getLockRefreshLatencySeconds();
			// Milliseconds to the expiry, divided by 1000 and cut to whole seconds, so 90500 ms
			// left gives 90. An expiry already past gives zero or a negative count.
			int l_ticketExpires = ((int) ((l_ticketTimeout.getTime() - ServletUtil.getGMT().getTime()) / 1000));
			
			// If fewer seconds remain than the lock refresh latency, the raw count is reported;
			// otherwise the latency is taken off, e.g. 90 left with latency 30 reports Second-60.
			if( l_ticketExpires < l_lockLatency)
			{
				l_timeoutIntValue = l_ticketExpires;
			}
			else
			{
				l_timeoutIntValue = l_ticketExpires - l_lockLatency;
			}
		}

		String l_userURL = null;
		boolean l_addAccessPerms = true;
		if (p_context instanceof BridelinServletContext)
		{
			String l_ownerID = p_ticket.getOwnerID();
			// A ticket with no owner gets neither a principal URL nor read/write privileges, only
			// an empty privilege element.
			if (l_ownerID == null)
			{
				l_addAccessPerms = false;
			}
			else
			{
				Principal l_owner;
				// A ContextImpl resolves the owner through the context; any other context goes to
				// PrincipalManager.
				if (p_context instanceof ContextImpl)
				{
					l_owner = ((ContextImpl)p_context).findPrincipal(l_ownerID);
				}
				else
				{
					l_owner = PrincipalManager.findPrincipal(l_ownerID);
				}
				l_userURL = l_owner.getPrincipalURL((BridelinServletContext)p_context);
			}
		}

		String l_ticketKey = p_ticket.getTicketKey();

		l_returnValue += "<id>" + l_ticketKey + "</id>";
		if (l_userURL != null)
		{l_returnValue += "<principal-URL><href>" + l_userURL + "</href></principal-URL>";}
		l_returnValue += "<timeout>Second-"+l_timeoutIntValue+"</timeout>";
		l_returnValue += "<visits>infinity</visits>";
		l_returnValue += "<privilege>";
		if (l_addAccessPerms)
		{
			// Allow reading ACE contents if user can read but not set permissions
        	AccessControlEntry l_ace = null;
        	FileSystemSecurityManager6 l_secMgr = null;

			try{
				// When the caller may read the entry but not set its permissions, and sharing does
				// not require admin permission, the admin security manager is swapped in only for
				// the ACE lookup.
				if( !p_context.isEntryPermissionable( p_entry ) && !Parameters.getSharingRequireAdminPermission() && p_context.isEntryReadable( p_entry ) ){
					l_secMgr = p_context.getContextFileSystemSecurityManager6();
					p_context.setFileSystemSecurityManager6( FileSystemAdminSecurityManager.getInstance() );
				}
				l_ace = p_entry.getAccessControlEntry( p_ticket.getPrincipalID() );
			}
			finally{
				// Puts the caller's own security manager back even if the lookup throws, so the
				// admin manager never stays on the shared context.
				if( l_secMgr != null )
					p_context.setFileSystemSecurityManager6( l_secMgr );
			}

			// The ACE returned for the ticket principal is used directly, with no null check.
			if (l_ace.isReadable())
			{l_returnValue += "<read/>";}
			if (l_ace.isWriteable())
			{l_returnValue += "<write/>";}
		}
		l_returnValue += "</privilege>";

		//ends the new discovery doc
		l_returnValue += "</ticket>";

		// Each ticket entry ends with CRLF so that entries appended to existing discovery text
		// stay on separate lines.
		l_returnValue += "\r\n";

		return l_returnValue;
    }

}
