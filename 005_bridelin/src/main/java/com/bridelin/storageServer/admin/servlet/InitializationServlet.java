/*
 * Servlet whose only change to BridelinHttpServlet is returning true from
 * thisServletStartsWfsThreads, so the base class treats it as starting the WFS threads.
 */
package com.bridelin.storageServer.admin.servlet;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinHttpServlet;

public class InitializationServlet extends BridelinHttpServlet
{
  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/servlet/InitializationServlet.java#2 $");
  }

  @Override
  protected boolean thisServletStartsWfsThreads()
  {
    return true;
  }
}
