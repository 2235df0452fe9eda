package com.bridelin.storageServer.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.URL;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.Xml;
import com.bridelin.common.properties.Namespace;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.webdav.properties.SupportedPrivilegeSetProperty;

import java.net.MalformedURLException;

public abstract class EntryPermissionDeniedException extends FileSystemEntryException
{
   static 
   {
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/api/EntryPermissionDeniedException.java#1 $");
   }

    /**
     * Kept here so getEntryPrecondition can check whether the context is a servlet context.
     */
    private Context m_context;

	/**
	* Creates an instance for the given entry.
	*
	* @param p_virtualServer The VirtualServer on which the exception occurred.
	* @param p_entryName The name of the FileSystemEntry involved in the exception.
	* @param p_context Current operating context.
	*/
	public EntryPermissionDeniedException(VirtualServer p_virtualServer, String p_entryName, Context p_context) {
        super( p_virtualServer, p_entryName, p_context );
        m_context = p_context;
	}

    /**
     * Builds the DAV need-privileges element for this entry, or an empty
     * string when no servlet context is available.
     */
    protected String getEntryPrecondition( int p_neededPrivilege )
    {
        // Building the entry URL needs a servlet context; any other context, including null, gives
        // an empty precondition.
        if( !( m_context instanceof BridelinServletContext ))
            return "";

        try
        {
            // The entry name is made HTTP-safe before it goes into the URL.
            String urlString =
                    ( new URL(( BridelinServletContext )m_context, ServletUtil.string2HttpSafe( getEntryName())) ).toString();
            if( urlString == null )
                return "";
    
            String href = Xml.DavElement( "href", urlString );
            // The resource element holds the href followed by the needed privilege element.
            String resource = Xml.DavElement( "resource", href + SupportedPrivilegeSetProperty.privilege( p_neededPrivilege ));
            // The outer element declares the ACL namespace so clients can parse it.
            String needPrivs = Xml.DavElement( "need-privileges", resource, WebdavUtil.getNamespaceDeclaration( Namespace.findAclNamespace()));
            return needPrivs;
        }
        catch( MalformedURLException xe )
        {
            // A bad URL gives an empty precondition rather than failing the error report itself.
            return "";
        }

        
    }

}
