/*
 * Builds a security context for a portlet request. The constructor stores the request and
 * response, then resolves the virtual server from the request's scheme, host and port, using the
 * default virtual server when none matches. It then determines the context user and passes it to
 * ContextImpl.setUser. The user comes from the portlet session's authentication; when there is
 * none, the core principal manager's unauthenticated principal is used instead. For an
 * authenticated user, a short-lived second context is created only to add and commit a
 * UserLoginSuccessfulEvent, and is then rolled back and dropped.
 */
package com.bridelin.security;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.URL;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.events.UserLoginSuccessfulEventImpl;
import com.bridelin.security.api.AuthenticationException;
import com.bridelin.security.api.ContextFactory;
import com.bridelin.security.api.PortletSessionManager;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.security.api.BridelinCorePrincipalManager;
import com.bridelin.security.api.BridelinPortletContext;
import com.bridelin.storageServer.api.webApplication.ServletContextConfigData;
import com.bridelin.storageServer.api.webApplication.WebApplicationManager;
import com.bridelin.storageServer.api.webApplication.WebApplicationModule;
import com.bridelin.util.XSSLog;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Properties;

import javax.portlet.PortletRequest;
import javax.portlet.PortletResponse;

public class BridelinPortletContextImpl
    extends ContextImpl
    implements BridelinPortletContext
{
	public BridelinPortletContextImpl(PortletRequest p_req, PortletResponse p_res, Properties p_prop) throws BridelinException 
	{
		// Delegates with an empty context-parameter map, so the servlet context configuration
		// lookup in getUserFromRequest gets no extra parameters.
		this(p_req, p_res, p_prop, new HashMap<String, String>());
    }
	
	public BridelinPortletContextImpl(PortletRequest p_req, PortletResponse p_res, Properties p_prop, HashMap<String, String> p_contextParams) throws BridelinException
	{
		super(p_prop);
        try
        {
	        m_req = p_req;
	        m_res = p_res;
	        // Must run before getUserFromRequest, which reuses m_virtualServer for the login event
	        // instead of searching the request again.
	        m_virtualServer = findVirtualServer(p_req);
	        if (m_virtualServer == null)
	        {
	            // findVirtualServer returns null both when no server matches and when the URL
	            // can't be built; in either case the default virtual server is used.
	            m_virtualServer = VirtualServer.getDefaultVirtualServer();
	        }
	        // May return null: if getUserFromAuthentication throws AuthenticationException, no
	        // user was obtained and null is passed to setUser below.
	        UserBase l_user = getUserFromRequest(p_req, p_res, p_contextParams);
	        if (XSSLog.m_bBridelinUserTrace)
	        {
	            if (l_user != null)
	            {
	                XSSLog.log(23, "BridelinPortletContextImpl - Constructor:99", 
	                           "Setting context user: "+l_user.getID()+" principalID: "+l_user.getPrincipalID());
	            }
	            else
	            {
	                XSSLog.log(23, "BridelinPortletContextImpl - Constructor:99", "NULL context user. ");
	            }
	        }

	        // Called last, so the user is set only after the virtual server and user lookups have
	        // finished without throwing.
	        super.setUser(l_user);        
        }
        catch (Exception l_ex)
        {
        	XSSLog.logException(23, "BridelinPortletContextImpl:90", l_ex);
            // Any other exception, including runtime ones, is wrapped in InternalException so the
            // constructor only throws BridelinException.
            if (l_ex instanceof BridelinException)
            {
                throw (BridelinException)l_ex;
            }
            throw new InternalException("BridelinPortletContextImpl:85", l_ex);
        }
	}
	
	
	////////////////////////// BridelinPortletContext //////////////////////////

	@Override
	public PortletRequest getPortletRequest()
	{
		return m_req;
	}

	@Override
	public PortletResponse getPortletResponse()
	{
		return m_res;
	}

	@Override
	public VirtualServer getVirtualServer()
	{
		return m_virtualServer;
	}

	////////////////////////// Utility //////////////////////////
	
    private UserBase getUserFromRequest(PortletRequest p_req, PortletResponse p_res, HashMap<String, String> p_contextParams) throws BridelinException
    {
        UserBase l_user = null;
        ContextImpl l_context = null;
        // In the constructor m_virtualServer is already assigned before this runs, so the request
        // is searched again only if it is still null.
        VirtualServer l_server = (m_virtualServer != null) ? m_virtualServer : findVirtualServer(p_req);
        try
        {
            try
            {
                l_user = PortletSessionManager.getUserFromAuthentication(p_req);
                boolean l_usingUnauthenticatedUser = false;
                
                // no authenticated user: fall back to the unauthenticated principal
                if (l_user == null)
                {
                	BridelinCorePrincipalManager l_xyCoreInstance = PrincipalManager.getBridelinCorePrincipalManagerImpl();
                    l_user = l_xyCoreInstance.getUnauthenticatedPrincipal(); 
                    // Marks the fallback so that the login event below is raised only for a user
                    // that came from authentication.
                    l_usingUnauthenticatedUser = true;
                }
                
                // a context is used to fire a UserLoginSuccessfulEvent for authenticated users
                try
                {
                
                    // Created for both kinds of user, with a null second argument; only the
                    // authenticated branch adds anything to it.
                    l_context = (ContextImpl)ContextFactory.create(l_user , null);
                    ServletContextConfigData l_configData = ServletContextConfigData.getServletContextConfig
                    (
                        p_req.getContextPath(), p_contextParams
                    );
                	
	                if (!l_usingUnauthenticatedUser)
	                {
	                    WebApplicationModule l_module = WebApplicationManager
                        	.getWebApplicationModuleFromContextConfig(l_configData);
                	
	                    l_context.addEvent
                    (
                        new UserLoginSuccessfulEventImpl
                        (
                            l_user,
                            l_module,
                            l_configData,
                            l_server,
                            "unknownIpAddress",
                            false
                        ), false
	                    );
	                    // Commits the pending login event; the finally block below still rolls
	                    // back and discards this context afterwards.
	                    l_context.commitContext();
	                }
                }
                
                finally
                {
                    if (l_context != null)
                    {
                        // Runs on every path once the context exists (after commit, when no event
                        // was added, or when an exception is thrown), so the temporary context
                        // never outlives this method.
                        l_context.rollbackContext();
                        l_context = null;
                    }
                }
            }
            
            catch (AuthenticationException l_ae)
            {
                if (XSSLog.m_bBridelinUserTrace)
                {
                    // The failure is only logged, and only when tracing is on; it is not rethrown.
                    // l_user is still null if getUserFromAuthentication threw, or holds the user
                    // already found if a later step threw.
                    XSSLog.logException(23, "BridelinPortletContextImpl:234", "Login failure \n", l_ae);
                }
            }

            return l_user;
        }
        catch (Exception l_ex)
        {
            XSSLog.logException(23, "BridelinPortletContextImpl.getSesssionUser():90", l_ex);
            if (l_ex instanceof BridelinException)
            {
                throw (BridelinException)l_ex;
            }
            // BridelinException passes through unchanged; any other exception, including runtime
            // ones, is wrapped in InternalException.
            throw new InternalException("BridelinPortletContextImpl.getSesssionUser():85", l_ex);
        }
    }    
	
	/**
	 * Returns the VirtualServer object matching the PortletRequest's scheme,
	 * server name and port.
	 * 
	 * @param p_req the PortletRequest
	 * @return VirtualServer object, or null if the URL could not be built
	 */
    private VirtualServer findVirtualServer(PortletRequest p_req)
    {
        VirtualServer l_vServer = null;
        String l_serverName = p_req.getServerName();
        int l_port = p_req.getServerPort();
        String l_scheme = p_req.getScheme();
        String l_protocol = "http";
        // https is chosen when the scheme says so in any letter case or the port is 443. For
        // example, scheme http on port 443 gives https on 443, and scheme HTTPS on port 8443 gives
        // https on 8443; anything else is http.
        if((l_scheme != null && l_scheme.equalsIgnoreCase("https")) || l_port == 443)
            l_protocol = "https";
        URL l_url = null;
        try
        {
            // Syntax is protocol, host, port, "" <-- place holder for the rest of the construct
            l_url = new URL(l_protocol, l_serverName, l_port, "");
        }
        catch(MalformedURLException e){ return null; }

        if(l_url != null) // Should never be null, but if that happens, just return null
        {
            // The lookup key is built only from protocol, host and port; the request path plays no
            // part.
            l_vServer = VirtualServer.find(l_url);
        }

        return l_vServer;
    }

	
	////////////////////////// Data //////////////////////////
	
	private PortletRequest m_req = null;
	/**
	 * Request and response references are kept as given and handed back unchanged by the
	 * accessors.
	 */
	private PortletResponse m_res = null;
	/**
	 * Set once in the constructor, to the matched virtual server or the default one.
	 */
	private VirtualServer m_virtualServer = null;
	
    static
    {
        // Runs once when the class is loaded, recording this class with ClassVersionCache.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/security/BridelinPortletContextImpl.java#15 $");
    }
}
