package com.bridelin.common.api;

import com.bridelin.common.ParameterMaster;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * Rejects any incoming requests when the server is shutting down.
 */
public class ServerShutdownFilter implements Filter
{
   static { com.bridelin.common.api.ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/api/ServerShutdownFilter.java#2 $"); };

   public void init(FilterConfig p_filterConfig) throws ServletException { }


   /**
    * Requests that are rejected never reach p_chain.doFilter; the 503 or the response written by
    * the availability check is the whole reply.
    */
   public void doFilter(ServletRequest p_req, ServletResponse p_res, FilterChain p_chain ) throws IOException, ServletException
      {
      // If the server is shutting down, return an error code instead of processing the request
      if ( ParameterMaster.isSystemShuttingDown() )
         {
         ((HttpServletResponse)p_res).sendError( HttpServletResponse.SC_SERVICE_UNAVAILABLE );
         }
      // Only process the request if WFS is available
      else if ( BridelinHttpServlet.checkWFSAvailability((HttpServletResponse)p_res) )
         {
         p_chain.doFilter(p_req, p_res );
         }
      }


   public void destroy() { }

}
