package com.bridelin.webdav.api;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.BridelinServletContext;

import javax.servlet.ServletContext;

/**
 * Read-only view of an incoming WebDAV request, giving its path, server and body details for code
 * outside the implementation.
 */
public interface WebdavRequest
    {
       //returns the ServletContext this request is running in. This is necessary for performing methods
       //that require a ServletContext (such as a Surrogate).
       public ServletContext getServletContext();

       //returns full path to file/folder in request
	   public String getRequestFullPath();

       //indicates if there was a trailing slash in the hrequest
       public boolean isRequestSlashTerminated();

       //returns server name for the client request
       public String getRequestServerName();

       //returns VirtualServer for the client hrequest
       public VirtualServer getRequestVirtualServer();

       //return http://server:port for the  client request
       public String getSchemeServer(BridelinServletContext p_context);

       //indicates if the request is a bad request
	   public boolean isBadRequest();

       //if there is a body
       public boolean hasBody();

       //is it only a principal
       public boolean isPrincipalRequest();
    }
