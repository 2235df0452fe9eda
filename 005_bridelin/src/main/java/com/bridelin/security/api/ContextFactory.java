/*
 * Builds the four kinds of security context, each by constructing its implementation class
 * directly from the arguments. The caller picks a method by what it holds: a portlet request and
 * response, a servlet request and response, servlet objects plus inbound and outbound servlet
 * prefixes, or only a user with no request at all.
 */
package com.bridelin.security.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.HTTPContextImpl;
import com.bridelin.security.BridelinPortletContextImpl;
import com.bridelin.security.BridelinServletContextImpl;

import javax.portlet.PortletRequest;
import javax.portlet.PortletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*
 * ContextFactory.java
 */
 
/** Constructs {@link BridelinPortletContext}, {@link BridelinServletContext}, {@link HTTPContext} and {@link Context} objects.
*/

public class ContextFactory
{
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/security/api/ContextFactory.java#1 $");
	}
	
	public static BridelinPortletContext createPortletContext( PortletRequest p_req,
															  PortletResponse p_res,
															  java.util.Properties p_prop )
	throws BridelinException
	{
		return new BridelinPortletContextImpl(p_req,p_res,p_prop);
	}
	
	/**
	 * The overload that takes just a request, response and properties returns a servlet context.
	 * Adding the two prefix strings selects the HTTPContext variant below.
	 */
	public static BridelinServletContext create( HttpServletRequest p_req,
                                               HttpServletResponse p_res,
                                               java.util.Properties p_prop ) 
        throws BridelinException
    {
            return new BridelinServletContextImpl( p_req, p_res, p_prop );
        }
    
	public static HTTPContext create( HttpServletRequest p_req,
									  HttpServletResponse p_res,
									  java.util.Properties p_prop,
									  String p_servletInPrefix,
                                      String p_servletOutPrefix) 
		throws BridelinException
	{
		return new HTTPContextImpl( p_req, p_res, p_prop, p_servletInPrefix, p_servletOutPrefix );
	}

	/**
	 * Needs no request or response, so it serves work done outside a web call on behalf of a given
	 * user.
	 */
	public static Context create( UserBase p_user, java.util.Properties p_prop )
		throws BridelinException
	{	
		return new ContextImpl( p_user, p_prop);
	}
	
	/**
	 * Private because the class only holds static factories.
	 */
	private ContextFactory() {}
	
}
