package com.bridelin.webdav.xml.report;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Xml;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.security.api.MatchQuotaExceededException;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalArray;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.Property;
import com.bridelin.security.api.PropertyName;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.util.WebdavUtil;
import com.bridelin.webdav.WebdavRequestImpl;
import com.bridelin.webdav.WebdavStatusImpl;
import com.bridelin.webdav.xml.PropfindResponse;
import com.bridelin.webdav.xml.ReportDocHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

import javax.servlet.http.HttpServletResponse;

/**
 * Performs the principal-property-search report request and generates the response. The
 * <code>doReport()</code> takes in the request properties, runs the principal search, and
 * generates the responses.
 *
 * @version $Revision: 51.2 $
 * @see PrincipalMatchReportImpl
 * @see PrincipalPropertySearchParserImpl
 */
public class PrincipalPropertySearchReportImpl implements Report
{
    private ReportDocHandler m_docHandler;
    private PrincipalPropertySearchParserImpl m_parser;

    static
    {
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/webdav/xml/report/PrincipalPropertySearchReportImpl.java,v 51.2 2006/09/13 02:09:38 devuser Exp $");
    }

    public PrincipalPropertySearchReportImpl(ReportDocHandler p_docHandler)
    {
        m_docHandler = p_docHandler;
        if (m_docHandler != null)
            m_parser = (PrincipalPropertySearchParserImpl)m_docHandler.getParser();
    }

    /**
     * Gets the name of the report.
     *
     * @return Report name
     */
    public String getName()
    {
        return "principal-property-search";
    }

    /**
     * Performs a search for all principals who have a specified property query and
     * responds with the specified properties in the <code>prop</code> element.
     *
     * @param p_context The servlet context
     * @param p_wdReq Webdav Request
     * @param p_status The status object where we store the status. See WebdavStatusImpl
     * @param p_depthHeader Set from the Depth: header
     * @exception BridelinException
     */
    public void doReport(BridelinServletContext p_context, WebdavRequestImpl p_wdReq, WebdavStatusImpl p_status, String p_depthHeader) throws BridelinException
    {
        // p_depthHeader must not be null. Any value other than "0", including an empty header, is
        // rejected with 400.
        if (! p_depthHeader.equals("0"))
        {
            p_status.doError(p_context, HttpServletResponse.SC_BAD_REQUEST, "Depth must be 0");
            return;
        }

        // These defaults apply when there is no parser: empty search criteria and no selected
        // properties.
        String l_searchValues[] = new String[0];
        PropertyName l_searchProps[] = new PropertyName[0];
        Vector l_selectProps;
        if (m_parser != null)
        {
            l_searchProps = m_parser.getSearchProps();
            l_searchValues = m_parser.getSearchValues();
            l_selectProps = new Vector(m_parser.getSelectProps());
        }
        else
            l_selectProps = new Vector();

        HttpServletResponse l_res = p_context.getHttpServletResponse();

        l_res.setContentType( Xml.XML_CONTENT_TYPE );
        // The body is built in memory so that its length is known for Content-Length, and nothing
        // reaches the client if the search throws.
        ByteArrayOutputStream l_bytes = new ByteArrayOutputStream( 1024 );
        PrintWriter l_out = WebdavUtil.getBufferedPrintWriter( l_bytes );
        l_out.println(Xml.XML_HEADER);

        PrincipalArray l_pr = null;
        if (p_wdReq.isPrincipalRequest())
        {
            l_pr = PrincipalManager.searchPrincipalURLSpace(p_wdReq.getRequestFullPath(), l_searchProps,
                l_searchValues, Parameters.getMaxPrincipalSearchResults(), p_context);
        }
        else
        {
            // Outside the principal URL space, principals are searched from the root only when the
            // request asked to apply the search to the principal collection set. Otherwise the
            // reply is an empty multistatus.
            if (m_parser.getApplyToPrincipalCollectionSet())
                l_pr = PrincipalManager.searchPrincipalURLSpace("/", l_searchProps, l_searchValues,
                    Parameters.getMaxPrincipalSearchResults(), p_context);
        }
        Principal []l_prs = null;
        if (l_pr != null)
        {
           // A stopped query aborts the report before the 207 status or any body is sent, so a
           // truncated principal list is never returned as a complete result.
           if (l_pr.wasQueryStopped())
              throw new MatchQuotaExceededException();
            l_prs = l_pr.getPrincipals();
        }

        // 207 Multi-Status
        p_status.setStatusCode(207);
        l_res.setStatus(207);

        l_out.println("<D:multistatus " + WebdavUtil.getNamespaceDeclaration(Namespace.findDavNamespace()) + ">");

        for (int i = 0; l_prs != null && i < l_prs.length; i++)
        {
            // get the properties
            Vector l_successProps = new Vector();
            Vector l_failedProps = new Vector();

            Property[] l_props = l_prs[i].getProperties(p_context);
            for (int j = 0; l_selectProps != null && j < l_selectProps.size(); j++)
            {
                PropertyID l_selectProp = (PropertyID) l_selectProps.elementAt(j);
                Property l_prop = findProperty(l_props, l_selectProp.getNamespaceName(), l_selectProp.getPropertyName());
                // A property that is absent, or present with a null value, is reported in the 404
                // propstat.
                if (l_prop != null && l_prop.getValue() != null)
                    l_successProps.add(new Object[]{l_selectProp, l_prop.getValue()});
                else
                    l_failedProps.add(new Object[]{l_selectProp, null});
            }

            // multi-status
            l_out.println("  <D:response>");
            l_out.println(Xml.DavElement("href", l_prs[i].getPrincipalURL(p_context)));
            // With no properties selected, each principal gets a plain 200 status instead of
            // propstat elements.
            if (l_successProps.size() + l_failedProps.size() > 0)
            {
                PropfindResponse.genPropstatElement(l_out, l_successProps, "HTTP/1.1 200 OK");
                PropfindResponse.genPropstatElement(l_out, l_failedProps, "HTTP/1.1 404 Not Found");
            }
            else
                l_out.println("    <D:status>HTTP/1.1 200 OK</D:status>");
            l_out.println("  </D:response>");
        }
        l_out.println("</D:multistatus>");

        try
        {
            // Fill the output stream with our contents
            l_res.setContentLength( l_bytes.size() );
            l_bytes.writeTo( l_res.getOutputStream() );
            l_res.flushBuffer();
        }
        catch ( IOException l_ioe )
        {
            // By this point the status and Content-Length may already be set on the response.
            p_status.doException(p_context, p_wdReq, l_ioe);
        }
    }

    /**
     * The only public constructor requires a doc handler, so this private one keeps other classes
     * from creating an instance without one.
     */
    private PrincipalPropertySearchReportImpl()
    {}

    /**
     * Finds if a property is in an array of properties.
     *
     * @param props The array of properties
     * @param p_ns The namespace to find
     * @param p_name The name of the property to find
     * @return The found property, or <code>null</code> if no properties found
     */
    private Property findProperty(Property[] props, String p_ns, String p_name)
    {
        for (int i = 0; i < props.length; i++)
        {
            // Both namespace and name must match exactly (case-sensitive), and the first match
            // wins. props must not be null.
            if (props[i].getNamespaceName().equals(p_ns) && props[i].getName().equals(p_name))
                return props[i];
        }
        return null;
    }
}
