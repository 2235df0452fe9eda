/*
 * Answers a WebDAV principal-search-property-set report with an XML list of every searchable
 * principal property, each paired with a localized description. doReport checks the depth, writes
 * the document into an in-memory buffer and calls genPrincipalSearch once per property with the
 * same writer and message bundle. It then sends the buffer with an exact content length.
 */
package com.bridelin.webdav.xml.report;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.Xml;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.properties.Namespace;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.PropertyName;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.util.WebdavUtil;
import com.bridelin.webdav.WebdavRequestImpl;
import com.bridelin.webdav.WebdavStatusImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

public class PrincipalSearchPropertySetReportImpl implements Report
  {
  
  static 
    {
    ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/webdav/xml/report/PrincipalSearchPropertySetReportImpl.java,v 51.2 2006/09/13 02:09:38 devone Exp $");
    }
  
  /**
  * Return the name of this report type:
  *    principal-search-property-set
  */
  public String getName()
    {
    return "principal-search-property-set";
    }
    
  public void doReport(BridelinServletContext p_context, WebdavRequestImpl p_wdReq, WebdavStatusImpl p_status, String p_depthHeader) throws BridelinException
    {
    // Only a depth of exactly "0" is accepted; otherwise a 400 goes out through the status object
    // and no XML is written.
    if(!p_depthHeader.equals("0"))
      {
      p_status.doError(p_context,400,"Depth must be 0 or unspecificed");
      return;
      }
    HttpServletResponse l_res = p_context.getHttpServletResponse();
    l_res.setContentType(Xml.XML_CONTENT_TYPE);

    // The whole body is built in memory first, so its exact byte size is known when the content
    // length is set before any byte goes to the client.
    ByteArrayOutputStream l_bytes = new ByteArrayOutputStream(1024);
    PrintWriter l_out = WebdavUtil.getBufferedPrintWriter(l_bytes);

    l_out.println(Xml.XML_HEADER);
    p_status.setStatusCode(200);
    l_out.println( "<D:principal-search-property-set " + WebdavUtil.getNamespaceDeclaration(Namespace.findDavNamespace()) + ">");

	PropertyName[] l_searchableProps = PrincipalManager.getSearchableProperties();
	// A null array still yields a valid document, just an empty root element.
	if(l_searchableProps != null)
		{
		// One bundle is chosen from the Accept-Language header and used for every property's
		// description.
		MessageBundle l_bundle = PrincipalManager.getPropertyMessageBundle( p_context.getHttpServletRequest().getHeader("Accept-Language") );
		for(int i = 0;i < l_searchableProps.length; i++)
			{
			genPrincipalSearch(l_out, l_searchableProps[i], l_bundle);
			}
		}

    l_out.println("</D:principal-search-property-set>");

    try
      {
      l_res.setContentLength(l_bytes.size());
      l_bytes.writeTo(l_res.getOutputStream());
      l_res.flushBuffer();
      }
    catch(IOException l_ioe)
      {
      // A write failure is reported through the status object rather than thrown to the caller.
      p_status.doException(p_context, p_wdReq, l_ioe);
      }
    }
  
  protected void genPrincipalSearch(PrintWriter p_out, PropertyName p_prop, MessageBundle p_bundle)
    {
    p_out.println( "  <D:principal-search-property>" );

    p_out.print( "    <D:prop>" );
    // DAV: properties reuse the D prefix declared on the root, while any other namespace is
    // declared inline; for example, name "foo" in "urn:x" prints <foo xmlns="urn:x" />.
    if(p_prop.getNamespaceName().equals( "DAV:" ))
      p_out.print( "<D:" + p_prop.getName() + "/>");
    else
      p_out.print( "<" + p_prop.getName() + " xmlns=\"" + p_prop.getNamespaceName() + "\" />");
    p_out.println( "</D:prop>" );

    // xml:lang takes the bundle's own locale, so it names the language the description is actually
    // written in.
    p_out.print( "    <D:description xml:lang=\"" + p_bundle.getLocale() + "\" >" );
    p_out.print( p_bundle.getString(p_prop.getMessageName()) );
    p_out.println( "</D:description>" );

    p_out.println( "  </D:principal-search-property>" );
    }
  }
