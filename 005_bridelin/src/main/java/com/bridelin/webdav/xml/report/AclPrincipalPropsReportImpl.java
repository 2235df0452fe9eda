/*
 * Answers the "acl-principal-prop-set" report by collecting the distinct principals named in the
 * requested resource's access control entries, looking up each requested property on each of them,
 * and sending a 207 multistatus body. doReport first checks the doc handler, the depth and the
 * request kind, then calls getUniquePrincipals, then calls findProperty for every pair of
 * principal and requested property. The property list comes from the parser that the constructor
 * takes from the doc handler. The body is built in memory so its length is known before anything
 * is sent.
 */
package com.bridelin.webdav.xml.report;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Xml;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.Property;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.ReportNotSupportedException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;
import com.bridelin.util.WebdavUtil;
import com.bridelin.webdav.WebdavRequestImpl;
import com.bridelin.webdav.WebdavStatusImpl;
import com.bridelin.webdav.xml.PropfindResponse;
import com.bridelin.webdav.xml.ReportDocHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletResponse;

public class AclPrincipalPropsReportImpl implements Report {
    /*
     * Registers this class's version string from the VCS
     * system.
     */
    static {
	ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/xml/report/AclPrincipalPropsReportImpl.java#44 $");
    }

    public AclPrincipalPropsReportImpl(ReportDocHandler p_docHandler) {
	m_docHandler = p_docHandler;
	// The doc handler's parser must be a SinglePropElementParserImpl, or this cast throws
	// ClassCastException when the report is constructed.
	m_parser = (SinglePropElementParserImpl)m_docHandler.getParser();
    }

    public String getName() {
	return "acl-principal-prop-set";
    }

    public void doReport(BridelinServletContext p_context, WebdavRequestImpl p_wdReq,
			 WebdavStatusImpl p_status, String p_depthHeader)
	throws BridelinException {
	if (m_docHandler == null) {
	    p_status.doError(p_context, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, null);
	    return;
	}

	// p_depthHeader is dereferenced here, so a null value throws; any value other than "0", for
	// example "1", gives a 400.
	if (!p_depthHeader.equals("0")) {
	    p_status.doError(p_context, HttpServletResponse.SC_BAD_REQUEST,
			     "Depth must be 0 or unspecificed");
	    return;
	}

	if (p_wdReq.isPrincipalRequest()) {
	    throw new ReportNotSupportedException(p_context);
	}

	// With no parser the list stays empty, so each principal's response holds only its href.
	List<PropertyID> l_propList = new Vector<PropertyID>();
	if (m_parser != null) {
	    l_propList = m_parser.getPropList();
	}

	List<Principal> l_principals = getUniquePrincipals(p_context, p_wdReq);

	// prepare buffer and send header
	HttpServletResponse l_res = p_context.getHttpServletResponse();
	l_res.setContentType(Xml.XML_CONTENT_TYPE);
	ByteArrayOutputStream l_bytes = new ByteArrayOutputStream(1024);
	PrintWriter l_out = WebdavUtil.getBufferedPrintWriter(l_bytes);
	l_out.println(Xml.XML_HEADER);
	// 207 Multi-Status
	p_status.setStatusCode(207);
	l_res.setStatus(207);
	
	// mandatory tags
	l_out.println("<D:multistatus " +
		      WebdavUtil.getNamespaceDeclaration(Namespace.findDavNamespace()) + ">");
	
	// generate response info for each entry
	for (int i = 0; i < l_principals.size(); i++) {
	    Principal l_principal = l_principals.get(i);
	    List<Object[]> l_successProps = new Vector<Object[]>();
	    List<Object[]> l_failedProps = new Vector<Object[]>();
	    
	    for (int j = 0; j < l_propList.size(); j++) {
		PropertyID l_requestedProp = l_propList.get(j);
		// The principal's properties are fetched again for every requested property; findProperty
		// returns the first entry matching both name and namespace.
		Property l_prop = findProperty(l_principal.getProperties(p_context),
					       l_requestedProp.getPropertyName(),
					       l_requestedProp.getNamespaceName());
		// A property that exists but has a null value is reported like a missing one, in the 404
		// propstat.
		if (l_prop == null || l_prop.getValue() == null) {
		    l_failedProps.add(new Object[]{l_requestedProp, null});
		} else {
		    l_successProps.add(new Object[]{l_requestedProp, l_prop.getValue()});
		}
	    }
	    
	    // generate response element for every Principal
	    l_out.println("  <D:response>");
	    l_out.println("    " + Xml.DavElement("href", l_principal.getPrincipalURL(p_context)));
	    // With an empty property list both propstat elements are skipped.
	    if (l_successProps.size() + l_failedProps.size() > 0) {
		PropfindResponse.genPropstatElement(l_out, l_successProps, "HTTP/1.1 200 OK");
		PropfindResponse.genPropstatElement(l_out, l_failedProps, "HTTP/1.1 404 Not Found");
	    }
	    l_out.println("  </D:response>");
	}
	
	l_out.println("</D:multistatus>");

	// set content length and output stream
	try {
	    // The length is taken from the buffered bytes before they are copied to the servlet
	    // stream; an IOException is passed to p_status instead of being thrown.
	    l_res.setContentLength(l_bytes.size());
	    l_bytes.writeTo(l_res.getOutputStream()); 
	    l_res.flushBuffer();
	} catch (IOException l_ioe) {
	    p_status.doException(p_context, p_wdReq, l_ioe);
	}
    }

