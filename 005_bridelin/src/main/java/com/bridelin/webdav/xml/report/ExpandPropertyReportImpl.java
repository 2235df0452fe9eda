package com.bridelin.webdav.xml.report;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;
import com.bridelin.common.api.URL;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.Xml;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.common.properties.PropertyImpl;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.Property;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.util.Tree;
import com.bridelin.util.WebdavUtil;
import com.bridelin.webdav.NoBridelinResource;
import com.bridelin.webdav.WebdavRequestImpl;
import com.bridelin.webdav.WebdavResource;
import com.bridelin.webdav.WebdavStatusImpl;
import com.bridelin.webdav.api.WebdavRequest;
import com.bridelin.webdav.xml.PropfindResponse;
import com.bridelin.webdav.xml.ReportDocHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletResponse;

/**
 * This is the implementation of the "expand-property" report
 */

public class ExpandPropertyReportImpl implements Report {

    static {
	ClassVersionCache.addClass(
	"$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/xml/report/ExpandPropertyReportImpl.java#28 $");    

    }

    //create the Report with the passed document
    public ExpandPropertyReportImpl(ReportDocHandler p_docHandler) {
	m_docHandler = p_docHandler;
	m_parser = (ExpandPropertyParserImpl)m_docHandler.getParser();
    }

    /**
     * Get the name of the report (the top element's name).
     */
    public String getName() {
	return "expand-property";
    }

    /**
     * Performs the report and writes the multistatus response.
     * @param p_context The context for this request.
     * @param p_wdReq The webdav request for this report.
     * @param p_status Used to hold the return status of the response object.
     * @param p_depthHeader the value corresponding to the depth header, if present
     */
    public void doReport(BridelinServletContext p_context, WebdavRequestImpl p_wdReq,
			WebdavStatusImpl p_status, String p_depthHeader)
	throws BridelinException {

	// The context is kept in a field because the recursive helpers use it; this makes an instance
	// usable by only one request at a time.
	m_context = p_context;

	ByteArrayOutputStream l_bytes = new ByteArrayOutputStream(1024);	
	PrintWriter l_out = WebdavUtil.getBufferedPrintWriter(l_bytes);

	l_out.println(Xml.XML_HEADER);

	// mandatory tags
	l_out.print("<D:multistatus ");
	l_out.print(WebdavUtil.getNamespaceDeclaration(Namespace.findDavNamespace()));
	l_out.println(">\n");

	// Need to calculate base URL for arbitrary properties
	String l_url = null;
	try {
	    // If URL building fails, an error is sent but the report still runs with a null URL.
	    l_url = (new URL(p_context, p_wdReq.getRequestFullPath())).toString();
	} catch (MalformedURLException l_mfe) {
	    //this should never happen
	    p_status.doError(p_context, HttpServletResponse.SC_NOT_FOUND,
			     "Could not construct URL");
	}

	// Expansion starts at depth 0 with the root's children, the top-level properties from the
	// request body.
	expand(l_out, l_url, 0, m_parser.getPropertyTree().getChildren(), p_wdReq);	

	//finish off and send the data to the client
	l_out.println("</D:multistatus>");
	HttpServletResponse l_res = p_context.getHttpServletResponse();
	// 207 Multi-Status
	p_status.setStatusCode(207);
	l_res.setContentType(Xml.XML_CONTENT_TYPE);
	l_res.setStatus(207);

	try {
	    l_res.setContentLength(l_bytes.size());
	    l_bytes.writeTo(l_res.getOutputStream());
	    l_res.flushBuffer();
	} catch (IOException l_ioe) {
	    p_status.doException(p_context, p_wdReq, l_ioe);
	}
    }

