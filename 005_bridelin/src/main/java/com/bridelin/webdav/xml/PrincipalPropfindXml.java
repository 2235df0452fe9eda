/*
 * Writes a WebDAV multistatus XML reply to a PROPFIND on a list of principal URL maps. The reply
 * is built in an in-memory byte buffer, gzip-compressed when the request asks for it, and handed
 * to EncodingUtil, which flushes it in chunks once the buffer passes 200000 bytes. print writes
 * the root element and then calls printResponseElement once per map. In PROP mode, namespaces are
 * gathered from the selected properties and declared once on the root; in the other modes, each
 * response element declares the namespaces of its own map's properties. Within each response,
 * found properties go in a 200 propstat and missing ones in a 404 propstat.
 */
package com.bridelin.webdav.xml;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Xml;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.properties.Namespace;
import com.bridelin.security.api.Property;
import com.bridelin.security.api.PropertyName;
import com.bridelin.security.api.URLMap;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.StorageServerIOException;
import com.bridelin.util.EncodingUtil;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.webdav.api.WebdavStatus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PrincipalPropfindXml{

		/**
		 * p_mode is compared against "PROP" and "PROPNAME"; any other value is handled like
		 * ALLPROP. p_selectProps is read only in PROP mode. p_status is set to 207 only when the
		 * whole body is written without an exception.
		 */
		public static void print(BridelinServletContext p_context, URLMap[] p_maps, WebdavStatus p_status, PropertyName[] p_selectProps, String p_mode) throws BridelinException{

		// write the multistatus prefix
		// then write a response element for each URLMap
		HttpServletRequest l_req = p_context.getHttpServletRequest();
		HttpServletResponse l_res = p_context.getHttpServletResponse();

		EncodingUtil l_chunk = null;
		boolean l_bUseGzip = EncodingUtil.isGzipRequested(l_req);
		l_res.setContentType(Xml.XML_CONTENT_TYPE);
        l_res.setHeader("Date", WebdavUtil.formatHTTPDate(ServletUtil.getGMT()));
		// All XML is written into this buffer, not to the response stream; EncodingUtil later
		// copies the buffered bytes to the response.
		ByteArrayOutputStream l_bytes = new ByteArrayOutputStream(1024);
		try
		{
			// Try-with-resources closes the writer before the outer finally runs, so with gzip the
			// compressed stream is completed in l_bytes before finish sends the last bytes.
			try(	
					PrintWriter l_out = l_bUseGzip ? WebdavUtil.getBufferedPrintWriter(new GZIPOutputStream(l_bytes,1024)) : WebdavUtil.getBufferedPrintWriter(l_bytes);
					)
			{
				if (l_bUseGzip)
				{
					l_res.setHeader("Content-Encoding","gzip");
				}

				// Built after the Content-Encoding header is set, so that the header is in place
				// before any flush commits the response.
				l_chunk = new EncodingUtil(l_res, EncodingUtil.isChunkedAllowed(l_req));

				final int l_maxSizeBuffer = 200000;	// buffer size at which to flush

				l_out.println(Xml.XML_HEADER);
				l_out.print("<D:multistatus xmlns:D=\"DAV:\"");

				// With no maps, the root tag is closed at once and the body is an empty
				// multistatus element.
				if (p_maps.length>0)
				{
					Map<String,Namespace> l_namespacesInScope = null;

					if (p_mode.equals("PROP"))
					{
						// search for namespaces in props - other modes declare them on each response element
						l_namespacesInScope = getNamespacesInScope(p_selectProps);
						printNamespacesInScope(l_namespacesInScope, l_out );
					}
					l_out.println(">");

					for (int i=0; i<p_maps.length;i++)
					{
						// The size is checked only between response elements, so one large element
						// can push the buffer well past the limit before it is flushed. Under
						// gzip, the count is of compressed bytes.
						if (l_bytes.size() > l_maxSizeBuffer)
						{
							try
							{
								// the flush commits the response, so the status must be set first
								l_res.setStatus(207);
								l_chunk.flush(l_bytes);
							}
							catch(IOException l_ioe)
							{
								throw new StorageServerIOException("PrincipalPropfindXml:163",l_ioe,p_context);
							}
						}
						printResponseElement(p_context,l_out,p_maps[i],
											p_mode,p_selectProps, l_namespacesInScope);
						}
				}
				else
				{
					l_out.println(">");
				}

				l_out.println("</D:multistatus>");

	            // Status 207 is set here after the closing tag is written, and on the response also
	            // just before any chunk flush. An exception thrown before either leaves both statuses unset.
	            p_status.setStatusCode(207);
				l_res.setStatus(207);
			}
			catch(IOException l_ioe)
			{
				throw new StorageServerIOException("PrincipalPropfindXml:134",l_ioe,p_context);
			}
			catch(InternalException l_ie)
			{

				throw new StorageServerException("PrincipalPropfindXml:136",l_ie,p_context);
			}
		}
		finally
		{
			// l_chunk stays null if an exception occurs before it is created; in that case nothing
			// from the buffer is sent.
			if (l_chunk != null)
			{
				try
				{
					// This runs on success and on failure alike, so a partly written body may
					// still be sent. An IOException here replaces any exception already
					// propagating.
					l_chunk.finish(l_bytes);
				}
				catch(IOException l_ioe)
				{
					throw new StorageServerIOException("PrincipalPropfindXml:143",l_ioe,p_context);
				}

			}
		}
    }

	public static void printResponseElement(BridelinServletContext p_context,PrintWriter p_out,URLMap p_map,
											String p_mode,
	                                        PropertyName[] p_selectProps,
											Map<String,Namespace> p_namespacesInScope)
        throws BridelinException
    {
		// PROP mode uses the caller's selection and the root-level namespace map. The other modes
		// use the map's own properties and build a new namespace map for this element only.
		PropertyName[] l_props;
        if (p_mode.equals("PROP"))
        {
            l_props = p_selectProps;
			p_out.println("<D:response>");
        }
		else // mode is PROPNAME OR ALLPROP
		{
            l_props = p_map.getProperties();

			// search through the properties and map them into namespaces
			p_namespacesInScope = getNamespacesInScope(l_props);

			p_out.print("<D:response");
			printNamespacesInScope( p_namespacesInScope, p_out );
			p_out.println(">");
		}

        p_out.println("    "+Xml.DavElement("href",p_map.getURL()));

        boolean l_anyPropsFound = false; // if no prop was found we dont print "<D:prop><D:status>..." elements
        List<PropertyName> l_notFound = new java.util.ArrayList<PropertyName>();

        for (int i=0; i<l_props.length;i++)
        {
            // A property is looked up by namespace name and local name; a null result puts it in
            // the 404 group.
            Property l_found = p_map.getProperty(l_props[i].getNamespaceName(),l_props[i].getName());
            if (l_found != null)
            {
                if(!l_anyPropsFound)
                {
                    p_out.println("    <D:propstat>");
                    p_out.println("        <D:prop>");
                    l_anyPropsFound = true;
                }

                Namespace l_ns = p_namespacesInScope.get(l_props[i].getNamespaceName());
				String l_tag = WebdavUtil.getNamespacePrefix(l_ns)+l_props[i].getName();

                p_out.print("<"+l_tag);
                // PROPNAME forces a null value, so each found property prints as an empty element.
                // For example, displayname with value "x" prints as
                // <D:displayname>x</D:displayname> in ALLPROP mode but as <D:displayname/> in
                // PROPNAME mode.
                String l_value = p_mode.equals("PROPNAME") ? null : l_found.getValue();
                if (l_value==null || l_value.length()==0)
                {
					// empty element, e.g. <D:displayname/>
                    p_out.print("/>");
				}
                else
                {
                    p_out.print(">"+l_value);
                    p_out.print("</"+l_tag+">");
                }
            }
            else
            {
                l_notFound.add(l_props[i]);
            }
        }

        // All found properties share one propstat with a 200 status.
        if (l_anyPropsFound)
        {
            p_out.println();
            p_out.println("       </D:prop>");
            p_out.println("     <D:status>HTTP/1.1 200 OK</D:status>");
            p_out.println("     </D:propstat>");
        }

        if (l_notFound.size()>0)
        {
            p_out.println("   <D:propstat>");
            p_out.println("      <D:prop>");
            for (int i=0; i<l_notFound.size();i++)
            {
                PropertyName l_prop = l_notFound.get(i);
                p_out.print(Xml.Element(
                    WebdavUtil.getNamespacePrefix(p_namespacesInScope.get(l_prop.getNamespaceName())),
                    l_prop.getName(),null,null));
            }
            p_out.println();
            p_out.println("       </D:prop>");
            p_out.println("     <D:status>HTTP/1.1 404 Not Found</D:status>");
            p_out.println("   </D:propstat>");
        }

        p_out.println("</D:response>");
    }

    private static Map<String,Namespace> getNamespacesInScope(PropertyName[] p_props) throws InternalException
    {
        // The map is keyed by namespace URI. Hashtable throws NullPointerException if a property's
        // namespace name is null.
        Map<String,Namespace> l_namespacesInScope =  new java.util.Hashtable<String,Namespace>(10);
		// add the DAV: namespace since this is always included by the caller (see print method)
		l_namespacesInScope.put("DAV:",Namespace.findDavNamespace());

        for (int i=0; i<p_props.length;i++)
        {
			// if we already have the namespace for this uri then no need to add it again
            if( !l_namespacesInScope.containsKey(p_props[i].getNamespaceName()))
			{
                // An unknown namespace URI gets a temporary Namespace, so every property still
                // receives a prefix in the output.
                Namespace l_ns = Namespace.find( p_props[i].getNamespaceName() );
                if(l_ns == null)
                {
                    l_ns = Namespace.getTemporaryNamespace(p_props[i].getNamespaceName());
                }
                l_namespacesInScope.put( l_ns.getName(),l_ns );
            }
        }
        return l_namespacesInScope;
    }


    private static void printNamespacesInScope( Map<String,Namespace> p_namespacesInScope, PrintWriter p_out )
    {
		if (p_namespacesInScope != null)
		{
			// The values are copied into a HashSet so that each distinct Namespace object is
			// declared once.
			WebdavUtil.printListOfNamespaces(new java.util.HashSet<Namespace>(p_namespacesInScope.values()) ,p_out);
		}
		else if (XSSLog.m_bWebDavTrace)
		{
			// This is logged only when the map is null and webdav tracing is on; otherwise a null
			// map prints no declarations.
			XSSLog.log(29,"PrincipalPropfindXml:253","Warning: no namespaces passed into printNamespacesInScope");
		}
    }

    static
        {
            // Registers this class's version identifier with ClassVersionCache when the class is
            // first loaded.
            ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/xml/PrincipalPropfindXml.java#32 $" );
        }
}