    /**
     * Creates a list containing all unique Principals that have
     * access rights to this resource.
     */
    protected List<Principal> getUniquePrincipals(BridelinServletContext p_context,
						  WebdavRequestImpl p_wdReq)
	throws StorageServerException, BridelinException {
	List<Principal> l_principals = new Vector<Principal>();
	FileSystemEntry l_fse = p_wdReq.getWebdavResource().getEntry();
	AccessControlEntry[] l_aces = l_fse.getPrincipalAccessControlEntries();

	for (int i = 0; i < l_aces.length; i++) {
	    String l_principalID = l_aces[i].getPrincipalID();
	    // These shared pseudo-principal IDs are skipped, so they never get a response element of
	    // their own.
	    if (l_principalID.equals("ALL_PRINCIPALS@PUBLIC") ||
		l_principalID.equals("AUTHENTICATED@PUBLIC") ||
		l_principalID.equals(PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID)) {
		continue;
	    }
	    // OWNER@PUBLIC is replaced by the entry's actual owner ID, so the owner is resolved like
	    // any named principal.
	    if (l_principalID.equals("OWNER@PUBLIC")) {
		l_principalID = l_fse.getEntryOwnerPrincipalID();
	    }

	    // The lookup goes through the ContextImpl when the context is one, and otherwise through
	    // the static PrincipalManager.
	    Principal l_principal = (p_context instanceof ContextImpl) ?
		((ContextImpl)p_context).findPrincipal(l_principalID) :
		PrincipalManager.findPrincipal(l_principalID);

	    // IDs that resolve to null are dropped and repeats are filtered with contains. For
	    // example, ACEs for user A, OWNER@PUBLIC with owner A, and AUTHENTICATED@PUBLIC yield a
	    // list holding only A.
	    if (l_principal != null && !l_principals.contains(l_principal)) {
		l_principals.add(l_principal);
	    }
	}

	return l_principals;
    }

    /**
     * Finds the specified property.
     */
    protected Property findProperty(Property[] p_props, String p_name, String p_namespace) {
	// A null array ends the loop at once, so the result is null, the same as when nothing matches.
	for (int i = 0; p_props != null && i < p_props.length; i++) {
	if (p_props[i].getName().equals(p_name) &&
	    p_props[i].getNamespaceName().equals(p_namespace)) {
	    return p_props[i];
	}
	}
	return null;
    }

    private ReportDocHandler m_docHandler;
    private SinglePropElementParserImpl m_parser;
}