    /**
     * Expands a single resource. Writes out 'response' element for resource
     * @param p_requestedPropertyTree the trees of properties to be expanded
     */
    private void expand(PrintWriter p_out, String p_url, int p_depth, Tree[] p_requestedPropertyTree, WebdavRequest p_wdReq)
	throws BridelinException {

	// start the response
	p_out.println("<D:response>");
	p_out.println("<D:href>" + p_url + "</D:href>");

	// check recursion limit
	if (++p_depth >= RECURSION_LIMIT) {
	    p_out.println(Xml.DavElement("status", FORBIDDEN_STATUS));
	} else {

	    // Retrieve properties from resource 
	    RequestedProperty[] l_props = getRequestedProperties(p_url, p_requestedPropertyTree, p_wdReq);
	    // Null means the href is neither a principal nor a resource, reported per response as 502.
	    if (l_props == null) {
		// not finding the property is really a bad gateway
		p_out.println(Xml.DavElement("status", BADGATEWAY_STATUS));
	    } else {
		List<Object[]> l_notFoundProperties = new Vector<Object[]>();
		List<Object[]> l_foundProperties = new Vector<Object[]>();
		// for each property added to the property tree	
		for (int i = 0; i < l_props.length; i++) {
		    if (!l_props[i].isFound()) {
			// add properties that are not found to that group
			l_notFoundProperties.add(new Object[] {
			    l_props[i].getPropertyID(), null
			});
		    } else {

			Tree[] l_propsToExpand = l_props[i].getPropertiesToExpand();
			String l_value = l_props[i].getValue();

			// Only found properties that have nested property requests and a non-empty value are
			// expanded inline; the rest are grouped into the plain 200 propstat.
			if (l_propsToExpand != null && 
			    l_propsToExpand.length > 0 &&
			    l_value != null &&
			    l_value.length() > 0) {

			    // write out property's value as a 'propfind' response
			    p_out.print("<D:propstat>");
			    p_out.print("    <D:prop");
			    
			    Namespace l_ns = l_props[i].getPropertyID().getNamespace();
			    // Namespace ID 0 and empty names get no declaration here, because they are assumed
			    // to be declared already.
			    if (l_ns.getID() != 0 && l_ns.getName().length() > 0) {
				p_out.print(" " + WebdavUtil.getNamespaceDeclaration(l_ns));
			    }

			    p_out.print("><" + WebdavUtil.getNamespacePrefix(l_ns) + 
					l_props[i].getPropertyID().getPropertyName() + " ");
			    
			    // declare the namespaces used in the property's value
			    PropertyImpl l_prop = l_props[i].getPropertyImpl();
			    if (l_prop != null) {
				// Namespaces used inside the value are declared on the property element, so the
				// copied value markup stays well formed.
				Namespace[] l_nss = l_prop.getPropertyValueNamespaces().toArray(new Namespace[0]);
				for (int j = 0; j < l_nss.length; j++) {
				    p_out.print(WebdavUtil.getNamespaceDeclaration(l_nss[j]) + " ");
				}
			    }
			    p_out.print(">");

			    int l_hrefStart, l_hrefEnd;

			    // Each href is written as a nested response in place of the href text, and the
			    // text around it is kept. Only the literal "<D:href>" prefix is recognised; a
			    // missing closing tag makes the substring fail.
			    while ((l_hrefStart = l_value.indexOf("<D:href>")) > -1) {
				p_out.print(l_value.substring(0, l_hrefStart));
				l_hrefEnd = l_value.indexOf("</D:href>");
				
				// The offset 8 skips "<D:href>" and 9 skips "</D:href>". For example,
				// "<D:href>/a</D:href>x" expands "/a" and leaves "x".
				expand(p_out, l_value.substring(l_hrefStart + 8, l_hrefEnd), p_depth, 
				       l_propsToExpand, p_wdReq);

				l_value = l_value.substring(l_hrefEnd + 9);
			    }

			    p_out.print(l_value);
			    p_out.print("</" + WebdavUtil.getNamespacePrefix(l_props[i].getPropertyID().getNamespace()) + 
					l_props[i].getPropertyID().getPropertyName() + ">");
			    p_out.println("</D:prop>");
			    p_out.println("<D:status>" + FOUND_STATUS + "</D:status>");
			    p_out.println("</D:propstat>");
			} else {
			    // add found properties to the group if there are no more 
			    // properties to be expanded
			    l_foundProperties.add(new Object[] {
				l_props[i].getPropertyID(), l_props[i].getValue()
			    });
			}
		    }
		}

		// write out the found and not found properties for this resource
		PropfindResponse.genPropstatElement(p_out, l_foundProperties, FOUND_STATUS);
		PropfindResponse.genPropstatElement(p_out, l_notFoundProperties, NOTFOUND_STATUS);
	    } // else l_props exists
	}
	p_out.println("</D:response>");
    }

