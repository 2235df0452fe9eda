/*
 * Lets admin code read request parameters the same way whether or not the request is multipart.
 * The constructor checks the request type once. For a multipart request it builds a
 * MultipartContentHandler and keeps it, and all later reads go through that handler; otherwise
 * reads go to the servlet request. The action parameter is read once, up front.
 */
package com.bridelin.storageServer.admin;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.util.api.MultipartContentHandler;
import com.bridelin.util.api.ServletUtil;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

/**
 * Wrapper class to allow for both multi-part and regular
 * http requests to be uniformly processed.
 *
 */
public class AdminRequest {

   static
   {
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/AdminRequest.java#12 $");
   }

   private String                    m_action;
   private MultipartContentHandler   m_multipartContentHandler;
   private HttpServletRequest        m_req;

   private static final String ACTION_PARAMETER = "action";

   /**
    * If the http request is a multi-part request, parse the values contained in
    * the request.
    */
   public AdminRequest(HttpServletRequest p_req) throws IOException, BridelinException {
      m_req = p_req;

      //multi-part request
      if( MultipartContentHandler.isMultipartRequest(p_req)) {
          m_multipartContentHandler = new MultipartContentHandler(p_req);
          // In both branches a missing action becomes an empty string, never null.
          m_action = m_multipartContentHandler.getParameterValue(ACTION_PARAMETER, "");
      }
      else {
          //regular http request
          m_action = ServletUtil.getStringParameter(p_req, ACTION_PARAMETER, "");
      }
   }


   public String getAction() {
      return m_action;
   }


   public boolean isMultipartRequest() {
      // The handler is assigned only in the constructor, so a non-null handler is the sole marker
      // of multipart mode.
      return ( m_multipartContentHandler != null );
   }


   public MultipartContentHandler getMultipartContentHandler() {
      return m_multipartContentHandler;
   }


   public String getStringParameter(String p_parameter, String p_defaultValue) {
      // A multipart request never falls back to the raw request parameters, so one request always
      // has one parameter source.
      if ( m_multipartContentHandler != null ) {
         return m_multipartContentHandler.getParameterValue(p_parameter, p_defaultValue);
      }
      else {
         return ServletUtil.getStringParameter(m_req, p_parameter, p_defaultValue);
      }
   }


   public HttpServletRequest getRequest() {
      return m_req;
   }
}
