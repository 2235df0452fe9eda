/*
 * Parses an incoming WebDAV or principal-servlet HTTP request once, in the constructor, into
 * values that later handlers read: the in and out servlet prefixes, the server name, the entry
 * path with its prefix and trailing slash removed, whether a body is present, and client quirks.
 * Prefixes come from the HTTP context or the web application module, falling back to Parameters
 * when lookup fails. If stripping the inbound prefix throws ParseException, the bad-request flag
 * is set and the constructor returns early, leaving the path and href fields unset.
 * getWebdavResource loads the resource lazily from the stored path and caches it. The href
 * builders join m_hrefStart (scheme, server and outbound prefix, ending in one slash) with a path
 * and wrap the result in a D:href element.
 */
package com.bridelin.webdav;

import com.bridelin.common.api.URL;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.Directory;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.security.HTTPContextImpl;
import com.bridelin.security.api.HTTPContext;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.webApplication.ContextConfigData;
import com.bridelin.storageServer.api.webApplication.WebApplicationManager;
import com.bridelin.storageServer.api.webApplication.WebApplicationModule;
import com.bridelin.util.EncodingUtil;
import com.bridelin.util.QuirkyUserAgent;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.webdav.api.BadRequestException;
import com.bridelin.webdav.api.WebdavRequest;