    /**
     * Returns properties from given resource's URL and a tree of property information.
     *
     * @param p_url url of resource to retrieve properties from
     * @param p_requestedPropertyTree trees of property information
     * @return array of RequestedProperties, or null if the url is neither a principal nor a resource
     */
    private RequestedProperty[] getRequestedProperties(String p_url, Tree[] p_requestedPropertyTree, WebdavRequest p_wdReq)
	throws BridelinException {

	List<RequestedProperty> l_return = new ArrayList<RequestedProperty>();

	// the requested properties occur one link deeper in the tree
	PropertyID[] l_requestedProps = new PropertyID[p_requestedPropertyTree.length];
	for (int i = 0; i < p_requestedPropertyTree.length; i++) {
	    l_requestedProps[i] = (PropertyID)p_requestedPropertyTree[i].getNode();
	}

	// Principal URLs are tried first, so a URL that is both a principal and a resource is treated
	// as a principal.
	Principal l_principal = PrincipalManager.findPrincipalByURL(p_url, m_context);

	if (l_principal != null) {
	    Property[] l_props = l_principal.getProperties(m_context);
	    // find the matching properties for this principal
	    for (int i = 0; i < l_requestedProps.length; i++) {

		boolean l_found = false;
		// Only the first property with a matching namespace and name is used.
		for (int j = 0; !l_found && j < l_props.length; j++) {
		    if (l_requestedProps[i].getNamespaceName().equals(l_props[j].getNamespaceName()) &&
			l_requestedProps[i].getPropertyName().equals(l_props[j].getName())) {
			
			// matching namespace and name
			l_return.add(new RequestedProperty(
			    l_requestedProps[i], 
			    l_props[j].getValue(), 
			    p_requestedPropertyTree[i].getChildren())
			);
			
			l_found = true;
		    }
		}
	
		if (!l_found) {
		    // not found as principal property
		    l_return.add(new RequestedProperty(l_requestedProps[i]));        
		}
	    }
	} else {
	    WebdavResource l_resource = getWebdavResourceFromUrl(p_url);
	    // A NoBridelinResource is treated like no resource at all.
	    if (l_resource == null || l_resource instanceof NoBridelinResource) {
		// not a principle url and not a resource url -> bad gateway
		return null;
	    }    

	    // haven't found a principal. Perhaps this is a link to a webdav resource?
	    // see if we can find arbitrary live property from webdav resource
	    for (int i = 0; i < l_requestedProps.length; i++) {	
		PropertyImpl l_prop = l_resource.findProperty(l_requestedProps[i]);
		// Only properties found by findProperty are expanded; anything else is reported as 404.
		if (l_prop == null) {
		    // not found as an arbitrary property; could be a live property, but we don't expand those
		    l_return.add(new RequestedProperty(l_requestedProps[i]));
		} else {
		    l_return.add(new RequestedProperty(
			l_requestedProps[i], l_prop, p_requestedPropertyTree[i].getChildren())
		    );
		}
	    }
	}

	return l_return.toArray(new RequestedProperty[0]);
    }

    /**
     * Holds a requested property and, if found, its value and the properties to expand.
     */
    private static class RequestedProperty {
	
	private RequestedProperty(PropertyID p_id) {
	    m_id = p_id;
	    m_found = false;
	}
	
	private RequestedProperty(PropertyID p_id, String p_value, Tree[] p_expand) {
	    m_id = p_id;
	    m_value = p_value;
	    m_found = true;
	    m_expand = p_expand;
	}

	private RequestedProperty(PropertyID p_id, PropertyImpl p_prop, Tree[] p_expand) {
	    m_id = p_id;
	    m_value = p_prop.getValue();
	    m_prop = p_prop;
	    m_found = true;
	    m_expand = p_expand;
	}
	
	private boolean isFound() {
	    return m_found;
	}
	
	private PropertyID getPropertyID() {
	    return m_id;
	}
	
	private Tree[] getPropertiesToExpand() {
	    return m_expand;
	}
	
	private String getValue() {
	    return m_value;
	}

	private PropertyImpl getPropertyImpl() {
	    return m_prop;
	}

	private PropertyID m_id;
	private PropertyImpl m_prop;
	private boolean m_found;
	private String m_value;
	
	private Tree[] m_expand;
    }

    /**
     * Somewhat inefficient method to retrieve a web resource from a url
     * Constructs a virtualserver from a url, then retrieves the webdav resource, if there
     * is one. 
     *
     * @return webdav resource or null if the passed string is not a webdav resource url 
     */
    private WebdavResource getWebdavResourceFromUrl(String p_url) {

	VirtualServer l_vs = null;

	try {
	    l_vs = VirtualServer.find(new URL(p_url));
	} catch (MalformedURLException l_mue) {
	    return null;
	}

	// will return a NoBridelinResource or an actual WebdavResource
	try {
	    // The flag passed as true is left as it stands; a lookup error is swallowed and reported
	    // as no resource.
	    return WebdavResource.getWebdavResource(l_vs, p_url, true, m_context);
	} catch (BridelinException l_xe) {
	    CustomLog.swallowExceptionWithoutLogging
		    ("Historical reasons, should be once checked and corrected", l_xe);
	}

	return null;
    }

    private ReportDocHandler m_docHandler;
    private ExpandPropertyParserImpl m_parser;
    private BridelinServletContext m_context;

    // statuses to be added to property groups
    private static final String FOUND_STATUS = "HTTP/1.1 200 OK";
    private static final String FORBIDDEN_STATUS = "HTTP/1.1 403 Forbidden";
    private static final String NOTFOUND_STATUS = "HTTP/1.1 404 Not Found";
    private static final String BADGATEWAY_STATUS = "HTTP/1.1 502 Bad Gateway";

    private static final int RECURSION_LIMIT = 10;
}
