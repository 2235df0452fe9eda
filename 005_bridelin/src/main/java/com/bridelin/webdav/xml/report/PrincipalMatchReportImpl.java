package com.bridelin.webdav.xml.report;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;
import com.bridelin.common.api.URL;
import com.bridelin.common.api.Xml;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.security.api.GlobalGroup;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.Property;
import com.bridelin.security.api.UserBase;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.api.webApplication.ContextConfigData;
import com.bridelin.storageServer.api.webApplication.WebApplicationManager;
import com.bridelin.storageServer.api.webApplication.WebApplicationModule;
import com.bridelin.util.WebdavUtil;
import com.bridelin.webdav.WebdavRequestImpl;
import com.bridelin.webdav.WebdavResponse;
import com.bridelin.webdav.WebdavStatusImpl;
import com.bridelin.webdav.dasl.DaslResultSetImpl;
import com.bridelin.webdav.dasl.api.DaslStatement;
import com.bridelin.webdav.xml.PropfindResponse;
import com.bridelin.webdav.xml.ReportDocHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Implementation of the DAV "principal-match" report.
 * <p>
 * If the request is for a principal resource, the current user (for
 * <code>&lt;D:self/&gt;</code> or the DAV:principal-URL property) or the
 * groups the current user is a member of (for the DAV:group-member-set
 * property) are matched, provided that their principal URL path starts
 * with the request path. The matched principals are returned along with
 * the requested property values.
 * <p>
 * Otherwise, resources below the request URL whose principal property
 * equals the current user's principal ID are found with a DASL query.
 * <p>
 * An example request:
 * <p>
 * <pre>
 *	REPORT /pservlet/home/someuser HTTP/1.1
 *	Content-Type: text/xml
 *	Content-Length: xxx
 *
 *	&#60?xml version="1.0"? &#62
 *	&#60D:principal-match xmlns:D="DAV:"&#62
 *        &#60D:principal-property&#62
 *	    &#60D:owner/&#62
 *	  &#60/D:principal-property&#62
 *	  &#60D:prop&#62
 *	    &#60D:displayname/&#62
 *	    &#60D:getcontenttype/&#62
 *	  &#60/D:prop&#62
 *	&#60/D:principal-match&#62
 * </pre>
 *
 */
