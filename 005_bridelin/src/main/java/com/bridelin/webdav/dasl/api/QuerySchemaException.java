/*
 * A ContextException that also records a VirtualServer and an href string. Both are set once in
 * the constructor, never changed afterward, and returned by the getters as stored, null included.
 */
package com.bridelin.webdav.dasl.api;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.Context;

public class QuerySchemaException extends ContextException
{
  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/dasl/api/QuerySchemaException.java#17 $");
  }
  
  private String m_href;
  private VirtualServer m_virtualServer;

  /**
   * No message is passed up; only the Context reaches the superclass.
   */
  public QuerySchemaException(VirtualServer p_virtualServer, String p_href, Context p_context)
  {
    super(p_context);
    m_href=p_href;
    m_virtualServer=p_virtualServer;
  }

  public String getHref()
  {
    return m_href;
  }

  public VirtualServer getVirtualServer()
  {
    return m_virtualServer;
  }
}
