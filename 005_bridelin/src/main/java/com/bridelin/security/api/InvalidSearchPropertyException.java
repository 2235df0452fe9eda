package com.bridelin.security.api;

import com.bridelin.common.PreconditionException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Xml;

/**
 * The InvalidSearchPropertyException is thrown when a property that was requested
 * to be returned or used in a query target is not searchable.
 *
 */
public class InvalidSearchPropertyException
		extends    WFSSecurityException
		implements PreconditionException
{
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/security/api/InvalidSearchPropertyException.java#1 $");
	}

    private String m_namespace;
    private String m_name;

 	public InvalidSearchPropertyException( String p_namespace, String p_name )
    {
    	super( "An invalid search property was specified" );
		m_namespace = p_namespace;
		m_name = p_name;
    }

    // HTTP 403 Forbidden
    public int getStatusCode()
    {
        return 403;
    }

    /**
     * Builds an element that names the property which could not be searched, using its name and
     * namespace as given.
     */
    public String getPrecondition()
    {
		return Xml.DavElement( "non-searchable-property",
		 					   "<"+m_name+" xmlns=\""+m_namespace+"\" />");
    }
}