public class PrincipalMatchReportImpl implements Report
	{
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/xml/report/PrincipalMatchReportImpl.java#34 $");
	}
	
	private ReportDocHandler m_docHandler;
	private PrincipalMatchParserImpl m_parser;

	private static final String PRINCIPAL_URL = "principal-URL";
	private static final String GROUP_MEMBER_SET = "group-member-set";
	
	/**
	 * Constructor.
	 * 
	 * @param p_docHandler the request document handler
	 *
	 */
	public PrincipalMatchReportImpl(ReportDocHandler p_docHandler)
		{
		m_docHandler = p_docHandler;
		// The handler's parser must be a PrincipalMatchParserImpl; any other type fails here with
		// ClassCastException.
		m_parser = (PrincipalMatchParserImpl)m_docHandler.getParser();
		}

		/**
		* Accessor method returning the name of the report, in this case "principal-match"
		*/
	public String getName()
		{
		return "principal-match";
		}

		/**
		* Processes the report and writes the matching principals or resources
		* to the response.
		*
		* @param p_context the Bridelin servlet context
		* @param p_wdReq the WebDAV request object
		* @param p_status the status of the request
		* @param p_depthHeader the "Depth" header parameter specified in the request
		*
		* @exception BridelinException
		*/
	public void doReport(BridelinServletContext p_context,
                             WebdavRequestImpl p_wdReq,
                             WebdavStatusImpl p_status,
                             String p_depthHeader)
	throws BridelinException
		{
		HttpServletRequest l_req = p_context.getHttpServletRequest();
		UserBase l_user = p_context.getContextUser();
		

		// Get the properties to return for files matching
		List<PropertyID> l_requestedProps = m_parser!=null?m_parser.getPropList():new Vector<PropertyID>();


		// The depth must be 0.
		if (!p_depthHeader.equals("0")) 
			{ 
			// Only the literal "0" passes. Values such as "1" or "infinity" get 400 before any
			// matching.
			p_status.doError(p_context, 400, "The depth header must be unspecified or 0.");
			return;
			} 

		// Get the user property to match against
		PropertyID l_principalProperty = null;
		// With <D:self> there is no principal property, so l_principalProperty stays null and the
		// later branches test isSelf first.
		if(!m_parser.isSelf())
			{
			List<PropertyID> l_pps = m_parser.getPrincipalPropList();
			if((l_pps == null) || (l_pps.size() == 0)) 
				{	
				p_status.doError(p_context, 400, "<DAV:principal-property> was not specified");
				return;
				}
			// Exactly one property is required. Two children, for example owner and group, are
			// rejected rather than one being picked.
			if(l_pps.size() != 1) 
				{
				p_status.doError(p_context, 400, "<DAV:principal-property> was specified, but did not contain exactly one property.");
				return;
				}
			
			l_principalProperty = l_pps.get(0);
			}		

		// The request is for a principal resource.
		if (p_wdReq.isPrincipalRequest())
			{
			// Match the current user or its groups, as long as their principal URL
			// path lies below the request path.
			Collection<Principal> l_match = new ArrayList<Principal>();
			// Matching below is a plain character prefix test against this path. A request for
			// /users matches a principal at /users/bob, and so would a request for /user.
			String l_requestURI = p_wdReq.getRequestFullPath();

			// Self and DAV:principal-URL match only the current user, and DAV:group-member-set
			// matches its groups. Any other property leaves l_match empty, which still yields a
			// 207 with no responses.
			if(m_parser.isSelf()) 
				{
				// if <self> and if REQUEST_URI is in PrincipalCollectionSet
				if(getURLPath(l_user, p_context).startsWith(l_requestURI)) 
				{ l_match.add(l_user); }
				}
			else if(l_principalProperty.getNamespaceName().equals("DAV:") && 
					l_principalProperty.getPropertyName().equals(PRINCIPAL_URL))
			{ 
				// if requested principal URI is in PrincipalCollectionSet
				if(getURLPath(l_user, p_context).startsWith(l_requestURI)) 
				{ l_match.add(l_user); } 
			}
			else if(l_principalProperty.getNamespaceName().equals("DAV:") && 
			l_principalProperty.getPropertyName().equals(GROUP_MEMBER_SET))
			{
				// Get all the groups that the user is a member of.
				String[] l_groups = PrincipalManager.getGroupMembership(l_user);
				// Each membership name is looked up again. Names with no group, or groups that are
				// not a GlobalGroup, are skipped.
				for (int i=0; l_groups!=null && i<l_groups.length; i++)
				{
					// Find the group, if the group exists, then get its URI.
					Principal l_groupPrincipal = PrincipalManager.findGroup(l_groups[i]);
					if ((l_groupPrincipal == null) || !(l_groupPrincipal instanceof GlobalGroup))
						continue;
					
					// if requested principal URI is in PrincipalCollectionSet
					String l_groupPath = getURLPath(l_groupPrincipal, p_context);
					// Only groups under the request path are considered, and the user must then be
					// listed by getMembers.
					if(l_groupPath.startsWith(l_requestURI))
					{
						// If so, verify that the requesting user is a member of the group.
						Principal[] l_members = ((GlobalGroup)l_groupPrincipal).getMembers();
						// We have a match if the user is a member.
						for(int j=0; l_members!=null && j<l_members.length; j++)
						{
							if (l_members[j].equals(l_user)) 
							{ 
								l_match.add(l_groupPrincipal); 
								// Stop at the first equal member so that each group is added once.
								break; 
							}
						}				
					}

				} // each group
			} // end else

			// convert to array
			Principal[] l_prs = l_match.toArray(new Principal[0]);
			// do the matching and simply return principals, no property searches
			doPrincipalUrlResponse(l_prs, l_requestedProps, p_context, p_wdReq, p_status);

			} // end principal match
		else if (m_parser.isSelf())
			{
			// <self> outside a principal resource matches nothing
			doPrincipalUrlResponse(null, new Vector<PropertyID>(), p_context, p_wdReq, p_status);
			}
		else
			{
			// Not a principal request: find matching resources with a DASL query.
			
			URL l_reqUrl = null;
		
			try
				{
				// The DASL scope is the raw request URI resolved against the context. A malformed
				// one is reported as 500, not 400.
				l_reqUrl = new URL(p_context, l_req.getRequestURI());
				}
			catch (MalformedURLException l_mue)
				{
				p_status.doError(p_context, 500, "Error constructing DASL query.");
				return;
				}

			String l_url = l_reqUrl.toString();
			// The current user's principal ID is the value compared with the principal property,
			// ignoring case.
			String l_query = getDaslQueryString(l_url, l_requestedProps, 
																					l_principalProperty, l_user.getPrincipalID());

			DaslStatement l_daslStatement = new DaslStatement(l_query, p_context);

			DaslResultSetImpl l_daslRes = (DaslResultSetImpl)l_daslStatement.executeDaslQuery();
			WebdavResponse l_wdRes = new WebdavResponse(p_status, p_wdReq, p_context);
			// DASL results are written in PROPFIND form, and the select list decides which
			// properties appear.
			PropfindResponse.print(p_wdReq, l_wdRes, l_daslRes, false);
		}

    } // end doReport

    
  /**
    * Constructs a DASL search for all resources below <code>p_path</code>
    * whose property <code>p_whereProp</code> equals <code>p_value</code>
    * (case insensitive).
    * <p>
    * Example of the where condition:
    * <code>
    * <D:eq casesensitive="0">
    *   <D:prop><S:owner/></D:prop>
    *   <D:literal><![CDATA[value]]></D:literal>
    * </D:eq>
    * </code>
    *
    * @param p_path the path of the resource
    * @param p_requestedProps the properties defined for return
    * @param p_whereProp the property to match
    * @param p_value the value the property must have
    * 
    */     