import java.text.ParseException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public class WebdavRequestImpl implements WebdavRequest {
    /**
     * p_isPrincipalServlet decides which inbound prefix is stripped from the URI and whether the
     * request is flagged as a principal request.
     */
    public WebdavRequestImpl(BridelinServletContext p_context, ServletContext p_servContext, boolean p_isPrincipalServlet) {
        m_servContext = p_servContext;
        m_badRequest = false;
        m_principalRequest = false;
        m_context = p_context;
        // Whether a body is present is decided once, from the headers, before any prefix work.
        m_hasBody = hasBody(p_context);
        ContextConfigData l_config = p_context.getContextConfigData();
        WebApplicationModule l_app = null;
        try{
			
			// An HTTPContext supplies the WebDAV prefixes through the HTTPContextImpl cast. Any
			// other context gets them from the web application module found through its config.
			// Either way, a BridelinException falls back to the Parameters defaults.
			if (p_context instanceof HTTPContext){
				m_servletInPrefix =((HTTPContextImpl)p_context).getWebdavServletInPrefix();
            	m_servletOutPrefix = ((HTTPContextImpl)p_context).getWebdavServletOutPrefix();
			}
			else {
        		l_app = WebApplicationManager.getWebApplicationModuleFromContextConfig(l_config);
				m_servletInPrefix = l_app.getWebdavServletInPrefix();
        		m_servletOutPrefix = l_app.getWebdavServletOutPrefix();
			}

        }catch (BridelinException l_xe) {
            XSSLog.logException(0, "WebdavRequestImpl:97", l_xe);
            // use Parameters:
            m_servletInPrefix = Parameters.getWebdavServletInPrefix();
            m_servletOutPrefix = Parameters.getWebdavServletOutPrefix();
        }

        try{
        	// Reuses the module from the block above. It is still null when the context was an
        	// HTTPContext or the earlier lookup threw, and then the lookup is retried here.
        	if(l_app == null)
        		l_app = WebApplicationManager.getWebApplicationModuleFromContextConfig(l_config);
            m_principalServletInPrefix = l_app.getPrincipalServletInPrefix();
            m_principalServletOutPrefix = l_app.getPrincipalServletOutPrefix();
        }catch (BridelinException l_xe) {
            XSSLog.logException(0, "WebdavRequestImpl:111", l_xe);
            // use Parameters:
            m_principalServletInPrefix = Parameters.getPrincipalServletInPrefix();
            m_principalServletOutPrefix = Parameters.getPrincipalServletOutPrefix();
        }

        // m_servletInPrefix and m_servletOutPrefix apply to WebdavServlet requests;
        // principal servlet requests use the principal prefixes.

        m_req = p_context.getHttpServletRequest();
        // strip out port if the port is port 80.
        int l_port = m_req.getServerPort();
        // Only port 80 is omitted, whatever the scheme; for example host "h" on 8443 becomes
        // "h:8443". getSchemeServer instead omits the scheme's own default port.
        if (l_port > -1 && l_port != 80) {
            StringBuffer l_serverName = new StringBuffer(m_req.getServerName());
            l_serverName.append(":");
            l_serverName.append(l_port);
            m_serverName = l_serverName.toString();
        }else {
            m_serverName = m_req.getServerName();
        }

        m_virtualServer = p_context.getVirtualServer();


        String l_fullName = "";

        //check if this is the MS mini redir or MS data access client
        String l_uri = m_req.getRequestURI();
		// The mini-redirector's URI has its last "//" collapsed. The two user-agent flags together
		// drive isRootOptionsRequired.
		String l_userAgent = m_req.getHeader("User-Agent");
        if (l_userAgent != null) {
            if (l_userAgent.indexOf(MS_MINI_REDIR) > -1) {
                l_uri = fixReceivedURI(l_uri);
				m_isMiniRedir = true;
            }else if ( l_userAgent.indexOf(MS_DATA_ACCESS) > -1)
				m_isMSDataAccess = true;
        }

        // treatment for OPTIONS * and OPTIONS /

        if ( (m_req.getMethod().equals("OPTIONS"))  &&
             (
                 (l_uri.equals("*"))
                 || (l_uri.equals("/"))
             )
        ) {
    		// OPTIONS on "*" or "/" maps straight to the root, with no prefix stripping.
    		l_fullName = "/";
        }else {

          try {
            if(p_isPrincipalServlet) {
                l_fullName = WebdavUtil.stripPrefixFromURI(l_uri, m_principalServletInPrefix);
                m_principalRequest = true;
            }else {
                l_fullName = WebdavUtil.stripPrefixFromURI(l_uri, m_servletInPrefix);
            }
          }catch(ParseException l_pe) {
            // Returning here leaves m_direntName, m_finalSlash and m_hrefStart unset, so callers
            // must check isBadRequest first.
            m_badRequest = true;
            return;
          }
        }

        // collapse /./ segments
        l_fullName = l_fullName.replaceAll("/\\./", "/");

        // convert path that ends in /. to /
        if ( l_fullName.endsWith("/.") ) {
            // After the /./ collapse, "/a/./b/." becomes "/a/b/." and then "/a/b/".
            l_fullName = l_fullName.substring(0, l_fullName.length() - 1);
        }

        // The trailing slash is recorded before it is stripped, so isRequestSlashTerminated still
        // reports it; for example "/docs/" sets m_finalSlash to true.
        if (l_fullName.endsWith("/")) {
            m_finalSlash = true;
            //remove the final slash:
            m_direntName = FileSystemUtil.stripTrailingSlash(l_fullName);
        } else {
            m_finalSlash = false;
            m_direntName = l_fullName;
        }

        // The slash is forced here so the href builders can drop a leading slash from their paths
        // without losing the separator.
        m_hrefStart = getSchemeServer(p_context) + m_servletOutPrefix;
        if (!m_hrefStart.endsWith("/"))
            m_hrefStart += "/";

    }

    public WebdavResource getWebdavResource() throws BadRequestException, StorageServerException {

        // Loaded on first call and cached. If loading throws, m_resource stays null and the next
        // call retries. The load is told whether the method is GET.
        if (m_resource == null) {
            // attempt to load the dirEnt:
            try {
                m_resource = WebdavResource.getWebdavResource(m_virtualServer, getRequestFullPath(),m_req.getMethod().equals("GET"), m_context);
                
                if(XSSLog.m_bWebDavTrace){
                	XSSLog.log(29, "WebdavRequestImpl:90", "Loaded resource: "+m_resource.getInfoForLogging());
                }

            }catch (Exception l_e) {
                // if resource can't be loaded, throw exception to be handled
				if (l_e instanceof BadRequestException){
					if (XSSLog.m_bInfo) {
						XSSLog.log(30, "WebdavRequestImpl:151","Exception: ",l_e.getMessage());
					}
                    // BadRequestException passes through unchanged. Any other exception is logged
                    // and wrapped in StorageServerException.
                    throw (BadRequestException)l_e;
				}
                XSSLog.logException(31, "WebdavRequestImpl:154", l_e);
                throw new StorageServerException("WebdavRequestImpl:155", l_e, m_context);
			}
        }

        return m_resource;
    }

    public QuirkyUserAgent getUserAgent() {
        // A new QuirkyUserAgent is built from the request on each call.
        return new QuirkyUserAgent(m_req);
    }

    public boolean wasGzipRequested() {
        return EncodingUtil.isGzipRequested(m_req);
    }

	public ServletContext getServletContext() {
		return m_servContext;
	}

    /**
     * returns the request path with the servlet prefix removed
     */
    public String getRequestFullPath() {
        // Null when the constructor returned early on a bad request.
        return m_direntName;
    }

    /**
     * returns whether the request is terminated with a slash
     */
    public boolean isRequestSlashTerminated() {
        return m_finalSlash;
    }

    /**
     * Returns the request's server name, including the port when it is not port 80.
     */
    public String getRequestServerName() {

         return m_serverName;

    }

    public VirtualServer getRequestVirtualServer() {
        return m_virtualServer;
    }

    public String getSchemeServer(BridelinServletContext p_context) {
        HttpServletRequest l_req = p_context.getHttpServletRequest();
        StringBuffer l_strBuf = new StringBuffer(l_req.getScheme() + "://" + l_req.getServerName());
        int l_port = l_req.getServerPort();
        // The port is left out when it is unknown (-1) or equals the scheme's default port from
        // URL.ProtocolToPort.
        if (l_port == -1 || URL.ProtocolToPort(l_req.getScheme()) == l_port) {
            //do nothing -- no port or the scheme's default port, so we don't want to
            // add one.
        }else {
            l_strBuf.append(":");
            l_strBuf.append(l_port);
        }
        return l_strBuf.toString();
    }

    public boolean isBadRequest() {
        return m_badRequest;
    }

    /**
     * returns whether the request has a body
     */
    public boolean hasBody() {
        return m_hasBody;
    }

    /**
     * check if request is on the principal servlet prefix
     */
    public boolean isPrincipalRequest() {
        return m_principalRequest;
    }

    public String getResourceHref(DirectoryEntry p_entry) {
        // Directories get a trailing slash in the href.
        return getResourceHref(p_entry.getName(), p_entry instanceof Directory);
    }

    public String getResourceHref(WebdavResource p_resource) {
        // Uses the resource's real URL, with a trailing slash for a Collection.
        return getResourceHref(p_resource.getRealUrl(), p_resource instanceof Collection);
    }

    /**
     * Builds an href element for the url, appending a slash for directories.
     */
    public String getResourceHref(String p_url, boolean p_isDir) {
        StringBuffer l_return = new StringBuffer(m_hrefStart);
        String l_url = p_url;
        // Only one leading slash is removed, since m_hrefStart already ends in one.
        if (l_url.startsWith("/")) {
            l_url = l_url.substring(1);
        }

        l_return.append(ServletUtil.string2HttpSafe(l_url));
        if (p_isDir) {
            // The check prevents "//" when the escaped path already ends in a slash.
            if ( ! l_return.toString().endsWith("/"))
                l_return.append("/");
        }
        return getHrefElement(l_return.toString());
    }

    public String getConstructedHref(WebdavResource p_resource) throws StorageServerException {
        // Unlike the getResourceHref variants, the constructed URL is not passed through
        // string2HttpSafe.
        String l_path = p_resource.getConstructedUrl();
        if (l_path.length() > 0 && l_path.charAt(0) == '/')
            l_path = l_path.substring(1);
        return getHrefElement(m_hrefStart + l_path);
    }

    /**
     * Builds an href element for the entry name.
     */
    public String getResourceHref(String p_entryName) {
        // Strip any leading slash, since m_hrefStart should end with one, and only one slash.
        if (p_entryName.length() > 0 && p_entryName.charAt(0) == '/')
            p_entryName = p_entryName.substring(1);
        // Never adds a trailing slash, even for directories.
        return getHrefElement(m_hrefStart + ServletUtil.string2HttpSafe(p_entryName));
    }

    public boolean isChunkedAllowed() {
        return EncodingUtil.isChunkedAllowed(m_req);
    }

    /**
     * returns the "version" request parameter, or -1 if it is not given.
     */
    public int getVersionRequested() {
        // Also -1 when the parameter is absent.
        return ServletUtil.getIntParameter(m_req, "version", -1);
    }

	/**
	 *  Determines whether or not this request is coming from a mini redir or other client, requiring the
	 *  root OPTIONS to be combined.
    */
	public boolean isRootOptionsRequired() {
		// True when either quirky client was detected from the User-Agent in the constructor.
		return m_isMiniRedir || m_isMSDataAccess;
	}

    public String getWebdavServletInPrefix() {
        return m_servletInPrefix;
    }

    public String getWebdavServletOutPrefix() {
        return m_servletOutPrefix;
    }

    public String getPrincipalServletInPrefix() {
        return m_principalServletInPrefix;
    }

    public String getPrincipalServletOutPrefix() {
        return m_principalServletOutPrefix;
    }

    /**
     * Leaves every field at its default, so subclasses that use it must set the state they rely
     * on.
     */
    protected WebdavRequestImpl(){}
    protected WebdavResource m_resource;
    protected VirtualServer m_virtualServer;
    protected String m_hrefStart;
    protected String m_servletOutPrefix;

    private static final String HREF_ELEMENT_START    = "<D:href>";
    private static final String HREF_ELEMENT_END      = "</D:href>";

    //used to fix uri for the mini redir if // is found
    private static String fixReceivedURI(String p_uri)	{
        // Only the last "//" is replaced; for example "/dav//a//b" becomes "/dav//a/b".
        if (p_uri.lastIndexOf("//") != -1){
            StringBuffer l_url2 = new StringBuffer(p_uri.length());
            l_url2.append(p_uri.substring(0, p_uri.lastIndexOf("//")));
            l_url2.append("/");
            l_url2.append(p_uri.substring(p_uri.lastIndexOf("//")+2));
            return  l_url2.toString();
        }
        return p_uri;
    }

    private static String getHrefElement(String p_fullSafeUrl){
        // No escaping happens here; callers pass already HTTP-safe URLs.
        return HREF_ELEMENT_START + p_fullSafeUrl + HREF_ELEMENT_END;
    }

    // a chunked request has a body unless its content length is 0; otherwise the content length must be positive
    private static boolean hasBody(BridelinServletContext p_context) {
        HttpServletRequest l_req = p_context.getHttpServletRequest();
        String l_transferEncoding = l_req.getHeader("Transfer-Encoding");
        // A non-empty Transfer-Encoding counts as a body only when it is "chunked" and the content
        // length is not 0. Servlet requests report -1 for an unknown length, so a plain chunked
        // request counts. Any other encoding gives false.
        if (l_transferEncoding != null && l_transferEncoding.length() != 0) {
            return l_transferEncoding.equalsIgnoreCase("chunked") && l_req.getContentLength() != 0;
        }
        // Without Transfer-Encoding, a body requires a positive Content-Length.
        return l_req.getContentLength() > 0;
    }

    private static final String MS_MINI_REDIR = "Microsoft-WebDAV-MiniRedir";
	private static final String MS_DATA_ACCESS = "Microsoft Data Access";

    /**
     * Request path with the inbound prefix and any trailing slash removed; this is what
     * getWebdavResource loads.
     */
    private String m_direntName;
    /**
     * Host name, with ":port" appended unless the port is 80.
     */
    private String m_serverName;
    private HttpServletRequest m_req;
    private boolean m_finalSlash;
    private boolean m_badRequest;
    private boolean m_hasBody;
    private boolean m_principalRequest;
    private ServletContext m_servContext;
    private boolean m_isMiniRedir;
	private boolean m_isMSDataAccess;
    private BridelinServletContext m_context;
    private String m_servletInPrefix;
    private String m_principalServletInPrefix;
    private String m_principalServletOutPrefix;

    static {com.bridelin.common.api.ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/WebdavRequestImpl.java#32 $");}
}
