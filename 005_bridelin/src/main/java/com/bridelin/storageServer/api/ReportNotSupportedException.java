/*
 * Context exception that also acts as a precondition failure: callers that handle it as a
 * PreconditionException get a fixed status code and the DAV element for supported-report.
 */
package com.bridelin.storageServer.api;

import com.bridelin.common.ContextException;
import com.bridelin.common.PreconditionException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Xml;
import com.bridelin.security.api.Context;

public class ReportNotSupportedException extends ContextException implements PreconditionException
{

    //constructor(s)
    public ReportNotSupportedException(Context p_context)
    {
        super(p_context);
    }

    @Override
    public int getStatusCode()
    {
        // Every instance returns 403, whatever its context.
        return 403;
    }

    @Override
    public String getPrecondition()
    {
        return Xml.DavElement("supported-report");
    }
      static {
          ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/ReportNotSupportedException.java#18 $");
      }

}