private String getDaslQueryString(String p_path, List<PropertyID> p_requestedProps, 
																	 PropertyID p_whereProp, String p_value) throws InternalException
	{
	// The where property is always written with prefix S, which the query header binds to that
	// property's own namespace. Splitting the CDATA keeps a value containing ]]> intact: a]]>b
	// becomes <![CDATA[a]]]]><![CDATA[>b]]>, which reads back as a]]>b.
	String l_spec = "<D:eq casesensitive=\"0\">\n" +
									"<D:prop><S:" + p_whereProp.getPropertyName() + "/></D:prop>\n" +
									"<D:literal>" +
									"<![CDATA[" + (p_value == null ? null : p_value.replace("]]>", "]]]]><![CDATA[>")) + "]]></D:literal>\n" +
									"</D:eq>\n";

	// a temp variable for all the selected properties
	String l_select = "    <D:prop><D:getcontentlength/></D:prop>\n";
	// Collects declarations for the requested properties' namespaces, to be appended to the
	// searchrequest start tag.
	String l_nsdecl = "";

	// A null or empty list keeps the default select of getcontentlength only.
	if(p_requestedProps != null && p_requestedProps.size() > 0) 
		{
		l_select = "   <D:prop>";
		for(int i = 0; i < p_requestedProps.size(); i++) 
			{
			PropertyID l_prop = p_requestedProps.get(i);
			Namespace l_ns = l_prop.getNamespace();
			// Namespaces with ID 0 or -1 are not declared here; only their prefix is written.
			if((l_ns.getID() != 0) &&
				 (l_ns.getID() != -1))
				{
				l_nsdecl += WebdavUtil.getNamespaceDeclaration(l_ns) + " ";
				}
			l_select += "<" + WebdavUtil.getNamespacePrefix(l_ns) + l_prop.getPropertyName() + "/>";
			}
		l_select += "</D:prop>\n";
		}
	
	// a temp variable for the entire query
	String l_query = "<?xml version=\"1.0\"?>\n" + 
									 "<D:searchrequest xmlns:D=\"DAV:\"" + " xmlns:S=\""+
									 escapeXml(p_whereProp.getNamespaceName())+ "\"" + " xmlns:X=\"" +
									 "http://www.bridelin.com/namespaces/StorageServer" + "\" " + l_nsdecl + ">\n" + 
									 "<D:basicsearch>\n" +
									 "  <D:select>\n" + 
									 l_select + 
									 "  </D:select>\n" + 
									 "  <D:from>\n" + 
									 "    <D:scope>\n" +
									 "      <D:href>" + escapeXml(p_path) + "</D:href>\n" +
									 "      <D:depth>Infinity</D:depth>\n" +
									 "    </D:scope>\n" + 
									 "  </D:from>\n" + 
									 "  <D:where>\n" +
									 "  <D:and>\n" + 
									 l_spec + "  </D:and>\n" + "  </D:where>\n" +
									 "</D:basicsearch>\n" +
									 "</D:searchrequest>\n";
	 return l_query;
}    

/**
 * Encodes the XML special characters of a text for use in element
 * content or an attribute value.
 */
private static String escapeXml(String p_text)
	{
	if (p_text == null)
		{
		return null;
		}
	// Each of the five XML special characters becomes its entity, so a<b&c becomes a&lt;b&amp;c.
	// Used for the namespace attribute and the href.
	StringBuilder l_sb = new StringBuilder(p_text.length());
	for (int i = 0; i < p_text.length(); i++)
		{
		char l_c = p_text.charAt(i);
		switch (l_c)
			{
			case '&': l_sb.append("&amp;"); break;
			case '<': l_sb.append("&lt;"); break;
			case '>': l_sb.append("&gt;"); break;
			case '"': l_sb.append("&quot;"); break;
			case '\'': l_sb.append("&apos;"); break;
			default: l_sb.append(l_c);
			}
		}
	return l_sb.toString();
	}
    
//****************************************************************

// Writes a multistatus response for the matched principals. Unlike a
// regular PROPFIND response, every matched principal gets propstat
// elements for the found (200) and the missing (404) properties.
	private void doPrincipalUrlResponse(Principal[] p_match, 
											List<PropertyID> p_requestedProps, 
											BridelinServletContext p_context, 
											WebdavRequestImpl p_wdReq, 
											WebdavStatusImpl p_status) throws BridelinException
	{
		HttpServletResponse l_res = p_context.getHttpServletResponse();
		l_res.setContentType(Xml.XML_CONTENT_TYPE);

		// The whole body is buffered first so that Content-Length can be set before anything is
		// written to the response.
		ByteArrayOutputStream l_bytes = new ByteArrayOutputStream(1024);
		PrintWriter l_out = WebdavUtil.getBufferedPrintWriter(l_bytes);

		// print xml document
		l_out.println(Xml.XML_HEADER);

		// print status - multi
		p_status.setStatusCode(207);
		// Status 207 is recorded both on the request status and on the servlet response.
		l_res.setStatus(207);

		l_out.println("<D:multistatus xmlns:D=\"DAV:\">");

		List<Object[]> l_successProps = new Vector<Object[]>();
		List<Object[]> l_failedProps = new Vector<Object[]>();

		for(int i = 0; p_match!=null && i < p_match.length; i++) 
		{
			// The two lists are reused for every principal, so they are emptied at the start of
			// each pass.
			l_successProps.clear(); l_failedProps.clear();

			Property[] l_props = p_match[i].getProperties(p_context);		

			for(int j = 0; p_requestedProps!=null && j < p_requestedProps.size(); j++) 
			{
					PropertyID l_requestedProp = p_requestedProps.get(j);
					Property l_prop = null;

					// Takes the first property whose namespace name and name both equal the
					// requested ones; the comparison is exact.
					for(int k = 0; l_props!=null && k < l_props.length; k++) 
					{
						if(l_props[k].getNamespaceName().equals(
								l_requestedProp.getNamespaceName()) && l_props[k].getName().equals(
								l_requestedProp.getPropertyName())) 
							{	
							l_prop = l_props[k]; break;	
							}
					}
		
					if(l_prop != null) 
						{ 
						l_successProps.add(new Object[] { l_requestedProp, l_prop.getValue() }); 
						}
					else 
						{ 
						// A missing property is kept with a null value so that it goes into the
						// 404 propstat.
						l_failedProps.add(new Object[] { l_requestedProp, null }); 
						}
			} 

			l_out.println("  <D:response>");
			l_out.println("    <D:href>" + p_match[i].getPrincipalURL(p_context) + "</D:href>");

			// With no requested properties the response carries a bare 200 status instead of
			// propstat elements.
			if((l_successProps.size() + l_failedProps.size()) > 0) 
				{
				PropfindResponse.genPropstatElement(l_out, l_successProps, "HTTP/1.1 200 OK");
				PropfindResponse.genPropstatElement(l_out, l_failedProps, "HTTP/1.1 404 Not Found");
				}
			else l_out.println("    <D:status>HTTP/1.1 200 OK</D:status>");

			l_out.println("  </D:response>");
		}

		l_out.println("</D:multistatus>");

		// An IOException while sending is handed to the status object rather than thrown.
		try 
		{
			l_res.setContentLength(l_bytes.size());
			l_bytes.writeTo(l_res.getOutputStream());
			l_res.flushBuffer();
		}
		catch(IOException l_ioe) { p_status.doException(p_context, p_wdReq, l_ioe); }
	}


/**
 * Returns the file portion of the specified principal's URL.
 * @param p_principal a principal
 * @param p_context the context
 * @return the file portion of the URL
 */
private String getURLPath(Principal p_principal, BridelinServletContext p_context)
	{
	// On a malformed URL or a failed lookup, the exception is swallowed and the path obtained so
	// far is returned.
	String l_file = "";
	try {
		URL l_url = new URL(p_principal.getPrincipalURL(p_context));
		l_file = l_url.getFile();
	
		// get webapp info
		ContextConfigData l_config = p_context.getContextConfigData();
		WebApplicationModule l_app = WebApplicationManager.getWebApplicationModuleFromContextConfig(l_config);
		
		// If file starts with the principal out prefix of the webapp that is executing,
		// then remove the prefix and return
		if(l_file.startsWith(l_app.getPrincipalServletOutPrefix()))
			{
			// Strips the running webapp's principal servlet prefix so the path is comparable with
			// the request path. With prefix /principals, /principals/users/bob becomes /users/bob.
			l_file = l_file.substring(l_app.getPrincipalServletOutPrefix().length());
			}
		
	
	} catch (MalformedURLException l_mue) {
		CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_mue);
	} catch (BridelinException l_xe) {
		CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_xe);
	}
	
	return l_file;
	
	} // end getURLPath

	}
